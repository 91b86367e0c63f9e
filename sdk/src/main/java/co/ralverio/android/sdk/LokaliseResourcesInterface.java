/*
 * Package-private contract the helper relies on: the getters the Lokalise resource classes
 * intercept, the base methods passed through unchanged, and three superGet* hooks that return the
 * unmodified base result. LokaliseResources and LokaliseResourcesVectorCompat both implement it,
 * so one LokaliseResourcesHelper serves both. Configuration and the resource-name methods are
 * passed straight to the base class by both implementations.
 */
package co.ralverio.android.sdk;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface LokaliseResourcesInterface {

    @NonNull String getString(int id) throws Resources.NotFoundException;
    @NonNull String getString(int id, Object... formatArgs) throws Resources.NotFoundException;
    @Nullable String getString(String resourceName) throws Resources.NotFoundException;
    @Nullable String getString(String resourceName, Object... formatArgs) throws Resources.NotFoundException;

    @NonNull CharSequence getText(int id) throws Resources.NotFoundException;
    /**
     * Has no NotFoundException clause because the helper catches it and returns def for an unknown
     * id.
     */
    CharSequence getText(int id, CharSequence def);
    @Nullable CharSequence getText(String resourceName) throws Resources.NotFoundException;
    @Nullable CharSequence getText(String resourceName, CharSequence def);

    // (Plural form getQuantityString - uses getQuantityText to get translation, then returns toString()
    @NonNull String getQuantityString(int id, int quantity) throws Resources.NotFoundException;
    @NonNull String getQuantityString(int id, int quantity, Object... formatArgs) throws Resources.NotFoundException;

    // Plural form getQuantityText - general implementation
    @NonNull CharSequence getQuantityText(int id, int quantity) throws Resources.NotFoundException;

    // Plural form getQuantityString - general implementation (uses getQuantityText to get translation, then returns toString())
    @Nullable String getQuantityString(String name, int quantity) throws Resources.NotFoundException;
    @Nullable String getQuantityString(String name, int quantity, Object... formatArgs) throws Resources.NotFoundException;

    // Plural form getQuantityText - general implementation
    @Nullable CharSequence getQuantityText(String name, int quantity) throws Resources.NotFoundException;

    @NonNull String[] getStringArray(int id) throws Resources.NotFoundException;
    @NonNull CharSequence[] getTextArray(int id) throws Resources.NotFoundException;

    /**
     * Name-based array getters are nullable: no stored translation means null, with no base
     * fallback.
     */
    @Nullable String[] getStringArray(String name) throws Resources.NotFoundException;
    @Nullable CharSequence[] getTextArray(String name) throws Resources.NotFoundException;

    /**
     * Listed so the helper can read the locale it uses when formatting getString arguments.
     */
    Configuration getConfiguration();

    String getResourceName(int resid) throws Resources.NotFoundException;
    String getResourcePackageName(int resid) throws Resources.NotFoundException;
    String getResourceTypeName(int resid) throws Resources.NotFoundException;
    String getResourceEntryName(int resid) throws Resources.NotFoundException;

    /**
     * Implementations must call the base class here, not their own overrides, or the helper's
     * fallback would recurse into itself.
     */
    String[] superGetStringArray(int id);
    CharSequence superGetText(int id) throws Resources.NotFoundException;
    CharSequence superGetQuantityText(int id, int quantity) throws Resources.NotFoundException;
}
