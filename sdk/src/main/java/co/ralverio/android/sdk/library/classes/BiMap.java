package co.ralverio.android.sdk.library.classes;

import java.util.HashMap;

/**
* A HashMap subclass whose entries are also kept in an
* inverse map from values to keys.
*/
public class BiMap<K, V> extends HashMap<K, V>
{
	
	/**
	 * Default Constructor
	 */
	public BiMap() {}
	
	/**
	 * Constructor
	 * Called with initialCapacity
	 * @param initialCapacity
	 */
	public BiMap(int initialCapacity) {
		super(initialCapacity);		
		capacity = initialCapacity;
	}
	
	private int capacity = 4;

	/**
	 * Field initializers run after super() but before the constructor body, so this map is always
	 * created with capacity 4, even when another initialCapacity is passed.
	 */
	private HashMap<V,K> inverse = new HashMap<V,K>(capacity);

	/**
	* Returns the inverse HashMap, which maps
	* values from this HashMap to this HashMap's
	* keys.
	* (V, value) -> (K, keyForValue)
	*/
	public HashMap<V, K> inverse() {
		return inverse;
	}

	/**
	* Enters the given key/value pair into
	* the Map.  If another key already maps
	* to this value, the inverse entry is
	* replaced.
	*/
	@Override
	public V put(K key, V value) {
		// A value shared by two keys keeps only the last key in the inverse map. The key's old
		// value no longer maps back to it.
		inverse.remove(get(key), key);
		inverse.put(value, key);
		return super.put(key, value);
	}
}
