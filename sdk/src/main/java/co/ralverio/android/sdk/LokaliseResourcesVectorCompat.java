/*
 * Same interception as LokaliseResources, but layered over the support library's
 * VectorEnabledTintResources instead of plain Resources. The base lookups reached through the
 * superGet* hooks and the passed-through methods are therefore that class's. Every intercepted
 * getter forwards to a LokaliseResourcesHelper bound to this instance, which checks the SDK's
 * stored translations by id or name and key type before falling back for id lookups. Name-based
 * getters return null or def when nothing is stored.
 */
package co.ralverio.android.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.VectorEnabledTintResources;

public class LokaliseResourcesVectorCompat extends VectorEnabledTintResources implements LokaliseResourcesInterface {

    LokaliseResourcesHelper resourcesHelper;

    /**
     * res and context go to the support-library base first; the helper is built afterwards and
     * gets this object as its route back to the base getters.
     */
    public LokaliseResourcesVectorCompat(Context context, Resources res) {
        super(context, res);
        resourcesHelper = new LokaliseResourcesHelper(context, this);
    }

    /**
     * Wraps the context's own resources.
     */
    public LokaliseResourcesVectorCompat(Context context) {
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
        // The helper formats with the locale from getConfiguration() after choosing the stored or
        // base text.
        return resourcesHelper.getString(id, formatArgs);
    }

    @Override
    @Nullable
    public String getString(String resourceName) throws NotFoundException {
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

    @Override
    public CharSequence getText(int id, CharSequence def) {
        // An unknown id yields def because the helper catches NotFoundException around its lookup.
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
        return resourcesHelper.getQuantityString(id, quantity);
    }

    @Override
    @NonNull
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException  {
        // Formats without an explicit locale, unlike getString with arguments, after the plural
        // form has been chosen.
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
        // The placeholder plural picks the form key; the stored map is tried for that key and then
        // "other", and the base plural text is used when neither is present.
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
        // Stored array items are converted with toString; without a stored item, or when its array
        // is null, superGetStringArray supplies the result.
        return resourcesHelper.getStringArray(id);
    }

    @Override
    @NonNull
    public CharSequence[] getTextArray(int id) throws NotFoundException {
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
        // Returns the String[] from the name-based getStringArray, or null when nothing is stored.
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
     * These three hooks call the base class directly; routing them through the overrides above
     * would loop back into the helper.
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
