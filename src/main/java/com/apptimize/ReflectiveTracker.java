/*
 * Forwards named events to a class that may be absent at runtime, reaching it only through
 * reflection. The constructor looks up the class and two of its methods by names from a string
 * table decoded in the static block. It marks the bridge available only when both methods are
 * found. The first send call then finds an instance through a static map field, calls the lookup
 * method on it and caches both results. Attribute events go to that instance, and tag events go to
 * the object the lookup returned.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReflectiveTracker implements BridgeApi {

    private static final String logTag = ReflectiveTracker.class.getSimpleName();
    /**
     * Public switch: when set, the constructor increments CallCounter.count, findTarget stops at
     * the first instance, and ensureInitialized records an error text even when it finds an
     * instance.
     */
    public static boolean debugMode = false;

    /**
     * Set only in the constructor; while it is false, both send methods return immediately.
     */
    private boolean available = false;
    private boolean errorLogged = false;

    /**
     * Instance found by findTarget; once it is non-null, ensureInitialized returns true at its
     * first check.
     */
    private Object target;
    /**
     * Return value of lookupMethod on the target, used as the receiver for trackListMethod.
     */
    private Object result;

    private Method trackMethod;
    private Method lookupMethod;
    /**
     * Resolved later from the runtime class of result, so it stays null when result is null or
     * when resolution failed.
     */
    private Method trackListMethod;
    private Class<?> targetClass;

    public ReflectiveTracker() {
        try {
            final String targetClassName = decodedStrings[5];
            // Only ClassNotFoundException and NoSuchMethodException are handled; either one leaves
            // a method null, so the finally block keeps available false.
            targetClass = Class.forName(targetClassName);
            trackMethod = targetClass.getDeclaredMethod(decodedStrings[3], String.class, Map.class);
            lookupMethod = targetClass.getDeclaredMethod(decodedStrings[4]);

            ApptimizeLog.infoTagged(logTag, decodedStrings[0]);
        } catch (final ClassNotFoundException e) {
            ApptimizeLog.infoTagged(logTag, decodedStrings[2]);
        } catch (final NoSuchMethodException e) {
            ApptimizeLog.errorTagged(logTag, decodedStrings[1]);
        } finally {
            // The finally block runs whether or not a lookup threw, so a class that is found
            // without both methods is still reported unavailable.
            if (trackMethod != null && lookupMethod != null) {
                available = true;
            }
            errorLogged = false;
        }

        if (debugMode) {
            CallCounter.count += 1;
        }

    }

    /**
     * Reads a static field of the target class as a map whose values are themselves maps, and
     * returns the first inner value in iteration order, or null when there are none. For example,
     * {k1: {}, k2: {x: A, y: B}} gives A. A value that is not a map throws ClassCastException,
     * which ensureInitialized catches.
     */
    private Object findTarget() throws NoSuchFieldException, IllegalAccessException {
        List<Object> applications = new ArrayList<Object>();
        final String fieldName = decodedStrings[6];
        Field field = targetClass.getDeclaredField(fieldName);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }

        // A null receiver is accepted only because the field is static; for an instance field,
        // Field.get would throw NullPointerException.
        Map<Object, Object> map = (Map<Object, Object>) field.get(null);

        for (final Object v : map.values()) {
            final Map<?, ?> instances = (Map<?, ?>) v;
            for (final Object instance : instances.values()) {
                applications.add(instance);
                if (debugMode) {
                    // get one and exit
                    break;
                }
            }
            if (debugMode) {
                // get one and exit
                break;
            }
        }
        return applications.isEmpty() ? null : applications.get(0);
    }

    /**
     * Finds and caches the target and the lookup result on first use, and returns true when a
     * target is ready. An exception during discovery or method resolution sets target back to
     * null, so the next call tries again. The error text is logged at most once per tracker,
     * because the constructor clears errorLogged.
     */
    private boolean ensureInitialized() {
        if (target != null) {
            return true;
        }

        String rootError = null;
        try {
            target = findTarget();
            if (target != null) {
                result = lookupMethod.invoke(target);
                resolveTrackListMethod(result);
            }
            // A missing target, or debug mode, stores an entry from the decoded table as the error
            // text.
            if (target == null || debugMode) {
                rootError = decodedStrings[10];
            }
        } catch (Exception exception) {
            target = null;
            rootError = exception.getLocalizedMessage();
        }

        // Log this error only once.
        if (!TextUtils.isEmpty(rootError) && !errorLogged) {
            final String errorMessage = String.format(decodedStrings[9], rootError);
            ApptimizeLog.errorTagged(logTag, errorMessage);
            errorLogged = true;
        }
        // Returns false when a non-empty error text was recorded, otherwise whether a target
        // exists. A target set on a pass that failed stays cached, so the next call returns true
        // at the first check.
        return !TextUtils.isEmpty(rootError) ? false : (target != null ? true : false);
    }

    /**
     * getDeclaredMethod searches only the runtime class itself, not its superclasses. A missing
     * method throws NoSuchMethodException up to ensureInitialized, which then clears target.
     */
    private void resolveTrackListMethod(Object result) throws NoSuchMethodException {
        if (result == null) {
            return;
        }
        final Class cls = result.getClass();
        trackListMethod = cls.getDeclaredMethod(decodedStrings[11], String.class, Object.class);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getName() {
        return decodedStrings[12];
    }

    @Override
    public void sendWithAttributes(String eventName, Map<String, String> attributes) {
        if (!available) {
            return;
        }
        if (!ensureInitialized()) {
            return;
        }
        try {
            trackMethod.invoke(target, eventName, attributes);
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorTagged(logTag, decodedStrings[7]);
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorTagged(logTag, decodedStrings[8]);
        }
    }

    @Override
    public void sendWithTags(String eventName, String[] tags) {
        if (!available) {
            return;
        }
        // Tag events also need trackListMethod, which exists only when the lookup returned an
        // object whose class declares it.
        if (!ensureInitialized() || trackListMethod == null) {
            return;
        }
        try {
            // The tags are sent as one string: {"a", "b"} becomes "[a, b]", and a null array
            // becomes "null".
            trackListMethod.invoke(result, eventName, Arrays.toString(tags));
        }  catch (IllegalAccessException e) {
            ApptimizeLog.errorTagged(logTag, decodedStrings[14]);
        } catch (InvocationTargetException e) {
            ApptimizeLog.errorTagged(logTag, decodedStrings[13]);
        }
    }

    private static final String[] decodedStrings;
    static {
        String decryptedValue = "";
        String[] encryptedValues = new String[15];
        int mode = -1;

        loop:
        while (true) {
            final int n = mode;
            final char[] charArray = decryptedValue.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final char c2 = charArray[i];
                final int n2;
                switch (i % 5) {
                    case 0: {
                        n2 = 120;
                        break;
                    }
                    case 1: {
                        n2 = 99;
                        break;
                    }
                    case 2: {
                        n2 = 93;
                        break;
                    }
                    case 3: {
                        n2 = 37;
                        break;
                    }
                    default: {
                        n2 = 5;
                        break;
                    }
                }
                charArray[i] = (char)(c2 ^ n2);
            }
            final String intern;
            decryptedValue = (intern = new String(charArray).intern());
            switch (n) {
                case 0: {
                    encryptedValues[1] = intern;
                    mode = 1;
                    decryptedValue = "";
                    continue loop;
                }
                case 1: {
                    encryptedValues[2] = intern;
                    mode = 2;
                    decryptedValue = "";
                    continue loop;
                }
                case 2: {
                    encryptedValues[3] = intern;
                    mode = 3;
                    decryptedValue = "";
                    continue loop;
                }
                case 3: {
                    encryptedValues[4] = intern;
                    mode = 4;
                    decryptedValue = "";
                    continue loop;
                }
                case 4: {
                    encryptedValues[5] = intern;
                    mode = 5;
                    decryptedValue = "";
                    continue loop;
                }
                case 5: {
                    encryptedValues[6] = intern;
                    mode = 6;
                    decryptedValue = "";
                    continue loop;
                }
                case 6: {
                    encryptedValues[7] = intern;
                    mode = 7;
                    decryptedValue = "";
                    continue loop;
                }
                case 7: {
                    encryptedValues[8] = intern;
                    mode = 8;
                    decryptedValue = "";
                    continue loop;
                }
                case 8: {
                    encryptedValues[9] = intern;
                    mode = 9;
                    decryptedValue = "";
                    continue loop;
                }
                case 9: {
                    encryptedValues[10] = intern;
                    mode = 10;
                    decryptedValue = "";
                    continue loop;
                }
                case 10: {
                    encryptedValues[11] = intern;
                    mode = 11;
                    decryptedValue = "";
                    continue loop;
                }
                case 11: {
                    encryptedValues[12] = intern;
                    mode = 12;
                    decryptedValue = "";
                    continue loop;
                }
                case 12: {
                    encryptedValues[13] = intern;
                    mode = 13;
                    decryptedValue = "";
                    continue loop;
                }
                case 13: {
                    encryptedValues[14] = intern;
                    break loop;
                }
                default: {
                    encryptedValues[0] = intern;
                    mode = 0;
                    decryptedValue = "";
                    continue;
                }
            }
        }

        decodedStrings = encryptedValues;
    }
}
