package co.ralverio.android.sdk.core;

import android.provider.BaseColumns;

/**
 * Names the two SQLite tables and their columns used by LokaliseDBHelper: keys holds each resource
 * name with its type, and translations holds one value per key and locale, linked to keys through
 * key_id.
 */
public class LokaliseContract {
    public static abstract class KeyEntry implements BaseColumns {
        public static final String TABLE_NAME = "keys";
        public static final String COLUMN_NAME_KEY = "key";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";

        /**
         * Stored in the keys type column and used by LokaliseTranslationItem to decide how a
         * stored value is parsed.
         */
        public static final int KEY_TYPE_STRING = 0;
        public static final int KEY_TYPE_ARRAY = 1;
        public static final int KEY_TYPE_PLURAL = 2;

    }

    public static abstract class TranslationEntry implements BaseColumns {
        public static final String TABLE_NAME = "translations";
        public static final String COLUMN_NAME_KEY_ID = "key_id";
        public static final String COLUMN_NAME_VALUE = "value";
        public static final String COLUMN_NAME_LOCALE = "locale";
        public static final String COLUMN_NAME_LOCALE_LENGTH = "locale_length";
        public static final String COLUMN_NAME_IS_DEFAULT = "is_default";
        public static final String COLUMN_NAME_UPDATED_AT = "updated_at";
    }

}
