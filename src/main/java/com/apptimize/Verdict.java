package com.apptimize;

/**
 * The targeting outcome of a node (see {@link EnrollmentFilter}).
 * <ul>
 * <li>{@link #enabled}: the node and what lies below it are excluded (targeting failed, not forced in);</li>
 * <li>{@link #control}: the node's targeting (its all-conditions) passed;</li>
 * <li>{@link #override}: the node is forced in (one of its any-conditions matched).</li>
 * </ul>
 * EnrollmentFilter builds it as {@code (enabled, any-match, all-match)}: the match goes to
 * {@link #override} and the override mode (targeting passed) to {@link #control}.
 */
public class Verdict {
    public final boolean enabled;
    public final boolean control;
    public final boolean override;

    public Verdict(Toggle toggle, Match match, OverrideMode mode) {
        // enabled is true only for Toggle.ON, which per the class comment means excluded.
        this.enabled = toggle == Toggle.ON;
        this.override = match == Match.MATCHED;
        this.control = mode == OverrideMode.OVERRIDE;
    }

    /** The root state: not excluded, targeted, not forced. */
    public static Verdict defaultValue() {
        // Toggle.OFF makes enabled false, so the root is not excluded; OVERRIDE makes control
        // true.
        return new Verdict(Toggle.OFF, Match.UNMATCHED, OverrideMode.OVERRIDE);
    }
}
