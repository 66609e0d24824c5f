package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * A state-list drawable as a drawable element: the {@link StateListDrawable} and the state sets that were
 * flagged in its JSON (kept apart, without a drawable).
 */
public class StateDrawableData extends ComponentView {
    private final StateListDrawable drawable;
    private final List<int[]> flaggedStates;

    public StateDrawableData(ComponentView parent, StateListDrawable drawable, List<int[]> flaggedStates) {
        super(parent);
        this.drawable = drawable;
        this.flaggedStates = flaggedStates == null ? new ArrayList<int[]>() : flaggedStates;
    }

    public int getStateCount() {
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
    public void applyTo(ConfigContext context) {
        int count = getStateCount();
        for (int i = 0; i < count; i++) {
            Drawable d = getDrawable(i);
            if (d != null) {
                context.release(d);
            }
        }
    }

    @Override
    public Drawable getDrawableFor(ComponentView view) {
        return drawable;
    }

    @Override
    public String getLabel() {
        return StateListDrawable.class.getSimpleName();
    }
}
