/*
 * Wraps an activity's base context so that resource lookups and layout inflation go through the
 * SDK. wrap first runs the vector-compat check and passes the base context to the SDK singleton,
 * then returns the wrapper. Later, getResources and getSystemService lazily build one resource
 * object and one inflater per wrapper and reuse them. onActivityCreateView routes view creation to
 * that inflater, and it fails unless the activity's context was wrapped this way.
 */
package co.ralverio.android.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import co.ralverio.android.sdk.LokaliseResources;
import co.ralverio.android.sdk.LokaliseResourcesVectorCompat;
import co.ralverio.android.sdk.LokaliseSDK;
import co.ralverio.android.sdk.core.factories.LokaliseActivityFactory;

public class LokaliseContextWrapper extends ContextWrapper {

    Resources mResources;
    LokaliseLayoutInflater mInflater;

    public LokaliseContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base){
        LokaliseSDK.checkForVectorCompat();
        if (base != null)
            LokaliseSDK.getInstance(base).updateContext(base);
        return new LokaliseContextWrapper(base);
    }

    public static View onActivityCreateView(Activity activity, View parent, View view, String name, Context context, AttributeSet attr) {
        return get(activity).onActivityCreateView(parent, view, name, context, attr);
    }

    /**
     * Fails with a RuntimeException when the activity's inflater is not a LokaliseLayoutInflater;
     * the cast after the check relies on that inflater also being a LokaliseActivityFactory.
     */
    static LokaliseActivityFactory get(Activity activity) {
        if (!(activity.getLayoutInflater() instanceof LokaliseLayoutInflater)){
            throw new RuntimeException("This activity does not wrap the Base Context! " +
                    "See LokaliseContextWrapper.wrap(Context)");
        }
        return (LokaliseActivityFactory) activity.getLayoutInflater();
    }

    @Override
    public Resources getResources() {
        if (mResources == null){
            Resources superResources = super.getResources();
            // The mode is read only when the object is first built, so a later change of
            // vector-compat mode does not replace the cached resources of this wrapper.
            if (LokaliseSDK.getVectorCompatMode())
                mResources = new LokaliseResourcesVectorCompat(getBaseContext().getApplicationContext(), superResources);
            else
                mResources = new LokaliseResources(getBaseContext().getApplicationContext(), superResources);
        }
        return mResources;
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (mInflater == null) {
                mInflater = new LokaliseLayoutInflater(LayoutInflater.from(getBaseContext()), this, false);
            }
            return mInflater;
        }
        return super.getSystemService(name);
    }
}
