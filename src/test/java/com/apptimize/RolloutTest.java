package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rollout state for the device (its id from the setup). The override file's path entries are
 * blank, so no state is read from disk: a stored state comes only from DebugFlags.forcedState.
 */
@RunWith(RobolectricTestRunner.class)
public class RolloutTest {
    private Context context;

    /**
     * A stub checker whose answers are fixed per call.
     */
    private static RolloutStateChecker checker(final boolean forced, final boolean activated) {
        return new RolloutStateChecker() {
            @Override
            public boolean isForced() {
                return forced;
            }

            @Override
            public boolean isActivated() {
                return activated;
            }
        };
    }

    private int apply(RolloutState given, String uuid, boolean forced, boolean activated) {
        RolloutManager.applyState(context, given, uuid, checker(forced, activated));
        // applyState changes static state, which is read back here; tearDown resets it for the
        // next test.
        return RolloutManager.getStateValue();
    }

    @Before
    public void setUp() {
        Setups.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Reset first, so the apply below finds no stored state.
        DebugFlags.forcedState = RolloutState.UNSET;
        // An empty key is no UUID, so the given UNSET is left as it is, restoring the static
        // state.
        apply(RolloutState.UNSET, "", false, false);
    }

    @Test
    public void stateChoice() {
        // Two fixed UUIDs keep the draw repeatable; the first assertion relies on high falling
        // outside the active share.
        String low = "00000000-0000-0000-0000-000000000000";
        String high = "00000000-0000-0000-0000-00000fffffff";
        // drawn: the top of the hash range lies outside the active share; not activated, nothing is drawn
        assertEquals(RolloutState.INACTIVE.getValue(), apply(RolloutState.UNSET, high, false, true));
        assertEquals(RolloutState.NONE.getValue(), apply(RolloutState.UNSET, low, false, false));
        // the given state when nothing is stored or forced
        assertEquals(RolloutState.SAMPLED.getValue(), apply(RolloutState.SAMPLED, low, false, true));
        assertTrue(RolloutManager.isSampled());
        // forced: the stored state, else ACTIVE when activated, else the given one
        assertEquals(RolloutState.ACTIVE.getValue(), apply(RolloutState.INACTIVE, low, true, true));
        assertEquals(RolloutState.INACTIVE.getValue(), apply(RolloutState.INACTIVE, low, true, false));
        DebugFlags.forcedState = RolloutState.OPTED_IN;
        assertEquals(RolloutState.OPTED_IN.getValue(), apply(RolloutState.INACTIVE, low, true, true));
        // stored beats the given state
        assertEquals(RolloutState.OPTED_IN.getValue(), apply(RolloutState.ACTIVE, low, false, false));
        assertTrue(RolloutManager.isOptedIn() && RolloutManager.isActive());
        // a key that is no UUID: the given state stays as it is (stored and forced are not applied, UNSET stays)
        assertEquals(RolloutState.ACTIVE.getValue(), apply(RolloutState.ACTIVE, "not-a-uuid", true, true));
        assertEquals(RolloutState.UNSET.getValue(), apply(RolloutState.UNSET, "not-a-uuid", false, false));
    }
}
