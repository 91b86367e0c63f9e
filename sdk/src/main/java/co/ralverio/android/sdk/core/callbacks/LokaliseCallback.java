package co.ralverio.android.sdk.core.callbacks;

/**
 * Registered with LokaliseSDK.addCallback; told each time a downloaded bundle has been stored.
 */
public interface LokaliseCallback {

    void onTranslationsUpdated(long oldVersion, long newVersion);
}
