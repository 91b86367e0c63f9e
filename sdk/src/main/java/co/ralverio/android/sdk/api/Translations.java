/*
 * Plain data shapes for translation sync: a GET request description for the "/android" path, a
 * response with error and bundle fields, and per-language lists of typed key and value items that
 * LokaliseDBHelper.updateTranslations stores.
 */
package co.ralverio.android.sdk.api;

import co.ralverio.android.sdk.library.api.models.APIRequest;

import java.util.List;

public class Translations {
    public static final APIRequest GET_TRANSLATIONS = new APIRequest("/android", APIRequest.Method.GET);

    public static class TranslationResponse{
        public Error error = null;
        public Bundle bundle = null;

        public static class Error{
            public String message;
            public String code;
        }
        public static class Bundle{
            public String version;
            public String file;
        }
    }
    public static class TranslationLanguage{
        public String iso;
        /**
         * Compared with 1 in updateTranslations to choose the default language.
         */
        public int is_default;
        public List<TranslationItem> items;

        public static class TranslationItem{
            public int type;
            public String key;
            public String value;

        }
    }
}
