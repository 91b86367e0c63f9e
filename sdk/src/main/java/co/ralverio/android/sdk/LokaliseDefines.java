package co.ralverio.android.sdk;

/*
Defines / constants
 */
public class LokaliseDefines {

    /**
     * Prefixing the action with the package name keeps it apart from other apps' broadcast
     * actions.
     */
    private static final String NAMESPACE = "co.ralverio.android.sdk";

    /* Intent/messages sent when translation updates complete */
    public static final String INTENT_TRANSLATIONS_UPDATED = NAMESPACE + ".TRANSLATIONS_UPDATED";

    // Add-on info for INTENT_TRANSLATIONS_UPDATED when it is passed into a broadcast intent
    public static final String EXTRA_BUNDLE_VERSION_OLD = "bundle_version_old";
    public static final String EXTRA_BUNDLE_VERSION_NEW = "bundle_version_new";

}
