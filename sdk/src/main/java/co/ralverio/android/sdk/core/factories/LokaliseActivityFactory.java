package co.ralverio.android.sdk.core.factories;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Called from an Activity's onCreateView, through LokaliseContextWrapper.onActivityCreateView, with
 * the view the Activity made (or null).
 */
public interface LokaliseActivityFactory {

    View onActivityCreateView(View parent, View view, String name, Context context, AttributeSet attrs);
}
