/*
 * Resources subclass that answers string, text, plural and array lookups from translations stored
 * by LokaliseSDK. Each intercepted getter hands off to one LokaliseResourcesHelper, which queries
 * mLokaliseSDK.getDatabase() by id or name plus a key type. For id lookups the helper falls back
 * to the base Resources through the superGet* methods. Those hooks exist because calling the
 * overridden getters from the helper would route straight back into the helper. Name-based getters
 * have no base fallback and return null (or def) when nothing is stored.
 */
package co.ralverio.android.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

public class LokaliseResources extends Resources implements LokaliseResourcesInterface {

    /**
     * Shared by all intercepted getters; it also reads the formatting locale back through
     * getConfiguration.
     */
    LokaliseResourcesHelper resourcesHelper;

    public LokaliseResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context) {
        super(assets, metrics, config);
        // Built after super so the base Resources is ready before the helper can call back into
        // it; the context is only used to obtain the LokaliseSDK instance.
        resourcesHelper = new LokaliseResourcesHelper(context, this);
    }

    /**
     * Pairs the context's AssetManager with the display metrics and configuration of r, so r can
     * carry a configuration different from the context's own resources.
     */
    public LokaliseResources(Context c, Resources r) {
        this(c.getAssets(), r.getDisplayMetrics(), r.getConfiguration(), c);
    }

    public LokaliseResources(Context context) {
        this(context, context.getResources());
    }

    @Override
    @NonNull
    public String getString(int id) throws NotFoundException {
        return resourcesHelper.getString(id);
    }

    @Override
    @NonNull
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        // Formats with the locale from getConfiguration(), after getString(id) has chosen the
        // stored or base text.
        return resourcesHelper.getString(id, formatArgs);
    }

    @Override
    @Nullable
    public String getString(String resourceName) throws NotFoundException {
        // Returns null when no string translation is stored under the name; the base resources are
        // not consulted.
        return resourcesHelper.getString(resourceName);
    }

    @Override
    @Nullable
    public String getString(String resourceName, Object... formatArgs) throws NotFoundException {
        return resourcesHelper.getString(resourceName, formatArgs);
    }

    @Override
    @NonNull
    public CharSequence getText(int id) throws NotFoundException {
        return resourcesHelper.getText(id);
    }

    /**
     * Returns def when the helper yields null or the id is unknown.
     */
    @Override
    public CharSequence getText(int id, CharSequence def) {
        return resourcesHelper.getText(id, def);
    }

    @Override
    @Nullable
    public CharSequence getText(String resourceName) throws NotFoundException {
        return resourcesHelper.getText(resourceName);
    }

    @Override
    @Nullable
    public CharSequence getText(String resourceName, CharSequence def) {
        return resourcesHelper.getText(resourceName, def);
    }

    @Override
    @NonNull
    public String getQuantityString(int id, int quantity) throws NotFoundException  {
        // The helper reads the base plural text first and keeps it as the fallback, so an id
        // unknown to the base resources throws NotFoundException even when a translation is
        // stored.
        return resourcesHelper.getQuantityString(id, quantity);
    }

    @Override
    @NonNull
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException  {
        return resourcesHelper.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    @Nullable
    public String getQuantityString(String resourceName, int quantity) throws NotFoundException  {
        return resourcesHelper.getQuantityString(resourceName, quantity);
    }

    @Override
    @Nullable
    public String getQuantityString(String resourceName, int quantity, Object... formatArgs) throws NotFoundException  {
        return resourcesHelper.getQuantityString(resourceName, quantity, formatArgs);
    }

    @Override
    @NonNull
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        // The stored plural map is keyed by the form text the placeholder plural yields for
        // quantity; if that form is, say, "few" and only "one" and "other" are stored, the "other"
        // value is returned.
        return resourcesHelper.getQuantityText(id, quantity);
    }

    @Override
    @Nullable
    public CharSequence getQuantityText(String resourceName, int quantity) throws NotFoundException {
        return resourcesHelper.getQuantityText(resourceName, quantity);
    }

    @Override
    @NonNull
    public String[] getStringArray(int id) throws NotFoundException {
        return resourcesHelper.getStringArray(id);
    }

    @Override
    @NonNull
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        // Comes from the helper's getStringArray, so stored and base items alike are returned as
        // plain Strings.
        return resourcesHelper.getTextArray(id);
    }

    @Override
    @Nullable
    public String[] getStringArray(String resourceName) throws NotFoundException {
        return resourcesHelper.getStringArray(resourceName);
    }

    @Override
    @Nullable
    public CharSequence[] getTextArray(String resourceName) throws NotFoundException {
        return resourcesHelper.getTextArray(resourceName);
    }

    // Non-intercepted methods
    @Override
    public Configuration getConfiguration() {
        return super.getConfiguration();
    }

    @Override
    public String getResourceName(int resid) throws NotFoundException {
        return super.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        return super.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        return super.getResourceTypeName(resid);
    }

    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        return super.getResourceEntryName(resid);
    }

    /**
     * Bypasses the overridden getters so the helper's fallbacks reach the base Resources without
     * re-entering the helper.
     */
    @Override
    public String[] superGetStringArray(int id) {
        return super.getStringArray(id);
    }

    @Override
    public CharSequence superGetText(int id) throws NotFoundException {
        return super.getText(id);
    }

    @Override
    public CharSequence superGetQuantityText(int id, int quantity) throws NotFoundException {
        return super.getQuantityText(id, quantity);
    }
}
