package co.ralverio.android.sdk.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.ralverio.android.sdk.core.factories.LokaliseActivityFactory;

/**
 * The inflater LokaliseContextWrapper hands out. A TextView reads android:text and android:hint
 * through its typed attributes, not through Resources.getText, so each inflated view that takes
 * them from a string resource gets them again from its context's Resources, where a stored
 * translation wins.
 */
public class LokaliseLayoutInflater extends LayoutInflater implements LokaliseActivityFactory {
    private static final String[] CLASS_PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
    /**
     * Sorted by id, as obtainStyledAttributes needs.
     */
    private static final int[] TEXT_ATTRIBUTES = {android.R.attr.text, android.R.attr.hint};

    public LokaliseLayoutInflater(LayoutInflater original, Context newContext, boolean cloned) {
        super(original, newContext);
        // A clone's factories were wrapped when they were set; another inflater's were not.
        if (!cloned) {
            if (original.getFactory2() != null) {
                setFactory2(original.getFactory2());
            } else if (original.getFactory() != null) {
                setFactory(original.getFactory());
            }
        }
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new LokaliseLayoutInflater(this, newContext, true);
    }

    @Override
    public void setFactory(Factory factory) {
        super.setFactory(new TranslatingFactory(factory));
    }

    @Override
    public void setFactory2(Factory2 factory) {
        super.setFactory2(new TranslatingFactory(factory));
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : CLASS_PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return translate(view, attrs);
                }
            } catch (ClassNotFoundException e) {
                // Try the next package.
            }
        }
        return translate(super.onCreateView(name, attrs), attrs);
    }

    /**
     * Creates the view when the Activity made none, so names with a package are covered too.
     */
    @Override
    public View onActivityCreateView(View parent, View view, String name, Context context, AttributeSet attrs) {
        if (view == null) {
            try {
                // onCreateView translates the views it makes itself.
                return name.indexOf('.') == -1 ? onCreateView(parent, name, attrs) : translate(createView(name, null, attrs), attrs);
            } catch (ClassNotFoundException e) {
                // The inflater's own path reports the unknown class.
                return null;
            }
        }
        return translate(view, attrs);
    }

    private static View translate(View view, AttributeSet attrs) {
        if (view instanceof TextView && attrs != null) {
            TextView textView = (TextView) view;
            Context context = view.getContext();
            TypedArray values = context.obtainStyledAttributes(attrs, TEXT_ATTRIBUTES);
            int textId = values.getResourceId(0, 0);
            int hintId = values.getResourceId(1, 0);
            values.recycle();
            if (textId != 0) {
                textView.setText(context.getResources().getText(textId));
            }
            if (hintId != 0) {
                textView.setHint(context.getResources().getText(hintId));
            }
        }
        return view;
    }

    /**
     * Wraps a Factory or Factory2 set on the inflater, such as AppCompat's.
     */
    private static class TranslatingFactory implements Factory2 {
        private final Factory factory;

        TranslatingFactory(Factory factory) {
            this.factory = factory;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = factory instanceof Factory2
                    ? ((Factory2) factory).onCreateView(parent, name, context, attrs)
                    : factory.onCreateView(name, context, attrs);
            return translate(view, attrs);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return translate(factory.onCreateView(name, context, attrs), attrs);
        }
    }
}
