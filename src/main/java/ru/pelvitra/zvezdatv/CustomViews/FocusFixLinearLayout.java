/*
 * Works as a plain LinearLayout, except that clearFocus calls are dropped while the layout has no
 * parent.
 */
package ru.pelvitra.zvezdatv.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FocusFixLinearLayout extends LinearLayout {
    public FocusFixLinearLayout(Context context) {
        super(context);
    }

    public FocusFixLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusFixLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FocusFixLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void clearFocus() {
        // getParent is null when the layout has not been attached or has been removed. In that
        // case the standard focus clearing is skipped entirely, with no error.
        if( getParent() != null )
        {
            super.clearFocus();
        }
    }
}
