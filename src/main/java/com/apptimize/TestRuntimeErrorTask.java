package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the code-block test of the reader: the block of the variant the runtime's latest result enrolls
 * the user in (the public no-argument method of the test named after the variant), else the baseline.
 * A RuntimeException thrown by the block is put in the result, for the caller to rethrow on its own
 * thread.
 */
final class TestRuntimeErrorTask extends CallCounter {
    static final String TAG = TestRuntimeErrorTask.class.getSimpleName();
    final TestRuntimeErrorReader reader;
    final AtomicReference<RuntimeException> result;

    TestRuntimeErrorTask(TestRuntimeErrorReader reader, AtomicReference<RuntimeException> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The lookup runs outside the try, so only exceptions from running a block go into the
        // result.
        Method block = findVariantBlock(variantName());
        try {
            if (block == null) {
                reader.test.baseline();
            } else {
                // This is needed to invoke a public method declared in a non-public test class.
                block.setAccessible(true);
                block.invoke(reader.test);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The block's own exception is unwrapped; checked exceptions and Errors are wrapped,
            // so the result always holds a RuntimeException.
            result.set(cause instanceof RuntimeException ? (RuntimeException) cause : new WrappedRuntimeException(cause));
        } catch (IllegalAccessException e) {
            result.set(new WrappedRuntimeException(e));
        } catch (RuntimeException e) {
            result.set(e);
        }
    }

    // The name of the variant of the test that the user is enrolled in, or null.
    private String variantName() {
        ExperimentState state = Apptimize.runtime.getState();
        if (state == null || reader.testName == null) {
            return null;
        }
        for (ExperimentData experiment : state.selectByIds(state.getActiveIds())) {
            if (reader.testName.equals(experiment.getName())) {
                return experiment.getKey();
            }
        }
        return null;
    }

    private Method findVariantBlock(String variant) {
        if (variant == null) {
            return null;
        }
        try {
            // getMethod finds only public methods without parameters, inherited ones included, and
            // the variant key must match the method name exactly.
            return reader.test.getClass().getMethod(variant);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warningTagged(TAG, "Test " + reader.testName + " has no block for variant " + variant + ": running the baseline");
            return null;
        }
    }
}
