/*
 * A vertical ScrollView with the same focus rules as NonFocusingHorizontalScrollView: it offers no
 * focusables and claims descendant focus requests as handled.
 */
package ru.pelvitra.zvezdatv.tv.CustomViews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class NonFocusingScrollView extends ScrollView {
    public NonFocusingScrollView(Context context) {
        super(context);
    }

    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public ArrayList<View> getFocusables(int direction){
        // Always empty, so D-pad focus search skips everything inside this scroll view.
        return new ArrayList<View>();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Reporting true here means requestFocus on this view succeeds without moving focus
        // anywhere.
        return true;
    }
}
