/*
 * Animates a view's width from the width it had when the animation was built to a target width, by
 * rewriting the width in its layout params on every frame and requesting a new layout.
 */
package ru.pelvitra.zvezdatv.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeWidthAnimation extends Animation {
    private int mWidth;
    private int mStartWidth;
    private View mView;

    public ResizeWidthAnimation(View view, int width) {
        mView = view;
        mWidth = width;
        // The start width is read once, here. If the view has not been laid out yet, getWidth
        // returns 0 and the animation grows from 0.
        mStartWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend from start to target. For example, start 100, target 300 and time 0.5 give
        // 100 + (int)(200 * 0.5) = 200. The cast truncates toward zero.
        int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);

        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
