/*
 * Describes a replacement state list: the states and drawables taken from a given
 * StateListDrawable, plus state sets whose drawable is copied from the view being replaced.
 * createDrawable builds a fresh StateListDrawable from both.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Arrays;
import java.util.List;

/** A state list: a drawable for each state set, and the state sets that keep the original's drawable. */
public class StateListData extends WrapperView {
    private final StateListDrawable drawable;
    private final List<int[]> keptStates;

    public StateListData(ViewContext ctx, StateListDrawable drawable, List<int[]> keptStates) {
        super(ctx);
        this.drawable = drawable;
        this.keptStates = keptStates;
    }

    // the StateListDrawable getters are hidden before API 29
    public int getStateCount() {
        // Where the getter is missing, the LinkageError is rethrown as AppRuntimeException.
        try {
            return drawable.getStateCount();
        } catch (LinkageError e) {
            throw new AppRuntimeException(e);
        }
    }

    public int[] getStateSet(int i) {
        try {
            return drawable.getStateSet(i);
        } catch (LinkageError e) {
            throw new AppRuntimeException(e);
        }
    }

    public Drawable getDrawable(int i) {
        try {
            return drawable.getStateDrawable(i);
        } catch (LinkageError e) {
            throw new AppRuntimeException(e);
        }
    }

    @Override
    public Drawable createDrawable(WrapperView original) {
        StateListDrawable out = new StateListDrawable();
        // Own states are added first; StateListDrawable uses the first matching entry, so these
        // take precedence over kept states.
        for (int i = 0; i < getStateCount(); i++) {
            out.addState(getStateSet(i), getDrawable(i));
        }
        for (int[] state : keptStates) {
            // A kept state takes the original's drawable for the exact same state set when the
            // original is a state list (null if it has none). Otherwise it takes the original's
            // whole loaded drawable, or null when there is no original.
            out.addState(state, original instanceof StateListData ? ((StateListData) original).find(state)
                    : original != null ? original.load(null) : null);
        }
        return out;
    }

    private Drawable find(int[] state) {
        for (int i = 0; i < getStateCount(); i++) {
            if (Arrays.equals(getStateSet(i), state)) {
                return getDrawable(i);
            }
        }
        return null;
    }

    @Override
    public void attach(DrawableUriResolver resolver) {
    }

    @Override
    public String getLabel() {
        return "states";
    }
}
