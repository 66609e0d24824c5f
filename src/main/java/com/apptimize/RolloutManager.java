/*
 * Works out which rollout group this install belongs to and keeps it in static state that the
 * query methods read. applyState must run first. It records the caller's state, loads any stored
 * or debug-forced override, then picks the final state from the forced flag, the stored value, the
 * caller's value and hash-based sampling of the UUID key. Until it runs, every getter sees UNSET.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Class providing access to the current rollout state that the app is configured to use.
 */
public class RolloutManager
{
    private static final String[] strings;

    // Strings are stored XOR-masked and unmasked when the class loads
    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    private static final String logTag = RolloutManager.class.getSimpleName();

    private static RolloutState state = RolloutState.UNSET;
    private static RolloutState storedState = RolloutState.UNSET;

    public static void applyState(final Context context, final RolloutState apptimizeState, final String appAndUserKey, final RolloutStateChecker rolloutStateChecker)
    {
        state = apptimizeState;
        loadStoredState(context);

        UUID uuid;
        try {
            uuid = UUID.fromString(appAndUserKey);
        }
        catch (Exception exc) {
            // An unparsable key ends the call here, leaving state as the caller's value and
            // skipping the UNSET-to-NONE step.
            return;
        }

        // When forced, the order is the stored state, then ACTIVE if activated, then the caller's
        // state. Otherwise it is the stored state, the caller's state, then, if activated,
        // sampling into ACTIVE or INACTIVE (upgraded to OPTED_IN when that sample also matches),
        // and finally the SAMPLED and OPTED_IN samples.
        if (rolloutStateChecker.isForced()) {
            if (storedState != RolloutState.UNSET) {
                state = storedState;
            } else if (rolloutStateChecker.isActivated()) {
                state = RolloutState.ACTIVE;
            } else {
                state = apptimizeState;
            }
        } else if (storedState != RolloutState.UNSET) {
            state = storedState;
        } else if (apptimizeState != RolloutState.UNSET) {
            state = apptimizeState;
        } else if (rolloutStateChecker.isActivated()) {
            state = isInSample(uuid, RolloutState.ACTIVE) ? RolloutState.ACTIVE : RolloutState.INACTIVE;
            if (state == RolloutState.ACTIVE && isInSample(uuid, RolloutState.OPTED_IN)) {
                state = RolloutState.OPTED_IN;
            }
        } else if (isInSample(uuid, RolloutState.SAMPLED)) {
            state = RolloutState.SAMPLED;
        } else if (isInSample(uuid, RolloutState.OPTED_IN)) {
            state = RolloutState.OPTED_IN;
        }

        // If no branch set a state, for example a key outside both samples with no stored or
        // caller state, the result is NONE rather than UNSET.
        if (state == RolloutState.UNSET) {
            state = RolloutState.NONE;
        }
        ApptimizeLog.debugNoTrace(logTag, strings[5] + state.getValue());
    }

    /**
     * Get the raw integer value of the current rollout state.
     *
     * @see RolloutState
     *
     * @return Integer value of the current state.
     */
    public static int getStateValue()
    {
        return state.getValue();
    }

    /**
     * Returns true if you are in the sample.
     *
     * @return Boolean indicating sample population status.
     */
    public static boolean isSampled()
    {
        return state == RolloutState.SAMPLED;
    }

    /**
     * Returns true if you are opted-in.
     *
     * @return Boolean indicating opt-in population status.
     */
    public static boolean isOptedIn()
    {
        return state == RolloutState.OPTED_IN;
    }

    /**
     * Returns true if the state is active or opted-in.
     *
     * @return Boolean indicating active population status.
     */
    public static boolean isActive()
    {
        return state == RolloutState.ACTIVE || state == RolloutState.OPTED_IN;
    }

    private static boolean isInSample(final UUID deviceId, final RolloutState state)
    {
        // A stored state equal to the requested state counts as in the sample without hashing.
        if (storedState == state) {
            return true;
        }
        // Masking keeps the low 28 bits (0 to 268435455), so the division gives 0.0 to 1.0. Low
        // bits of 0x8000000 (134217728) give about 0.5, which is in the sample for a fraction of
        // 0.6 but not for 0.4.
        final double hashValue = (deviceId.getLeastSignificantBits() & 0xFFFFFFFL)  / 268435455.0;

        return (hashValue < state.getFraction());
    }

    private static void loadStoredState(final Context context)
    {
        // A debug-forced state replaces whatever is on disk, and the file is not read.
        if (DebugFlags.forcedState != RolloutState.UNSET) {
            storedState = DebugFlags.forcedState;
            ApptimizeLog.debugNoTrace(logTag, strings[2] + storedState.getValue());
            return;
        }

        storedState = RolloutState.UNSET;
        // stateNum starts at UNSET's value, so a missing or unparsable file ends with the constant
        // matching that value.
        long stateNum = storedState.getValue();

        final String stateFileString = ErrorUtils.readFirstToken(new File(strings[3], strings[4]));

        if (stateFileString != null) {
            try {
                stateNum = Long.parseLong(stateFileString);
            }
            catch (Exception exc) {
                ApptimizeLog.debugNoTraceThrowable(logTag, strings[0] + stateFileString, exc);
            }
        }

        // A number from the file that matches no constant leaves storedState as UNSET.
        for (final RolloutState value : RolloutState.values()) {
            if (value.getValue() == stateNum) {
                storedState = value;
                break;
            }
        }

        if (stateFileString != null) {
            ApptimizeLog.debugNoTrace(logTag, strings[1] + storedState.getValue());
        }
    }

    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int mask;
            // The mask cycles through five values by index % 5, so index 5 reuses 23.
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

}
