/*
 * A LinearLayout whose clearFocus takes effect only while it is attached to a parent; without one,
 * the call is ignored.
 */
package ru.pelvitra.zvezdatv.tv.CustomViews;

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
        // When getParent() is null, super.clearFocus() is skipped entirely, so whatever focus
        // state the layout holds is left untouched.
        if(getParent() != null){
            super.clearFocus();
        }
    }
}
