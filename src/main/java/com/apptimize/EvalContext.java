package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * What targeting conditions are evaluated against. Immutable; the {@code with...} methods return a copy.
 * <ul>
 * <li>the user's state: targeted and impressed variant ids, current screen, core-state time, custom attributes;</li>
 * <li>the device values collected for the tree ({@link #withDeviceValues});</li>
 * <li>for URL-valued attributes: the app key appended to URLs, the URL patterns by reference key
 *     ({@link #getConfig()}) and the values fetched for those URLs ({@link #getUrlValues()}).</li>
 * </ul>
 * A condition's attribute is looked up among the custom attributes, then the device values
 * ({@link #getAttributes()}, also used to fill URL placeholders, and {@link #getProperties()}).
 */
public class EvalContext {

    /** Values of the configuration that conditions refer to (the URL patterns, by reference key). */
    public static class Config {
        private final Map<String, Object> values;

        Config(Map<String, Object> values) {
            this.values = values;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }

    private final Set<Long> targetedVariants;
    private final Set<Long> impressedVariants;
    private final String screenName;
    private final long coreStateTime;
    private final Map<String, Object> customAttributes;
    private final Map<String, Object> deviceValues;
    private final int appKey;
    private final Config config;
    private final Map<String, Object> urlValues;

    /** The device description and the configuration version are not kept: no condition reads them. */
    public EvalContext(Set<Long> targetedVariants, Set<Long> impressedVariants, String screenName, long coreStateTime, Map<String, Object> customAttributes, DeviceInfo deviceInfo, int version) {
        // Device values, app key, config and URL values start empty; withDeviceValues supplies the
        // device values.
        this(targetedVariants, impressedVariants, screenName, coreStateTime, customAttributes, null, 0, null, null);
    }

    private EvalContext(Set<Long> targetedVariants, Set<Long> impressedVariants, String screenName, long coreStateTime, Map<String, Object> customAttributes,
            Map<String, Object> deviceValues, int appKey, Map<String, Object> configValues, Map<String, Object> urlValues) {
        // Every set and map is copied and made unmodifiable, so later changes by the caller do not
        // reach the context. Null becomes empty.
        this.targetedVariants = copy(targetedVariants);
        this.impressedVariants = copy(impressedVariants);
        this.screenName = screenName;
        this.coreStateTime = coreStateTime;
        this.customAttributes = copy(customAttributes);
        this.deviceValues = copy(deviceValues);
        this.appKey = appKey;
        this.config = new Config(copy(configValues));
        this.urlValues = copy(urlValues);
    }

    private static Set<Long> copy(Set<Long> set) {
        return set == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(set));
    }

    private static Map<String, Object> copy(Map<String, Object> map) {
        return map == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<String, Object>(map));
    }

    /** The targeted variant ids, sorted, as a JSON array. */
    public static JSONArray encodeTargetedVariants(Set<Long> targetedVariants) {
        // Null gives an empty array. Example: {7, 2, 5} gives [2,5,7].
        List<Long> ids = new ArrayList<Long>(targetedVariants == null ? Collections.<Long>emptySet() : targetedVariants);
        // Sorted so the output does not depend on the set's iteration order.
        Collections.sort(ids);
        return new JSONArray(ids);
    }

    /** No condition reads the configuration version: the context stays as it is. */
    public EvalContext withVersion(int newVersion) {
        return this;
    }

    public EvalContext withDeviceValues(Map<String, Object> values) {
        // Everything else is carried over; the constructor copies each value again.
        return new EvalContext(targetedVariants, impressedVariants, screenName, coreStateTime, customAttributes,
                values, appKey, config.getValues(), urlValues);
    }

    /** No condition reads the evaluation time: the context stays as it is. */
    public EvalContext withTime(long newTime) {
        return this;
    }

    public Set<Long> getTargetedVariants() {
        return targetedVariants;
    }

    public Collection<Long> getImpressedVariants() {
        return impressedVariants;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getCoreStateTime() {
        return coreStateTime;
    }

    /** Custom attributes over device values. */
    public Map<String, Object> getAttributes() {
        // Device values go in first and custom ones over them, so a custom attribute wins on a
        // shared name.
        Map<String, Object> attributes = new HashMap<String, Object>(deviceValues);
        attributes.putAll(customAttributes);
        return attributes;
    }

    /** The value of the named attribute, or null. */
    public Object getAttribute(String name) {
        // Uses containsKey, not get: a custom attribute mapped to null still hides the device
        // value.
        if (customAttributes.containsKey(name)) {
            return customAttributes.get(name);
        }
        return deviceValues.get(name);
    }

    /** The attributes as a property store (keyed conditions). */
    public PropertyStore getProperties() {
        // The attributes are taken once, when the store is made.
        final Map<String, Object> attributes = getAttributes();
        return new PropertyStore() {
            @Override
            public Map<String, Object> getAll() {
                return attributes;
            }

            @Override
            public Object getValue(String key) {
                return attributes.get(key);
            }

            @Override
            public boolean getBoolean(String key) {
                Object value = attributes.get(key);
                // A non-Boolean value is judged by its text: "TRUE" gives true, and a missing key
                // gives "null", which is false.
                return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
            }

            @Override
            public boolean hasKey(String key) {
                return attributes.containsKey(key);
            }
        };
    }

    public int getAppKey() {
        return appKey;
    }

    public Config getConfig() {
        return config;
    }

    /** Values fetched for URL-valued attributes, by URL. */
    public Map<String, Object> getUrlValues() {
        return urlValues;
    }
}
