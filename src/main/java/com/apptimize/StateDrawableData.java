package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/**
 * A state-list drawable as a drawable element. The state sets flagged in its JSON (left out of the drawable)
 * are handed in by the converter but not kept: nothing reads them.
 */
public class StateDrawableData extends ComponentView {
    private final StateListDrawable drawable;

    public StateDrawableData(ComponentView parent, StateListDrawable drawable, List<int[]> flaggedStates) {
        super(parent);
        this.drawable = drawable;
    }

    public int getStateCount() {
        // A LinkageError from the platform call is rethrown as WrappedRuntimeException, so callers
        // only have to deal with an unchecked type.
        try {
            return drawable.getStateCount();
        } catch (LinkageError e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public int[] getStateSet(int index) {
        try {
            return drawable.getStateSet(index);
        } catch (LinkageError e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public Drawable getDrawable(int index) {
        try {
            return drawable.getStateDrawable(index);
        } catch (LinkageError e) {
            throw new WrappedRuntimeException(e);
        }
    }

    @Override
    public Drawable getDrawableFor(ComponentView view) {
        // The same state-list drawable is returned whatever view asks; the drawable itself picks
        // the state to show.
        return drawable;
    }

    @Override
    public String getLabel() {
        return StateListDrawable.class.getSimpleName();
    }
}
