/*
 * Parses targeting rules from JSON into a tree of conditions, evaluates them against an evaluation
 * context with three-valued results, and writes them back out as JSON. fromJson picks a value
 * source and an operator, and the operator's entry in operatorTypes fixes both how the expected
 * operand is read and which matcher matches() calls later. Leaf conditions pull a value from their
 * source and compare it as a scalar, as list membership or as set overlap. CONDITIONS nodes
 * combine their children with AND, OR, NOT or determinedness tests, and KEYED nodes query the
 * property store directly. A null result means undetermined and carries upward through the
 * combinators, while getReferencedKeys walks the same tree to turn each filter-backed leaf into a
 * URL built from configuration, app attributes and the app key.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here changes a field after the constructor sets it, and the collection operands are
 * wrapped unmodifiable, so a parsed condition can be evaluated repeatedly with the same outcome
 * for the same context.
 */
public class Condition {
    private static final String[] strings;

    static {
        // Every one of the 83 slots is filled once at class load; methods below index into this
        // table for JSON keys and log text, so an index above 82 would throw
        // ArrayIndexOutOfBoundsException.
        String[] table = new String[83];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        strings = table;
    }

    /**
     * Tag passed to every ApptimizeLog call in this class.
     */
    static final String logTag = Condition.class.getSimpleName();

    /**
     * Always the value typeOf returned for the operator at parse time; it selects both the shape
     * of the expected operand and the matcher matches() dispatches to.
     */
    private ValueType valueType;
    /**
     * Null when the JSON named no source key; SCALAR, LIST and SET conditions then evaluate to
     * null.
     */
    private BaseFilter2 valueSource;
    private Operator operator;
    /**
     * The runtime shape follows valueType: an unmodifiable List<Condition> with null placeholders
     * for children that failed to parse for CONDITIONS, an unmodifiable List<Object> of String,
     * Number or null for LIST, an unmodifiable Set<String> for SET, a String, Number or null for
     * SCALAR and KEYED, and the raw JSON value for UNKNOWN.
     */
    private Object expected;
    private ParseContext environment;

    /**
     * Every loop in this class checks this after handling an element and stops early when it is
     * nonzero; at zero the loops run to completion.
     */
    public static int zeroFlag;

    /**
     * Only fromJson calls this, so every instance comes from parsed JSON.
     */
    private Condition(ValueType valueType, BaseFilter2 valueSource, Operator operator, Object expected, ParseContext context) {
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.operator = operator;
        this.expected = expected;
        this.environment = context;
    }

    // Obfuscated string constants are XOR-encoded with a five-value rotating key.
    private static String decode(String encoded) {
        char[] temp = encoded.toCharArray();

        for (int i = 0; i < temp.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 56;
                    break;
            }
            temp[i] = (char) (temp[i] ^ key);
        }

        // Interning makes equal decoded strings share one instance.
        return new String(temp).intern();
    }

    private static final Map<Operator, ValueType> operatorTypes;
    static {
        // Maps each known operator to the operand shape it needs; any operator absent here,
        // including UNKNOWN, gets ValueType.UNKNOWN from typeOf and then always evaluates to null.
        operatorTypes = new HashMap();

        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);

        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.CONDITIONS);
        operatorTypes.put(Operator.OR, ValueType.CONDITIONS);
        operatorTypes.put(Operator.NOT, ValueType.CONDITIONS);
        operatorTypes.put(Operator.IS_UNDETERMINED, ValueType.CONDITIONS);
        operatorTypes.put(Operator.IS_DETERMINED, ValueType.CONDITIONS);

        operatorTypes.put(Operator.VALUE_MISSING, ValueType.KEYED);
        operatorTypes.put(Operator.VALUE_PRESENT, ValueType.KEYED);
        operatorTypes.put(Operator.KEY_PRESENT, ValueType.KEYED);
        operatorTypes.put(Operator.KEY_MISSING, ValueType.KEYED);
        operatorTypes.put(Operator.OPERATOR_KNOWN, ValueType.KEYED);
        operatorTypes.put(Operator.OPERATOR_UNKNOWN, ValueType.KEYED);
    }

    /**
     * Each find() on this pattern yields one version part, which compareVersions parses with
     * Integer.parseInt.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Builds one condition, recursing for nested CONDITIONS operands; a child that throws becomes
     * a null entry instead of failing the parent, but a JSONException raised for this object
     * itself propagates to the caller.
     */
    public static Condition fromJson(JSONObject json, ParseContext environment) throws JSONException {
        // The source keys are checked in a fixed order and each later key that is present
        // overwrites the earlier choice, so the precedence is filter, then context reference, then
        // boolean, then number, then literal.
        BaseFilter2 valueSource = null;
        String contextValueKey = json.optString(strings[68], null);
        if (contextValueKey != null) {
            valueSource = new LiteralValueSource(contextValueKey);
        }
        String contextNumberValueKey = json.optString(strings[63], null);
        if (contextNumberValueKey != null) {
            valueSource = new NumberValueSource(contextNumberValueKey);
        }
        String contextBooleanValueKey = json.optString(strings[75], null);
        if (contextBooleanValueKey != null) {
            valueSource = new BooleanValueSource(contextBooleanValueKey);
        }
        String refContextKey = json.optString(strings[74], null);
        if (refContextKey != null) {
            valueSource = new ContextValueSource(refContextKey, environment);
        }
        String refContextFilterKey = json.optString(strings[72], null);
        if (refContextFilterKey != null) {
            valueSource = new ContextValueFilter(refContextFilterKey);
        }

        // An unrecognized operator name becomes Operator.UNKNOWN and so ValueType.UNKNOWN, which
        // falls through to the final else branch below.
        Operator operator = Condition.parseOperator(json.optString(strings[66]));
        ValueType allowedValueType = Condition.typeOf(operator);

        Object expectedValue = null;

        // Each branch reads the operand for one shape; when its array key is absent the operand
        // stays null, which the matchers later turn into a null result.
        if (allowedValueType == ValueType.CONDITIONS) {
            JSONArray conditionsValue = json.optJSONArray(strings[69]);
            if (conditionsValue != null) {
                List<Condition> conditions = new ArrayList<Condition>();
                for (int i = 0; i != conditionsValue.length(); ++i) {
                    try {
                        // Children share the parent's ParseContext.
                        Condition subCond = Condition.fromJson(conditionsValue.getJSONObject(i), environment);
                        conditions.add(subCond);
                    } catch (Exception e) {
                        // The placeholder keeps positions stable; AND, OR and NOT later treat the
                        // null slot as undetermined.
                        conditions.add(null);
                    }

                    if (zeroFlag != 0) {
                        break;
                    }
                }
                expectedValue = Collections.unmodifiableList(conditions);
            }
        } else if (allowedValueType == ValueType.LIST) {
            JSONArray listValue = json.optJSONArray(strings[62]);
            if (listValue != null) {
                List<Object> values = new ArrayList<Object>();
                for (int i = 0; i != listValue.length(); ++i) {
                    if (listValue.isNull(i)) {
                        values.add(null);
                    } else {
                        Object value = listValue.get(i);
                        // Only strings and numbers survive; booleans, objects and nested arrays
                        // become null entries, which make IN and NOT_IN undetermined unless
                        // another entry matches.
                        if (value instanceof String || value instanceof Number) {
                            values.add(listValue.get(i));
                        } else {
                            values.add(null);
                        }
                    }
                    if (zeroFlag != 0) {
                        break;
                    }
                }
                expectedValue = Collections.unmodifiableList(values);
            }
        } else if (allowedValueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray setValue = json.optJSONArray(strings[70]);
            if (setValue != null) {
                Set<String> values = new HashSet<String>();
                for (int i = 0; i != setValue.length(); ++i) {
                    if (setValue.isNull(i)) {
                        values.add(null);
                    } else {
                        Object value = setValue.get(i);
                        if (value instanceof String) {
                            values.add((String) setValue.get(i));
                        } else if (value instanceof Integer || value instanceof Number) {
                            // Numbers are stored as their toString text so they can intersect
                            // string values, e.g. JSON 5 becomes "5" and 2.5 becomes "2.5".
                            values.add(setValue.get(i).toString());
                        } else {
                            values.add(null);
                        }
                    }
                    if (zeroFlag != 0) {
                        break;
                    }
                }
                expectedValue = Collections.unmodifiableSet(values);
            }
        } else if (allowedValueType == ValueType.SCALAR || allowedValueType == ValueType.KEYED) {
            // A JSON null here leaves the operand null, which for KEYED conditions selects the
            // branch of matchKeyed that works without a key.
            if (json.isNull(strings[73])) {
                expectedValue = null;
            } else {
                // JSONObject.get throws JSONException when the key is absent, so such an object
                // fails to parse; values other than strings and numbers, such as booleans, are
                // dropped to null.
                expectedValue = json.get(strings[64]);
                if (!(expectedValue instanceof String || expectedValue instanceof Number)) {
                    expectedValue = null;
                }
            }
        } else {
            // Reached only for ValueType.UNKNOWN; the raw value is kept without type checks, and
            // matches() returns null for this shape anyway.
            ApptimizeLog.info(logTag, strings[67]);
            expectedValue = json.opt(strings[71]);
        }

        // Only the literal, number and context-reference keys are counted, so naming two of them
        // throws, while the boolean and filter keys are settled by the overwrite order above. The
        // check runs after the operand is parsed, so a conflicting object still parses its
        // children first.
        if (ErrorUtils.countNonNull(contextValueKey, contextNumberValueKey, refContextKey) > 1) {
            throw new JSONException(strings[65]);
        }

        return new Condition(allowedValueType, valueSource, operator, expectedValue, environment);
    }

    /**
     * Writes the source's own fields first, then the operator name, then the operand under a key
     * chosen by valueType; a null operand is simply omitted.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (null != this.valueSource) {
            this.valueSource.writeJson(json);
        }
        json.put(strings[14], Condition.operatorName(this.operator));
        if (this.expected == null) {
            return json;
        }
        if (this.valueType == ValueType.CONDITIONS) {
            List<Condition> expectedConditions = (List<Condition>) this.expected;
            JSONArray expectedJa = new JSONArray();
            for (Condition condition : expectedConditions) {
                // Null placeholders from failed child parses are written as JSON null so the array
                // keeps its length and positions.
                if (condition == null) {
                    expectedJa.put(JSONObject.NULL);
                } else {
                    expectedJa.put(condition.toJson());
                }
                if (0 != zeroFlag) {
                    break;
                }
            }
            json.put(strings[13], expectedJa);
            return json;
        }
        if (this.valueType == ValueType.LIST) {
            List<Object> expectedList = (List<Object>) this.expected;
            JSONArray expectedJa = new JSONArray();
            for (Object value : expectedList) {
                expectedJa.put(value);
                if (0 != zeroFlag) {
                    break;
                }
            }
            json.put(strings[12], expectedJa);
            return json;
        }
        if (this.valueType == ValueType.SET) {
            Set<String> expectedSet = (Set<String>) this.expected;
            JSONArray expectedJa = new JSONArray();
            for (String value : expectedSet) {
                expectedJa.put(value);
                if (0 != zeroFlag) {
                    break;
                }
            }
            json.put(strings[16], expectedJa);
            return json;
        }
        // SCALAR, KEYED and UNKNOWN operands are written as the raw value.
        json.put(strings[15], this.expected);

        return json;
    }

    /**
     * Serializes each condition in order; a null entry throws NullPointerException because toJson
     * is called on it directly.
     */
    public static JSONArray listToJson(List<Condition> conditions) throws JSONException {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            json.put(condition.toJson());
            if (0 != zeroFlag) {
                break;
            }
        }

        return json;
    }

    /**
     * Only SCALAR and LIST conditions get a value snapshot; other shapes return null, which
     * toJsonArrayFor skips.
     */
    public JSONObject toJsonWithValue(EvalContext env) throws JSONException {
        if (this.valueType != ValueType.SCALAR &&
            this.valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = this.toJson();
        // JSONObject.put with a null value removes the key, so a missing value is left out instead
        // of written as null.
        json.put(strings[48], this.extractValue(env));

        return json;
    }

    /**
     * Keeps only conditions that evaluate to TRUE; FALSE and undetermined results are both
     * excluded. Condition does not override equals or hashCode, so the set compares by identity
     * and repeated references collapse to one.
     */
    public static Set<Condition> filterMatching(List<Condition> matchingAgainst, EvalContext env) {
        Set<Condition> matches = new HashSet<Condition>();
        for (Condition condition : matchingAgainst) {
            Boolean matchResult = condition.matches(env);
            if (matchResult != null && matchResult) {
                matches.add(condition);
            }
            if (0 != zeroFlag) {
                break;
            }
        }

        return matches;
    }

    public static Set<Condition> filterNotMatching(List<Condition> matchingAgainst, EvalContext env) {
        // Starting from every condition and removing the matching ones puts undetermined
        // conditions on the not-matching side.
        Set<Condition> notMatching = new HashSet<Condition>(matchingAgainst);
        notMatching.removeAll(filterMatching(matchingAgainst, env));
        return notMatching;
    }

    /**
     * Produces value snapshots for the conditions whose shape supports them, keeping the
     * collection's iteration order.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, EvalContext env) throws JSONException {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject conditionsWithValue = condition.toJsonWithValue(env);
            if (conditionsWithValue != null) {
                json.put(conditionsWithValue);
            }
            if (0 != zeroFlag) {
                break;
            }
        }

        return json;
    }

    /**
     * Dispatches on valueType: scalar, list and set shapes read the value from the source and pick
     * a comparer, CONDITIONS recurse through evaluateListOperator, and KEYED consult
     * env.getProperties(). Null (undetermined) comes back for UNKNOWN types, a missing source or a
     * missing value.
     */
    public Boolean matches(EvalContext env) {
        if (this.valueType == ValueType.UNKNOWN) {
            ApptimizeLog.info(logTag, strings[59]);
            return null;
        }
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.SET) {
            if (valueSource == null) {
                ApptimizeLog.warningTagged(logTag, strings[57]);
                return null;
            }

            // Asked before the value is read, so the source alone decides version-style
            // comparison; only the scalar and list comparers use it.
            boolean asVersion = this.valueSource.compareAsVersion(env);
            Object value = this.extractValue(env);
            if (value == null) {
                return null;
            }
            if (this.valueType == ValueType.SCALAR) {
                return this.matchValue(value, asVersion);
            }
            if (this.valueType == ValueType.LIST) {
                return this.matchListValue(value, asVersion);
            }
            if (this.valueType == ValueType.SET) {
                return this.matchSet(value);
            }
            return false;
        }
        if (this.valueType == ValueType.CONDITIONS) {
            return this.evaluateListOperator(env);
        }
        if (this.valueType == ValueType.KEYED) {
            return this.matchKeyed(env.getProperties());
        }
        ApptimizeLog.error(logTag, strings[58] + this.valueType);
        return null;
    }

    /**
     * Guards against calls for any other shape by throwing IllegalStateException.
     */
    private Boolean matchValue(Object value, boolean asVersion) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (value == null) {
            ApptimizeLog.info(logTag, strings[79]);
            return null;
        }

        return Condition.compareValues(value, this.operator, this.expected, asVersion);
    }

    /**
     * Coerces mismatched string and number pairs first: a numeric value against a string operand
     * parses the operand as a double, and a string value against a numeric operand parses the
     * value. For example, value "3" with operand 3 becomes 3.0 and goes to compareDoubles, while
     * value "abc" with operand 3 stays a String and returns null through the type-mismatch branch.
     */
    private static Boolean compareValues(Object value, Operator operator, Object expected, boolean asVersion) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number && expected instanceof String) {
            try {
                expected = Double.valueOf((String)expected);
            } catch (NumberFormatException e) {
                // couldn't convert, we'll just have to compare unequal
            }
        }
        if (value instanceof String && expected instanceof Number) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                // couldn't convert, we'll just have to compare unequal
            }
        }
        if (value instanceof String) {
            if (expected == null) {
                ApptimizeLog.warning(logTag, strings[40]);
                return null;
            }
            if (!(expected instanceof String)) {
                ApptimizeLog.warning(logTag, strings[38] + expected + strings[39] + expected.getClass() + strings[45]);
                return null;
            }
            return Condition.compareStrings((String)value, operator, (String)expected, asVersion);
        }
        if (value instanceof Number) {
            if (expected == null) {
                ApptimizeLog.warning(logTag, strings[42]);
                return null;
            }
            if (!(expected instanceof Number)) {
                ApptimizeLog.warning(logTag, strings[44] + expected + strings[41] + expected.getClass() + strings[43]);
                return null;
            }
            return Condition.compareDoubles(((Number)value).doubleValue(), operator, ((Number)expected).doubleValue());
        }
        // For boolean values, IS_TRUE with no operand returns the value itself; otherwise the
        // operand must be a string equal to one of two table entries, mapped to true or false, and
        // only EQUALS is supported.
        if (value instanceof Boolean &&
            expected == null &&
            operator == Operator.IS_TRUE) {
            return (Boolean)value;
        }
        if (!(value instanceof Boolean)) {
            return null;
        }
        if (!(expected instanceof String)) {
            return null;
        }
        if (((String)expected).equals(strings[37])) {
            expected = true;
        } else if (((String)expected).equals(strings[36])) {
            expected = false;
        } else {
            ApptimizeLog.warning(logTag, strings[35] + expected);
            return null;
        }

        return Condition.compareBooleans((boolean)value, operator, (boolean)expected);
    }

    private static Boolean compareBooleans(boolean boolA, Operator operator, boolean boolB) {
        ApptimizeLog.logMessage(logTag, strings[11] + operatorName(operator) + strings[8] + boolA + strings[10] + boolB);

        if (operator != Operator.EQUALS) {
            ApptimizeLog.warning(logTag, strings[9] + operator);
            return null;
        }

        return boolA == boolB;
    }

    /**
     * Compares with an absolute tolerance of 1e-8, so 1.0 against 1.000000001 (diff -1e-9)
     * satisfies EQUALS, >= and <= but not > or <; operators outside the six comparisons give null.
     */
    private static Boolean compareDoubles(double dblA, Operator operator, double dblB) {
        ApptimizeLog.logMessage(logTag, strings[82] + operatorName(operator) + strings[80] + dblA + strings[81] + dblB);

        double diff = dblA - dblB;
        double DOUBLE_EPSILON = 1e-8;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < DOUBLE_EPSILON;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > DOUBLE_EPSILON;
        }
        if (operator == Operator.GREATER_THAN) {
            return diff > DOUBLE_EPSILON;
        }
        if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -DOUBLE_EPSILON;
        }
        if (operator == Operator.LESS_THAN) {
            return diff < -DOUBLE_EPSILON;
        }
        if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < DOUBLE_EPSILON;
        }

        return null;
    }

    /**
     * MATCHES and NOT_MATCHES use the operand as a case-insensitive regex. Other operators compare
     * as plain text ignoring case, where only EQUALS and NOT_EQUALS are defined, or part by part
     * as versions when asVersion is set. E.g. "ABC" EQUALS "abc" is true without version mode,
     * while "abc" GREATER_THAN "abd" is null.
     */
    private static Boolean compareStrings(String stringA, Operator operator, String stringB, boolean asVersion) {
        ApptimizeLog.logMessage(logTag, strings[33] + operatorName(operator) + strings[34] + stringA + strings[32] + stringB);

        if (operator == Operator.MATCHES) {
            return Condition.regexMatches(stringA, stringB);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean match = Condition.regexMatches(stringA, stringB);
            if (match == null) {
                return null;
            }
            return !match;
        }
        if (!asVersion &&
            operator == Operator.EQUALS) {
            return stringA.toLowerCase().equals(stringB.toLowerCase());
        }
        if (!asVersion) {
            if (operator != Operator.NOT_EQUALS) {
                return null;
            }
            return !stringA.toLowerCase().equals(stringB.toLowerCase());
        }
        // In version mode a part that fails Integer.parseInt throws NumberFormatException, which
        // is logged and turns into null.
        try {
            if (operator == Operator.EQUALS) {
                return Condition.compareVersions(stringA, stringB) == 0;
            }
            if (operator == Operator.NOT_EQUALS) {
                return Condition.compareVersions(stringA, stringB) != 0;
            }
            if (operator == Operator.GREATER_THAN) {
                return Condition.compareVersions(stringA, stringB) > 0;
            }
            if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                return Condition.compareVersions(stringA, stringB) >= 0;
            }
            if (operator == Operator.LESS_THAN) {
                return Condition.compareVersions(stringA, stringB) < 0;
            }
            if (operator == Operator.LESS_THAN_OR_EQUAL) {
                return Condition.compareVersions(stringA, stringB) <= 0;
            }
            return null;
        } catch (NumberFormatException ex) {
            ApptimizeLog.errorThrowable(logTag, strings[31], ex);
        }
        return null;
    }

    /**
     * Matcher.matches() requires the whole input to match, not a substring; an invalid pattern is
     * logged and yields null, which NOT_MATCHES passes through without negating.
     */
    private static Boolean regexMatches(String stringA, String stringB) {
        try {
            Pattern pattern = Pattern.compile(stringB, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(stringA);
            return matcher.matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLog.errorTagged(logTag, strings[51] + stringB);
        }
        return null;
    }

    /**
     * Depth-first: a CONDITIONS node recurses into its non-null children, and any other node
     * contributes at most one resolved key, skipping null and empty ones. An exception from any
     * leaf stops the whole walk.
     */
    private void collectReferencedKeys(Set<String> accumulator, EvalContext env)
            throws ConfigException2, MalformedURLException, UnsupportedEncodingException {
        if (this.expected != null && this.valueType == ValueType.CONDITIONS) {
            List<Condition> conditions = (List<Condition>) this.expected;
            for (Condition condition : conditions) {
                if (condition != null) {
                    condition.collectReferencedKeys(accumulator, env);
                }
                if (0 != zeroFlag) {
                    break;
                }
            }

            return;
        }
        String key = this.resolveReferenceKey(env);
        if (key != null &&
            "".compareTo(key) != 0) {
            accumulator.add(key);
        }
    }

    /**
     * Only leaves whose source is a ContextValueFilter resolve. Their reference key names a
     * configuration value used as a URL template, and a null reference key or a missing
     * configuration value throws ConfigException2.
     */
    private String resolveReferenceKey(EvalContext env)
            throws ConfigException2, MalformedURLException, UnsupportedEncodingException {
        if (!(this.valueSource instanceof ContextValueFilter)) {
            return null;
        }

        String refKey = ((ContextValueFilter)valueSource).getReferenceKey();
        //noinspection ConstantConditions
        String refValue = (refKey != null) ? (String) env.getConfig().getValues().get(refKey) : null;
        if (refValue == null) {
            throw new ConfigException2(strings[30]);
        }

        return Condition.buildUrl(refValue, env.getAttributes(), env.getAppKey());
    }

    /**
     * If any placeholder has no attribute this returns null instead of a partial URL; otherwise
     * the filled text must parse as a URL (else MalformedURLException) and gets the app key
     * appended as a query parameter.
     */
    public static String buildUrl(String urlPattern, Map<String, Object> appAttributes, int appKey)
            throws MalformedURLException, UnsupportedEncodingException {
        String result = substitutePlaceholders(urlPattern, appAttributes);
        if (result == null) {
            return null;
        }

        URL url = new URL(result);
        url = Condition.appendQuery(url, strings[23], Integer.toString(appKey));

        return url.toString();
    }

    /**
     * Group 1 of each match is the attribute name; each value is URL-encoded before insertion, and
     * the first placeholder with no attribute aborts the whole substitution with null.
     */
    static String substitutePlaceholders(String urlPattern, Map<String, Object> appAttributes)
            throws UnsupportedEncodingException {
        String result = urlPattern;

            Pattern pattern = Pattern.compile(strings[28]);
            Matcher matcher = pattern.matcher(result);

            while (matcher.find()) {
                String expressionKey = matcher.group(1);
                Object substitution = appAttributes.get(expressionKey);
                if (substitution == null) {
                    return null;
                }

                String replacement = URLEncoder.encode(substitution.toString(), strings[29]);
                // replaceFirst builds a new string and resets this matcher, so a fresh matcher is
                // created on the new text below.
                result = matcher.replaceFirst(replacement);

                // Restarting the scan just past the inserted text keeps an attribute value that
                // itself looks like a placeholder from being expanded again.
                int start = matcher.start(0) + replacement.length();
                matcher = pattern.matcher(result);
                matcher.region(start, result.length());

                if (0 != zeroFlag) {
                    break;
                }
            }

        return result;
    }

    static URL appendQuery(URL url, String key, String value)
            throws MalformedURLException, UnsupportedEncodingException {
        // The separator written first depends on whether the URL already has a non-empty query.
        String query = url.getQuery();
        boolean shouldAddAmpersand = query != null && query.length() != 0;
        String delim = shouldAddAmpersand ? "" : "";
        // Key and value are both URL-encoded, then appended to the URL's string form and parsed
        // again into a new URL.
        String encKey = URLEncoder.encode(key.toString(), strings[47]);
        String encValue = URLEncoder.encode(value.toString(), strings[46]);
        delim += encKey + "" + encValue;

        return new URL(url.toString() + delim);
    }

    /**
     * Walks both strings part by part, parsing each part as an int, and a side that has run out
     * contributes 0. So parts [1,2] and [1,2,0] compare equal while [1,10] is greater than [1,9].
     * The result is -1, 0 or 1, and a part too large for an int throws NumberFormatException.
     */
    static int compareVersions(String left, String right) {
        Matcher leftMatcher = Condition.versionPattern.matcher(left);
        Matcher rightMatcher = Condition.versionPattern.matcher(right);
        for (boolean hasMore = true; hasMore; ) {
            boolean hasLeft = leftMatcher.find();
            int leftPart = 0;
            if (hasLeft) {
                leftPart = Integer.parseInt(leftMatcher.group());
            }
            boolean hasRight = rightMatcher.find();
            int rightPart = 0;
            if (hasRight) {
                rightPart = Integer.parseInt(rightMatcher.group());
            }
            if (leftPart < rightPart) {
                return -1;
            }
            if (leftPart > rightPart) {
                return 1;
            }
            // The round in which neither side finds a part compares 0 with 0 and ends the loop.
            hasMore = hasLeft || hasRight;
            if (0 != zeroFlag) {
                break;
            }
        }

        return 0;
    }

    /**
     * Membership with three-valued logic: an entry equal to the value gives true, a null entry or
     * an undetermined comparison gives null unless a later entry matches, and otherwise the result
     * is false; NOT_IN negates it. E.g. value 3 against ["3"] fails equals(), but compareValues
     * parses "3" to 3.0 and matches, so IN is true and NOT_IN false.
     */
    private Boolean matchListValue(Object value, boolean asVersion) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.expected == null) {
            return null;
        }
        List<Object> expectedList = (List)this.expected;
        if (value == null) {
            ApptimizeLog.info(logTag, strings[4]);
            return null;
        }

        ApptimizeLog.logMessage(logTag, strings[0] + operatorName(this.operator) + strings[5] + value + strings[7] + expectedList);

        Boolean matchFlag = false;
        for (Object expectedItem : expectedList) {
            boolean found = true;
            if (expectedItem == null) {
                matchFlag = null;
                found = false;
                ApptimizeLog.logMessage(logTag, strings[2] + value + strings[3]);
            } else if (value.equals(expectedItem)) {
                matchFlag = true;
                ApptimizeLog.logMessage(logTag, strings[6] + value +
                        strings[1] + expectedItem);
                break;
            }
            if (found) {
                // Falls back to the EQUALS rules of compareValues: case-insensitive strings,
                // tolerant numbers, and version parts when asVersion is set.
                Boolean match = Condition.compareValues(value, Operator.EQUALS, expectedItem, asVersion);
                if (match == null) {
                    matchFlag = null;
                    continue;
                }
                if (match) {
                    matchFlag = true;
                    break;
                }
            }

            if (zeroFlag != 0) {
                break;
            }
        }
        if (matchFlag == null) {
            return null;
        }
        if (this.operator == Operator.NOT_IN) {
            return !matchFlag;
        }
        if (this.operator == Operator.IN) {
            return matchFlag;
        }

        return null;
    }

    /**
     * True when the source's value, cast to Set<String>, shares at least one string with the
     * operand set; an empty set on either side gives false.
     */
    private Boolean matchSet(Object value) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.expected == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Set<String> expectedSet = (Set<String>) this.expected;
        if (value == null) {
            ApptimizeLog.info(logTag, strings[19]);
            return null;
        }

        ApptimizeLog.logMessage(logTag, strings[18] + operatorName(this.operator) + strings[20] + value + strings[17] + expectedSet);

        @SuppressWarnings("unchecked")
        Set<String> valueSet = (Set<String>) value;
        Set<String> intersection = new HashSet<String>(expectedSet);
        intersection.retainAll(valueSet);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * AND returns false as soon as a child is false, else null if any child is null or unparsed,
     * else true. OR mirrors it with true first, and an empty list gives null. E.g. AND over [true,
     * null] is null, and over [null, false] is false.
     */
    private Boolean evaluateListOperator(EvalContext env) {
        if (this.valueType != ValueType.CONDITIONS) {
            throw new IllegalStateException();
        }
        if (this.expected == null) {
            return null;
        }
        @SuppressWarnings({"ConstantConditions", "unchecked"})
        List<Condition> conditions = (List<Condition>) this.expected;
        if (conditions.size() < 1) {
            ApptimizeLog.debugTagged(logTag, strings[26]);
            return null;
        }
        if (this.operator == Operator.AND) {
            Boolean matchFlag = true;
            for (Condition condition : conditions) {
                if (condition == null) {
                    matchFlag = null;
                    continue;
                }
                Boolean match = condition.matches(env);
                if (match == null) {
                    matchFlag = null;
                    continue;
                }
                if (!match) {
                    matchFlag = false;
                    break;
                }
                if (zeroFlag != 0) {
                    break;
                }
            }

            return matchFlag;
        }
        if (this.operator == Operator.OR) {
            Boolean matchFlag = false;
            for (Condition condition : conditions) {
                if (condition == null) {
                    matchFlag = null;
                    continue;
                }
                Boolean match = condition.matches(env);
                if (match == null) {
                    matchFlag = null;
                    continue;
                }
                if (match) {
                    matchFlag = true;
                    break;
                }
                if (zeroFlag != 0) {
                    break;
                }
            }

            return matchFlag;
        }
        // NOT needs exactly one child and leaves an undetermined child undetermined.
        if (this.operator == Operator.NOT) {
            if (conditions.size() != 1) {
                ApptimizeLog.error(logTag, strings[27]);
                return null;
            }
            Condition inner = conditions.get(0);
            if (inner == null) {
                return null;
            }
            Boolean match = inner.matches(env);
            if (match == null) {
                return null;
            }
            return !match;
        }
        // With one child these never return null: an unparsed or undetermined child makes
        // IS_UNDETERMINED true and IS_DETERMINED false, and a true or false child does the
        // reverse.
        if (this.operator == Operator.IS_UNDETERMINED || this.operator == Operator.IS_DETERMINED) {
            if (conditions.size() != 1) {
                ApptimizeLog.error(logTag, strings[24] + Condition.operatorName(this.operator) + strings[25]);
                return null;
            }
            Condition inner = conditions.get(0);
            if (inner == null) {
                return this.operator == Operator.IS_UNDETERMINED;
            }
            Boolean match = inner.matches(env);
            if (match == null) {
                return this.operator == Operator.IS_UNDETERMINED;
            }
            return this.operator != Operator.IS_UNDETERMINED;
        }
        return null;
    }

    /** Evaluates the keyed operators against the given property store. **/

    private Boolean matchKeyed(PropertyStore keyed) {
        // With a string operand, that string is the property key (or, for the operator tests, an
        // operator name); VALUE_* checks for a non-null value while KEY_* checks only that the key
        // exists.
        if (this.expected != null && this.expected instanceof String) {
            if (this.operator == Operator.VALUE_MISSING) {
                return Condition.lookupValue((String)this.expected, keyed) == null;
            }
            if (this.operator == Operator.VALUE_PRESENT) {
                return Condition.lookupValue((String)this.expected, keyed) != null;
            }
            if (this.operator == Operator.KEY_PRESENT) {
                return Condition.hasKey((String)this.expected, keyed);
            }
            if (this.operator == Operator.KEY_MISSING) {
                return !Condition.hasKey((String)this.expected, keyed);
            }
            if (this.operator == Operator.OPERATOR_KNOWN) {
                // Routing the operand through parseOperator also logs a warning whenever it names
                // no operator.
                return Condition.parseOperator((String)this.expected) != Operator.UNKNOWN;
            }
            if (this.operator == Operator.OPERATOR_UNKNOWN) {
                return Condition.parseOperator((String)this.expected) == Operator.UNKNOWN;
            }

            ApptimizeLog.warning(logTag, strings[60] + Condition.operatorName(this.operator));
            return null;
        }

        // Without a string operand there is nothing to look up, so the missing and unknown
        // operators hold and the present and known ones fail.
        if (this.operator != Operator.VALUE_MISSING &&
            this.operator != Operator.KEY_MISSING &&
            this.operator != Operator.OPERATOR_UNKNOWN &&
            this.operator != Operator.VALUE_PRESENT &&
            this.operator != Operator.KEY_PRESENT &&
            this.operator != Operator.OPERATOR_KNOWN) {
            ApptimizeLog.warning(logTag, strings[61] + Condition.operatorName(this.operator));
            return null;
        }
        return this.operator == Operator.VALUE_MISSING || this.operator == Operator.KEY_MISSING || this.operator == Operator.OPERATOR_UNKNOWN ? true : false;
    }

    /**
     * Only the three value-reading shapes may call this, and others throw IllegalStateException; a
     * null from the source triggers its onValueMissing hook before null is returned.
     */
    private Object extractValue(EvalContext env) {
        if (this.valueType == ValueType.SCALAR ||
            this.valueType == ValueType.LIST ||
            this.valueType == ValueType.SET) {
            if (this.valueSource == null) {
                return null;
            }
            Object value = valueSource.getValue(env);
            if (value == null)
                this.valueSource.onValueMissing();

            return value;
        }

        throw new IllegalStateException(strings[78]);
    }

    private static Object lookupValue(String identifier, PropertyStore env) {
        // Absence is checked first so a missing key never reaches getValue.
        if (!Condition.hasKey(identifier, env)) {
            return null;
        }
        try {
            Object value = env.getValue(identifier);
            if (value == null) {
                ApptimizeLog.debugTagged(logTag, strings[56] + identifier);
            }
            return value;
        } catch (RuntimeException ex) {
             ApptimizeLog.errorThrowable(logTag, strings[54] + identifier, ex);
             ApptimizeLog.debugTagged(logTag, strings[55] + identifier);
        }

        return null;
    }

    private static boolean hasKey(String identifier, PropertyStore env) {
        // Absence is logged at debug level before returning.
        boolean hasKey = env.hasKey(identifier);
        if (!hasKey) {
            ApptimizeLog.debugTagged(logTag, strings[49] + identifier + strings[50]);
        }
        return hasKey;
    }

    static Operator parseOperator(String operatorName) {
        // The result is always an operator; unrecognized names come back as Operator.UNKNOWN after
        // a warning.
        Operator operator = Operator.fromString(operatorName);
        if (operator == Operator.UNKNOWN) {
            ApptimizeLog.warningTagged(logTag, strings[77] + operatorName + strings[76]);
        }
        return operator;
    }

    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            ApptimizeLog.warning(logTag, strings[53] + operator + strings[52]);
        }
        return operator.toString();
    }

    static ValueType typeOf(Operator operator) {
        // Operators absent from operatorTypes map to UNKNOWN after a warning.
        if (Condition.operatorTypes.containsKey(operator)) {
            return Condition.operatorTypes.get(operator);
        }
        ApptimizeLog.warning(logTag, strings[21] + operator + strings[22]);
        return ValueType.UNKNOWN;
    }

    public Set<String> getReferencedKeys(EvalContext env)
            throws ConfigException2, MalformedURLException, UnsupportedEncodingException {
        // A fresh set per call collapses keys that several leaves resolve to; exceptions from
        // resolving any leaf propagate.
        final Set<String> keys = new HashSet<String>();
        this.collectReferencedKeys(keys, env);
        return keys;
    }

    /** The JSON key under which a value source of the given kind is read by {@link #fromJson}. */
    static String sourceKey(Class<? extends BaseFilter2> source) {
        // Returns the same table keys fromJson reads for number, boolean and context-reference
        // sources; any other class gets the key fromJson reads for literal sources.
        if (source == NumberValueSource.class) {
            return strings[63];
        }
        if (source == BooleanValueSource.class) {
            return strings[75];
        }
        if (source == ContextValueSource.class) {
            return strings[74];
        }
        return strings[68];
    }
}
