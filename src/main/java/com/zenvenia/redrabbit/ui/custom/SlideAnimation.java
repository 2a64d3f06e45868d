/*
 * Animates a view's layout height from a start value to an end value by rewriting its layout
 * params on each frame and requesting a new layout.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SlideAnimation extends Animation {
    private int startHeight;
    private int endHeight;

    private View targetView;

    public SlideAnimation(View targetView, int startHeight, int endHeight){
        this.targetView = targetView;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Frames are skipped once the view already measures endHeight; otherwise height is
        // interpolated linearly, e.g. start 0, end 200 at interpolatedTime 0.5 gives 100.
        if(targetView.getHeight() != endHeight) {
            int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            targetView.getLayoutParams().height = newHeight;
            targetView.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the animation framework that the view's size changes during the run.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
