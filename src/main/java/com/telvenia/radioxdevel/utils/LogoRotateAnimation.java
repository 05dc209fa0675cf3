package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the logo card once around its vertical axis; it is edge-on, where the image is swapped,
 * at about three quarters of the turn.
 */
public class LogoRotateAnimation extends Animation {

    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public LogoRotateAnimation() {
        // One turn in 800 ms, slow at both ends.
        setDuration(800);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Centre of the view's own size, worked out once the size is known.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // save and restore keep one frame's rotation from adding to the next.
        camera.save();
        // 0 to 360 degrees over the run; at the middle, 180, the card shows its back.
        camera.rotateY(360 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving to the centre first and back after turns the card about its middle, not its
        // top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
