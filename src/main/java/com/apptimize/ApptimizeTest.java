package com.apptimize;

/**
 * A code-block test of the app: {@link #baseline()} is the original code, and each variant is a public
 * no-argument method named after the variant. Running the test runs the block of the variant the user is
 * enrolled in (the baseline when not enrolled), see {@link TestRuntimeErrorReader}.
 */
public abstract class ApptimizeTest {

    /**
     * Must be overridden: this is the block run when the user is not enrolled.
     */
    public abstract void baseline();
}
