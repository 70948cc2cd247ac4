/*
 * Works as a horizontal scroll view that hides its children from focus handling that goes through
 * it. It reports no focusable views, and it says a descendant took focus without focusing any.
 * Child focus changes still pass to the standard handling. Every override logs under the FOCUS tag
 * at error level.
 */
package ru.pelvitra.zvezdatv.CustomViews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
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
    public ArrayList<View> getFocusables(int direction) {
        Log.e( "FOCUS", "GET FOCUSABLES" );
        // A new empty list on each call, so a focus search that collects focusables here finds
        // none of this view's children.
        ArrayList<View> result = new ArrayList<>();
        return result;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        Log.e("FOCUS", "onRequestFocusInDescendants");
        // True means focus was taken, so a focus request routed into the descendants reports
        // success while no child actually gains focus.
        return true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        Log.e("FOCUS", "requestChildFocus");
        // Still delegates, so a child that gains focus some other way keeps the normal scroll view
        // handling.
        super.requestChildFocus(child, focused);
    }
}
