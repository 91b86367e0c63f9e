package co.ralverio.android.sdk.core.models;

/**
 * A locale stored in the translations database, such as "en" or "en-us". Its language and region
 * are what LokaliseSDK.setLocale(language, region) takes.
 */
public class LokaliseLocale {
    private String language;
    private String region = "";

    public LokaliseLocale(String localeCode) {
        String[] parts = localeCode.split("-", 2);
        language = parts[0];
        if (parts.length > 1) {
            region = parts[1];
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Empty for a locale without a region.
     */
    public String getRegion() {
        return region;
    }
}
