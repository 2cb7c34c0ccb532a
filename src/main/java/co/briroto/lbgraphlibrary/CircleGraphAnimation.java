package co.briroto.lbgraphlibrary;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleGraphAnimation extends Animation {

    private CircleGraph circleGraph;

    private float mStartAngle;
    private float mTargetAngle;

    public CircleGraphAnimation(CircleGraph circleGraph, int targetAngle) {
        // CircleGraph.startAnimation sets the angle to its start angle just before building this.
        mStartAngle = circleGraph.getAngle();
        mTargetAngle = targetAngle;
        this.circleGraph = circleGraph;
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
            Transformation t) {

        // Sets an absolute angle each frame, from the start angle to the target. The progress
        // also moves the right-hand number from the old value to the new one.
        float angle = mStartAngle + (mTargetAngle - mStartAngle) * interpolatedTime;

        circleGraph.setAngle(angle, interpolatedTime);
        circleGraph.invalidate();
    }

}
