package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting conditions, evaluated against the setup's evaluation context. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    private AppInstance app;
    private EvalContext ctx;

    @Before
    public void setUp() {
        app = Setups.start();
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("plan", "Gold");
        attrs.put("age", 30);
        attrs.put("flag", false);
        attrs.put("version", "1.2.3");
        attrs.put("tags", Arrays.asList("a", "b"));
        // "none" is present with a null value, so the keyed operators can tell a missing key from
        // a missing value.
        attrs.put("none", null);
        ctx = app.getEvalContext().withDeviceValues(attrs);
    }

    /**
     * A condition with a real operator. Condition.fromJson cannot make one: every JSON key it reads is a
     * blank table entry, so the operator it reads is always UNKNOWN.
     */
    static Condition cond(Operator op, BaseFilter2 source, Object expected) throws Exception {
        // setAccessible lets the test reach this constructor whatever its access.
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, BaseFilter2.class, Operator.class,
                Object.class, ParseContext.class);
        c.setAccessible(true);
        // The value type is derived from the operator, so callers pass only the operator, source
        // and expected value.
        return c.newInstance(Condition.typeOf(op), source, op, expected, Apptimize.runtime.getSdkContext());
    }

    static Condition unknown() throws Exception {
        // The JSON names a real operator and attribute, yet the result is UNKNOWN; the tests use
        // it as the stock undetermined condition.
        return Condition.fromJson(new JSONObject("{\"operator\":\"EQUALS\",\"attribute\":\"plan\",\"value\":\"Gold\"}"),
                Apptimize.runtime.getSdkContext());
    }

    private Boolean eval(Operator op, BaseFilter2 source, Object expected) throws Exception {
        return cond(op, source, expected).matches(ctx);
    }

    private static LiteralValueSource lit(String key) {
        return new LiteralValueSource(key);
    }

    @Test
    public void parsedConditionIsUnknownAndUndetermined() throws Exception {
        Condition parsed = unknown();
        assertNull(parsed.matches(ctx));
        // The determinacy operators are themselves always determined: they answer TRUE or FALSE
        // about a null result instead of passing null up.
        assertEquals(Boolean.TRUE, eval(Operator.IS_UNDETERMINED, null, Collections.singletonList(parsed)));
        assertEquals(Boolean.FALSE, eval(Operator.IS_DETERMINED, null, Collections.singletonList(parsed)));
        // Written back, the operator goes under the blank key; JSON with that key sets all three value
        // sources at once, so it does not parse again.
        JSONObject written = parsed.toJson();
        assertEquals("UNKNOWN", written.getString(""));
        try {
            Condition.fromJson(written, app.getSdkContext());
            fail("a condition written by toJson parsed again");
        } catch (JSONException expected) {
            // more than one value source
        }
    }

    @Test
    public void scalarOperators() throws Exception {
        // Strings compare without case: "gold" equals "Gold". A pattern must match the whole
        // value: "ol" occurs in "Gold", yet NOT_MATCHES holds.
        assertEquals(Boolean.TRUE, eval(Operator.EQUALS, lit("plan"), "gold"));
        assertEquals(Boolean.FALSE, eval(Operator.NOT_EQUALS, lit("plan"), "GOLD"));
        assertEquals(Boolean.TRUE, eval(Operator.MATCHES, lit("plan"), "go.*"));
        assertEquals(Boolean.TRUE, eval(Operator.NOT_MATCHES, lit("plan"), "ol"));
        // An invalid pattern makes the result undetermined instead of throwing.
        assertNull(eval(Operator.MATCHES, lit("plan"), "["));
        NumberValueSource age = new NumberValueSource("age");
        // Numbers compare with a tolerance: 30.000000001 equals 30. For the same reason
        // GREATER_THAN 30 is FALSE for exactly 30.
        assertEquals(Boolean.TRUE, eval(Operator.EQUALS, age, 30.000000001));
        assertEquals(Boolean.FALSE, eval(Operator.GREATER_THAN, age, 30));
        assertEquals(Boolean.TRUE, eval(Operator.GREATER_THAN_OR_EQUAL, age, 30));
        assertEquals(Boolean.TRUE, eval(Operator.LESS_THAN, age, 31));
        assertEquals(Boolean.FALSE, eval(Operator.LESS_THAN_OR_EQUAL, age, 29));
        // undetermined: no value, no source, value and expected of different kinds (a numeric string is a number)
        assertNull(eval(Operator.EQUALS, new NumberValueSource("plan"), 1));
        assertNull(eval(Operator.EQUALS, lit("missing"), "x"));
        assertNull(eval(Operator.EQUALS, null, "x"));
        // exported with its value, a condition without a source is still written (its value is null)
        assertEquals(1, Condition.toJsonArrayFor(Collections.singletonList(cond(Operator.EQUALS, null, "x")), ctx).length());
        assertEquals(Boolean.TRUE, eval(Operator.EQUALS, lit("age"), "30"));
        assertNull(eval(Operator.EQUALS, lit("age"), "thirty"));
        assertNull(eval(Operator.EQUALS, lit("plan"), 5));
        // booleans: IS_TRUE takes the value; the words for true/false are blank entries, so EQUALS reads
        // the expected "" as true and any other word as undetermined
        assertEquals(Boolean.FALSE, eval(Operator.IS_TRUE, new BooleanValueSource("flag"), null));
        assertEquals(Boolean.FALSE, eval(Operator.EQUALS, new BooleanValueSource("flag"), ""));
        assertNull(eval(Operator.EQUALS, new BooleanValueSource("flag"), "false"));
        // a dotted value is compared as a version; the blank version pattern makes that undetermined
        assertNull(eval(Operator.EQUALS, lit("version"), "1.2.3"));
    }

    @Test
    public void listSetAndCompoundOperators() throws Exception {
        // IN compares without case, but a null entry in the list makes it undetermined even when
        // another entry would not match.
        assertEquals(Boolean.TRUE, eval(Operator.IN, lit("plan"), Arrays.asList("silver", "GOLD")));
        assertEquals(Boolean.FALSE, eval(Operator.NOT_IN, lit("plan"), Arrays.asList("silver", "GOLD")));
        assertNull(eval(Operator.IN, lit("plan"), Arrays.asList("silver", null)));
        // INTERSECTS holds when the two collections share at least one element.
        assertEquals(Boolean.TRUE, eval(Operator.INTERSECTS, lit("tags"), new HashSet<String>(Arrays.asList("b", "c"))));
        assertEquals(Boolean.FALSE, eval(Operator.INTERSECTS, lit("tags"), Collections.singleton("c")));

        Condition t = cond(Operator.EQUALS, lit("plan"), "gold");
        Condition f = cond(Operator.NOT_EQUALS, lit("plan"), "gold");
        Condition u = unknown();
        // Three-valued logic. AND with TRUE and undetermined is undetermined; one FALSE decides
        // AND. OR with one TRUE is TRUE; FALSE with undetermined stays undetermined. A null entry
        // counts as undetermined.
        assertNull(eval(Operator.AND, null, Arrays.asList(t, u)));
        assertEquals(Boolean.FALSE, eval(Operator.AND, null, Arrays.asList(u, f)));
        assertEquals(Boolean.TRUE, eval(Operator.OR, null, Arrays.asList(u, t)));
        assertNull(eval(Operator.OR, null, Arrays.asList(f, u)));
        assertNull(eval(Operator.OR, null, Arrays.asList(f, null)));
        assertEquals(Boolean.FALSE, eval(Operator.NOT, null, Collections.singletonList(t)));
        assertNull(eval(Operator.NOT, null, Collections.singletonList(u)));
        // NOT takes exactly one condition: two make it undetermined, as does an empty AND.
        assertNull(eval(Operator.NOT, null, Arrays.asList(t, t)));
        assertNull(eval(Operator.AND, null, Collections.emptyList()));
    }

    @Test
    public void keyedOperatorsTellKeyFromValue() throws Exception {
        // The expected value names the key. A key with the value false ("flag") or null ("none")
        // is still present.
        assertEquals(Boolean.TRUE, eval(Operator.KEY_PRESENT, null, "plan"));
        assertEquals(Boolean.TRUE, eval(Operator.KEY_PRESENT, null, "flag"));
        assertEquals(Boolean.FALSE, eval(Operator.KEY_MISSING, null, "plan"));
        assertEquals(Boolean.TRUE, eval(Operator.KEY_MISSING, null, "nope"));
        assertEquals(Boolean.TRUE, eval(Operator.VALUE_PRESENT, null, "plan"));
        assertEquals(Boolean.TRUE, eval(Operator.KEY_PRESENT, null, "none"));
        assertEquals(Boolean.TRUE, eval(Operator.VALUE_MISSING, null, "none"));
        // The OPERATOR_ operators test whether the named string is a known operator name.
        assertEquals(Boolean.TRUE, eval(Operator.OPERATOR_KNOWN, null, "IN"));
        assertEquals(Boolean.TRUE, eval(Operator.OPERATOR_UNKNOWN, null, "XX"));
        // no key named: only the "missing"/"unknown" operators hold
        assertEquals(Boolean.FALSE, eval(Operator.KEY_PRESENT, null, null));
        assertEquals(Boolean.TRUE, eval(Operator.VALUE_MISSING, null, null));
    }

    @Test
    public void urlAttributes() throws Exception {
        Condition url = cond(Operator.EQUALS, new ContextValueFilter("score"), "high");
        // no values fetched for URLs: undetermined
        assertNull(url.matches(ctx));
        // no URL pattern for the reference key: the collector stops at the node and collects nothing; a
        // compound condition passes a sub-condition that did not parse (a null entry) by
        Condition compound = cond(Operator.AND, null, Arrays.asList(null, url));
        // The compound goes in the same list position that EvaluationTest's variant helper uses
        // for any-conditions.
        ExperimentTree tree = new ExperimentTree(1, null, null, null, null, Collections.<Message2>singletonList(
                new ExperimentData(5, 1, "t", "t", null, null, Collections.singletonList(compound), null)));
        ValueCollector collector = new ValueCollector(ctx);
        tree.accept(new EvaluatorVisitor(collector));
        assertTrue(collector.getCollected().isEmpty());
    }
}
