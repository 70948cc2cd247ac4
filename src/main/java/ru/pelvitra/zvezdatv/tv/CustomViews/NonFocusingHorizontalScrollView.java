/*
 * A HorizontalScrollView that keeps focus search out of its children: getFocusables always reports
 * nothing, and a focus request into descendants is reported as handled without focusing anything.
 */
package ru.pelvitra.zvezdatv.tv.CustomViews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public class NonFocusingHorizontalScrollView extends HorizontalScrollView {
    public NonFocusingHorizontalScrollView(Context context) {
        super(context);
    }

    public NonFocusingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ArrayList<View> getFocusables(int direction){
        // A new empty list on every call, so directional focus search never finds a target inside
        // this view.
        return new ArrayList<View>();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning true tells the view group that a descendant took focus, so requestFocus
        // reports success and neither this view nor a child is focused by it.
        return true;
    }
}
