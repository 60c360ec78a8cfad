/*
 * Keeps a log of postTranslate, preTranslate and postScale calls alongside the matrix value. reset
 * and setScale start the log over, and set copies it from another MatrixState. restoreFrom replays
 * a saved log onto any Matrix and scales only the translations, so a log saved at one view size
 * can be replayed at another.
 */
package com.dorvivia.developer;

import android.graphics.Matrix;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A Matrix that records the translations and scales made on it since it was last reset or set to
 * a scale, so that GridEditorImageView can save them and replay them later.
 */
public class MatrixState extends Matrix {

    /**
     * Saved bundles hold these codes, so their values must stay fixed.
     */
    public static final int POST_TRANSLATE = 0;
    public static final int PRE_TRANSLATE = 1;
    public static final int POST_SCALE = 2;

    public List<Action> actions = new ArrayList<>();

    public static class Action {
        public int type;
        public float[] params;

        Action(int type, float[] params) {
            this.type = type;
            this.params = params;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // The log describes moves made from the identity, so it starts over together with the
        // matrix.
        actions = new ArrayList<>();
    }

    @Override
    public void setScale(float sx, float sy) {
        super.setScale(sx, sy);
        // Replaying assumes the log starts from a plain scale, so the scale itself is not logged.
        actions = new ArrayList<>();
    }

    @Override
    public void set(Matrix src) {
        super.set(src);
        // Copies another MatrixState's list, with the Action objects shared between the two; a
        // plain Matrix has no log, so the list starts empty.
        actions = src instanceof MatrixState ? new ArrayList<>(((MatrixState) src).actions) : new ArrayList<Action>();
    }

    @Override
    public boolean postTranslate(float dx, float dy) {
        // The action is logged first, and Matrix itself still changes the value.
        actions.add(new Action(POST_TRANSLATE, new float[]{dx, dy}));
        return super.postTranslate(dx, dy);
    }

    @Override
    public boolean preTranslate(float dx, float dy) {
        actions.add(new Action(PRE_TRANSLATE, new float[]{dx, dy}));
        return super.preTranslate(dx, dy);
    }

    @Override
    public boolean postScale(float sx, float sy) {
        actions.add(new Action(POST_SCALE, new float[]{sx, sy}));
        return super.postScale(sx, sy);
    }

    /**
     * Applies to target, in order, the actions that GridEditorImageView.saveState wrote, with the
     * translations multiplied by sx and sy.
     */
    public static void restoreFrom(Matrix target, Bundle bundle, float sx, float sy) {
        // Keys are read from index 0 up to the first missing one, so a gap in the indices ends the
        // replay.
        for (int i = 0; bundle.containsKey("SAVE_MATRIX_ACTIONS0_" + i); i++) {
            int type = bundle.getInt("SAVE_MATRIX_ACTIONS0_" + i);
            float[] params = bundle.getFloatArray("SAVE_MATRIX_PARAMETERS0_" + i);
            if (type == POST_TRANSLATE) {
                // Translations are in pixels and follow the size ratio: a saved postTranslate of
                // 50, 20 with sx 2 and sy 1.5 replays as 100, 30.
                target.postTranslate(params[0] * sx, params[1] * sy);
            } else if (type == PRE_TRANSLATE) {
                target.preTranslate(params[0] * sx, params[1] * sy);
            } else if (type == POST_SCALE) {
                // Scale factors have no unit and are replayed as saved. The target is not reset
                // first, so its current value is the starting point, and a MatrixState target logs
                // the replayed actions again.
                target.postScale(params[0], params[1]);
            }
        }
    }
}
