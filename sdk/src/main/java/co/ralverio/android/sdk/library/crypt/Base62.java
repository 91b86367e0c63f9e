/*
 * Converts nonnegative longs to and from a 62-digit positional notation, where each character's
 * index in the alphabet is its digit value. encodeBase10 and decodeBase62 undo each other, and
 * main prints a few sample conversions.
 */
package co.ralverio.android.sdk.library.crypt;

public class Base62 {
	private String characters;

	public Base62() {
		this("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public Base62(String characters) {
		if (characters.length() != 62)
			throw new IllegalArgumentException("Invalid string length, must be 62.");
		this.characters = characters;

	}

	public String encodeBase10(long b10) {
		if (b10 < 0)
			throw new IllegalArgumentException("b10 must be nonnegative");
		// Zero never enters the loop, so it encodes to an empty string, and an empty string
		// decodes back to 0.
		String ret = "";
		while (b10 > 0) {
			// Prepends the lowest remaining digit. For example, 1673 = 26*62 + 61, so with the
			// default alphabet the digits are 'q' and then 'Z', giving "qZ".
			ret = this.characters.charAt((int) (b10 % 62)) + ret;
			b10 /= 62;
		}
		return ret;
	}

	public long decodeBase62(String b62){
		for (char character : b62.toCharArray()){
			// The whole string is checked before any arithmetic, so a bad character anywhere fails
			// fast.
			if (!this.characters.contains(String.valueOf(character))){
				throw new IllegalArgumentException("Invalid character(s) in string: " + character);
			}
		}
		long ret = 0;
		// Reversing puts the least significant digit first, so count can start at 1 and grow by a
		// factor of 62 for each character.
		b62 = new StringBuffer(b62).reverse().toString();
		long count = 1;
		for (char character : b62.toCharArray()){
			ret += this.characters.indexOf(character) * count;
			count *= 62;
		}
		return ret;
	}

	public static void main(String[] args) throws InterruptedException {
		Base62 base62 = new Base62();
		System.gc();
		Base62 base62alt = new Base62("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
		System.out.println("1673 encoded to Base62: "
				+ base62.encodeBase10(1673));
		System.out.println("1673 encoded with alternate charset: "
				+ base62alt.encodeBase10(1673));
		System.out.println("nHkl3S4B decoded from Base62: "
				+ base62.decodeBase62("nHkl3S4B"));
		System.out.println("32442342 encoded to Base62 and back again: "
				+ base62.decodeBase62(base62.encodeBase10(32442342)));
		Thread.sleep(100);
		try {
			System.out.println(base62.decodeBase62("_j+j%"));  // This would throw an illegal argument exception
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
