package com.apptimize;

/**
 * The rollout population states. {@link #getValue()} is the number stored in the override file and
 * returned by {@link RolloutManager#getStateValue()}; {@link #getFraction()} is the share of devices
 * (by their id hash) that is placed in the state when it is drawn.
 */
public enum RolloutState {
    /**
     * UNSET is -1, outside the stored values 0 to 4, so an unset state stays distinct.
     */
    UNSET(-1, 0.0),
    NONE(0, 0.0),
    /**
     * Only ACTIVE has a non-zero fraction: a draw places every device in it.
     */
    ACTIVE(1, 1.0),
    INACTIVE(2, 0.0),
    OPTED_IN(3, 0.0),
    SAMPLED(4, 0.0);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
