/*
 * Animates a view's width from the width it had when the animation was built to a target width,
 * writing the interpolated value into the view's layout params on each frame and requesting
 * layout. willChangeBounds returns true because the view's bounds change.
 */
package ru.pelvitra.zvezdatv.tv.Animations;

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
        // The start width is read once, here; a view that has not been laid out yet reports 0, so
        // the animation would grow from zero.
        mStartWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear step between start and target: from 100 to 300 at interpolatedTime 0.5 gives 100
        // + (200 * 0.5) = 200.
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
