/*
 * Keeps view property bindings in a two-level map, from the class name of the type that declares
 * the property to the binding name, and attaches method hooks that report to an EventSink.
 * register only stores a binding, while registerAndHook also resolves the property's method and
 * installs a HookCallback through HookManager. setListener must run before hooking; without a
 * listener nothing is attached and an error is logged. find and collectProperties both walk from a
 * concrete class up through its superclasses, so a binding registered on a base class applies to
 * every subclass.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRegistry {
    public static final String tag  = PropertyRegistry.class.getSimpleName();

    /**
     * Message texts used by the log calls below, filled once by the static initializer and indexed
     * by slot.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Each pass XORs one source string with a key that repeats every five characters (position
        // i uses i % 5) and interns the result, so equal texts share one instance.
        String[] local = new String[8];
        String key = "";
        int idx = -1;
        xor:
        while (true) {
            char[] value = key.toCharArray();
            int valueLength = value.length;
            int i = 0;
        j1:
            while (i < valueLength) {
                char c = value[i];
                char k;
                switch (i % 5) {
                    case 0:
                        k = 'o';
                        break;
                    case 1:
                        k = '\u007f';
                        break;
                    case 2:
                        k = 'P';
                        break;
                    case 3:
                        k = '9';
                        break;
                    default:
                        k = '%';
                }
                value[i] = (char) (c ^ k);
                ++i;
                if (i < valueLength) {
                    continue j1;
                } else {
                    break;
                }
            }
            String v = new String(value).intern();
            // idx starts at -1, so the first pass lands in default and fills slot 0; each case
            // then fills the next slot, and case 6 fills slot 7, publishes the array and ends the
            // loop.
            switch (idx) {
                case 0:
                    local[1] = v;
                    key = "";
                    idx = 1;
                    continue xor;
                case 1:
                    local[2] = v;
                    key = "";
                    idx = 2;
                    continue xor;
                case 2:
                    local[3] = v;
                    key = "";
                    idx = 3;
                    continue xor;
                case 3:
                    local[4] = v;
                    key = "";
                    idx = 4;
                    continue xor;
                case 4:
                    local[5] = v;
                    key = "";
                    idx = 5;
                    continue xor;
                case 5:
                    local[6] = v;
                    key = "";
                    idx = 6;
                    continue xor;
                case 6:
                    local[7] = v;
                    strings = local;
                    break xor;
                default:
                    local[0] = v;
                    key = "";
                    idx = 0;
                    continue xor;
            }
        }
    }

    /**
     * Only logs and never blocks registration: an error is written when the binding's value class
     * is Drawable, ComponentView or a subtype, and TextUtils2.isKnownScheme rejects the binding
     * name.
     */
    private static void warnOnDrawableKey(ViewPropertyBinding<?,?,?> binding) {
        Class<?> attrClass = binding.getConverter().getValueClass();
        if ((Drawable.class.isAssignableFrom(attrClass) || ComponentView.class.isAssignableFrom(attrClass))
                && !TextUtils2.isKnownScheme(binding.getName()))
            ApptimizeLog.error(tag, strings[1] + binding.getName() + strings[2]);
    }

    // bindings keyed by class name, then by binding name
    private final Map<String,Map<String,ViewPropertyBinding<?,?,?>>> registry = new HashMap<String,Map<String,ViewPropertyBinding<?,?,?>>>();
    /**
     * Sink handed to every HookCallback; stays null until setListener is called, and hooks
     * attached earlier keep the sink they were given.
     */
    private EventSink listener;

    /**
     * Stores the binding under the class name of its property's type. A second binding with the
     * same name on the same class replaces the first, and the same instance is returned so calls
     * can be chained.
     */
    public ViewPropertyBinding register(ViewPropertyBinding<?,?,?> binding) {
        int counter = GlobalState.counter;
        String className = binding.getViewProperty().getType().getName();

        warnOnDrawableKey(binding);

        // The inner map is created lazily the first time a class gets a binding, so the get on the
        // next line never returns null.
        if(!registry.containsKey(className))
            registry.put(className, new HashMap<String, ViewPropertyBinding<?, ?, ?>>());

        registry.get(className).put(binding.getName(), binding);
        if (CallCounter.count != 0) {
            counter++;
            GlobalState.counter = counter;
        }
        return binding;
    }

    /**
     * A null method is logged at debug level and skipped. Otherwise the hook is installed and the
     * method is recorded on the binding only when a listener is set; with no listener the error at
     * the end is logged instead.
     */
    private void attachHook(ViewPropertyBinding<?,?,?> binding, Method method) {
        if(method == null) {
            ApptimizeLog.debugNoTrace(tag, strings[7] + binding);
            return;
        }
        if(listener != null) {
            HookManager.addListener(method, new HookCallback(listener, binding, method));
            binding.addMethod(method);
            if (GlobalState.counter == 0)
                return;
        }
        ApptimizeLog.error(tag, strings[6]);
    }

    /**
     * Registration happens before method lookup, so a binding whose method cannot be found stays
     * registered for find and collectProperties, with only a warning logged.
     */
    public <S,T,V> ViewPropertyBinding<S,T,V> registerAndHook(ViewPropertyBinding<S,T,V> binding) {
        register(binding);
        try {
            Method method = binding.getViewProperty().getMethod();
            attachHook(binding, method);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warningThrowable(tag, strings[0] + binding.getName(), e);
        }
        return binding;
    }

    /**
     * Attaches a hook for a method the caller already resolved, without registering the binding;
     * the listener rules of attachHook apply.
     */
    public void hook(ViewPropertyBinding<?,?,?> binding, Method method) {
        attachHook(binding, method);
    }

    /**
     * from must be non-null, because getClass is called on it directly.
     */
    public ViewPropertyBinding<?,?,?> find(Object from, String bindingName) {
        return findInHierarchy(from.getClass(), bindingName);
    }

    /**
     * Recursion ends at null, which getSuperclass returns above Object. Example: for an instance
     * of C extends B, the maps for C, then B, then Object are checked; the first map that holds
     * the name wins, so a subclass binding shadows a base class binding with the same name.
     */
    private ViewPropertyBinding<?,?,?> findInHierarchy(Class<?> from, String bindingName) {
        if (from == null)
            return null;
        Map<String,ViewPropertyBinding<?,?,?>> bindings = registry.get(from.getName());
        if (bindings != null && bindings.containsKey(bindingName)) {
            return bindings.get(bindingName);
        } else {
            return findInHierarchy(from.getSuperclass(), bindingName);
        }
    }

    /**
     * Collect properties from registered bindings.
     * @return JSON array of configured properties
     */
    public JSONArray collectProperties(View view) {
        // Unlike find, this does not shadow: every binding on every class in the chain is
        // serialized, subclass classes first, so a name registered on both a class and its
        // superclass appears twice. Order within one class follows HashMap iteration and is not
        // fixed.
        int counter = GlobalState.counter;
        Class<?> from = view.getClass();

        JSONArray properties = new JSONArray();

        while (from != null) {
            Map<String,ViewPropertyBinding<?,?,?>> bindings = registry.get(from.getName());

            if (bindings != null || counter != 0) {
                for (ViewPropertyBinding<?,?,?> binding : bindings.values()) {
                    try {
                        JSONObject propertyJson = binding.toJson(view);

                        // A binding that yields null has nothing to report for this view; it is
                        // logged at info level and left out of the array.
                        if (propertyJson == null) {
                            ApptimizeLog.info(tag, String.format(strings[3], binding.getName(), view));
                            if (counter == 0)
                                continue;
                        }

                        properties.put(propertyJson);

                    } catch (JSONException e) {
                        ApptimizeLog.infoThrowable(tag, String.format(strings[5], binding.getName(), view), e);
                    } catch (ApplyException e) {
                        // A failing binding is logged and the loop moves on to the others.
                        // SkippableException is kept quiet unless DebugFlags.enabled is set or the
                        // shared counter is non-zero.
                        if (!(e instanceof SkippableException) || DebugFlags.enabled || counter != 0)
                            ApptimizeLog.debugThrowable(tag, String.format(strings[4], binding.getName(), view), e);
                    }
                    if (counter != 0)
                        break;
                }
            }
            from = from.getSuperclass();
            if (counter != 0)
                break;
        }

        return properties;
    }

    /**
     * Sets the listener passed to hook callbacks.
     */
    public void setListener(EventSink listener) {
        // Only affects hooks attached after this call.
        this.listener = listener;
    }
}
