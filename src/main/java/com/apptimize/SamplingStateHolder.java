/*
 * Chooses a process-wide SamplingTier for a device from its UUID, a StatusSource and a tier saved
 * in a file, and exposes the result through static queries. updateState resets state to DISABLED,
 * reloads storedState, then applies a chain of rules in which, when Apptimize.controlFlag is zero,
 * the first rule that sets a tier wins. isInSample turns the id into a fraction and compares it
 * with a tier's fraction, and the stored tier always counts as sampled.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class SamplingStateHolder {
    private static final String[] stringTable = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    private static final String TAG = SamplingStateHolder.class.getSimpleName();
    private static SamplingTier state = SamplingTier.UNSET;
    private static SamplingTier storedState = SamplingTier.UNSET;

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public static void updateState(Context context, String userId, StatusSource statusSource) {
        int flag = Apptimize.controlFlag;

        state = SamplingTier.DISABLED;
        loadStoredState(context);

        UUID deviceId;
        try {
            // An id that is not a valid UUID string ends the update with state left DISABLED and
            // nothing logged.
            deviceId = UUID.fromString(userId);
        } catch (Exception e) {
            return;
        }

        // With a zero flag every step that sets the state ends the evaluation
        boolean resolved = false;
        // When paused, a stored tier wins; without one, the state is ENABLED if available and
        // DISABLED otherwise, so with a zero flag this branch always resolves.
        if (statusSource.isPaused()) {
            if (storedState != SamplingTier.UNSET) {
                state = storedState;
                resolved = flag == 0;
            }
            if (!resolved) {
                if (statusSource.isAvailable()) {
                    state = SamplingTier.ENABLED;
                    resolved = flag == 0;
                }
                if (!resolved) {
                    state = SamplingTier.DISABLED;
                    resolved = flag == 0;
                }
            }
        }

        // When not paused, a saved tier is reused before any sampling draw.
        if (!resolved && storedState != SamplingTier.UNSET) {
            state = storedState;
            resolved = flag == 0;
        }

        if (!resolved) {
            boolean sampleOthers = true;
            // Available devices draw ENABLED or NOT_SAMPLED, and ENABLED may be raised to TRACKED;
            // with a nonzero flag, a TRACKED device also goes through the exclusion draws.
            if (statusSource.isAvailable()) {
                state = isInSample(deviceId, SamplingTier.ENABLED) ? SamplingTier.ENABLED : SamplingTier.NOT_SAMPLED;
                sampleOthers = false;

                if (state == SamplingTier.ENABLED && isInSample(deviceId, SamplingTier.TRACKED)) {
                    state = SamplingTier.TRACKED;
                    sampleOthers = flag != 0;
                }
            }

            if (sampleOthers) {
                boolean excluded = false;
                // EXCLUDED is checked before TRACKED, so with a zero flag an excluded device never
                // becomes TRACKED.
                if (isInSample(deviceId, SamplingTier.EXCLUDED)) {
                    state = SamplingTier.EXCLUDED;
                    excluded = flag == 0;
                }
                if (!excluded && isInSample(deviceId, SamplingTier.TRACKED)) {
                    state = SamplingTier.TRACKED;
                }
            }
        }
        Logger.debugRemote(TAG, stringTable[4] + state.getValue());
    }

    public static int getStateValue() {
        return state.getValue();
    }

    /**
     * TRACKED counts as enabled as well as ENABLED.
     */
    public static boolean isEnabled() {
        return state == SamplingTier.ENABLED || state == SamplingTier.TRACKED;
    }

    public static boolean isExcluded() {
        return state == SamplingTier.EXCLUDED;
    }

    public static boolean isTracked() {
        return state == SamplingTier.TRACKED;
    }

    private static boolean isInSample(UUID guid, SamplingTier samplingTier) {
        if (storedState == samplingTier)
            return true;

        // Lowest 28 bits of the id, scaled to [0, 1]
        return (guid.getLeastSignificantBits() & 0xFFFFFFFl) / (double) 0xFFFFFFF < samplingTier.getFraction();
    }

    private static void loadStoredState(Context context) {
        int flag = Apptimize.controlFlag;
        // Resetting to UNSET first means a missing file, an unparsable value or a value matching
        // no tier leaves the stored tier UNSET.
        storedState = SamplingTier.UNSET;
        long storedValue = storedState.getValue();
        String savedSamplingState = FileUtils.readFile(new File(stringTable[3], stringTable[0]));

        if (savedSamplingState != null) {
            try {
                storedValue = Long.parseLong(savedSamplingState);
            } catch (Exception ne) {
                Logger.debugRemoteThrowable(TAG, stringTable[2] + savedSamplingState, ne);
            }
        }

        // With a zero flag the first tier whose value matches wins; with a nonzero flag only the
        // first declared tier is compared.
        for (SamplingTier t : SamplingTier.values()) {
            if (t.getValue() == storedValue) {
                storedState = t;
                if (flag == 0) {
                    break;
                }
            }
            if (flag != 0) {
                break;
            }
        }

        if (savedSamplingState != null) {
            Logger.debugRemote(TAG, stringTable[1] + storedState.getValue());
        }
    }
}
