/*
 * Turns a stored translation value into display text according to its key type: a string is parsed
 * as HTML, an array as a JSON array of HTML strings, and a plural as a JSON object whose keys map
 * to HTML text. Only the field for the given type is set, and the others stay null. A parse
 * failure is printed and leaves that field null or only partly filled.
 */
package co.ralverio.android.sdk.core;

import android.support.annotation.Nullable;
import android.text.Html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LokaliseTranslationItem {
    private int type;
    private CharSequence textValue = null;
    private CharSequence[] textArrayValue = null;
    private Map<String, CharSequence> pluralTextValues = null;

    public LokaliseTranslationItem(final int type,final String value){
        this.type = type;
        // A type outside the three constants leaves every value null.
        switch (this.type){
            case LokaliseContract.KeyEntry.KEY_TYPE_STRING:
                this.textValue = Html.fromHtml(value);
                break;
            case LokaliseContract.KeyEntry.KEY_TYPE_ARRAY:
                try {
                    final JSONArray jsonArray = new JSONArray(value);
                    int arrayLength = jsonArray.length();
                    final CharSequence[] charArray = new CharSequence[arrayLength];
                    // Assigned before the loop, so if reading an element fails the array keeps its
                    // full length with null entries from that element on.
                    this.textArrayValue = charArray;
                    for (int i = 0; i < arrayLength; i++) {
                        charArray[i] = Html.fromHtml(jsonArray.getString(i));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case LokaliseContract.KeyEntry.KEY_TYPE_PLURAL:
                try {
                    final JSONObject jsonObject = new JSONObject(value);
                    final Iterator<String> keys = jsonObject.keys();
                    // Assigned before the loop, so a failure on one key keeps the entries already
                    // added.
                    this.pluralTextValues = new HashMap<String, CharSequence>(jsonObject.length());
                    String key;
                    while(keys.hasNext()){
                        key = keys.next();
                        pluralTextValues.put(key, Html.fromHtml(jsonObject.getString(key)));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    public int getType() {
        return type;
    }

    public CharSequence getTextValue() {
        return textValue;
    }
    @Nullable
    public CharSequence[] getTextArrayValue() {
        return textArrayValue;
    }
    @Nullable
    public Map<String, CharSequence> getPluralTextValues() {
        return pluralTextValues;
    }
}
