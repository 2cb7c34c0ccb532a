/*
 * Moves a LineAnimeGraph linearly with the animation's progress. Each frame sets its position to
 * moveWidth × interpolatedTime, so a 200px move at 0.5 gives 100, then requests layout.
 */
package co.briroto.lbgraphlibrary;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class LineGraphAnimation extends Animation {

    private LineAnimeGraph animGraph;

    private float mMoveWidth;

    public LineGraphAnimation(LineAnimeGraph animGraph, float moveWidth) {
        mMoveWidth = moveWidth;
        this.animGraph = animGraph;
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
            Transformation t) {

        float curMoveWidth = mMoveWidth * interpolatedTime;

        animGraph.setPosition(curMoveWidth);
        animGraph.requestLayout();
    }

}
