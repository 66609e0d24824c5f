/*
 * An immutable value: all four fields are final and set once. The constructor is package-private,
 * so code outside the package can only read instances through the getters.
 */
package com.apptimize;

/**
 * A running test the user is enrolled in, and the variant the user got.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final long enrolledVariantId;
    private final String enrolledVariantName;

    ApptimizeTestInfo(String testName, long testId, long enrolledVariantId, String enrolledVariantName) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    @Override
    public String toString() {
        // Example: name "Onboarding", id 12, variant "B" with id 34 gives "Onboarding(12): B(34)".
        return testName + "(" + testId + "): " + enrolledVariantName + "(" + enrolledVariantId + ")";
    }
}
