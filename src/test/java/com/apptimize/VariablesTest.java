package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dynamic variables read through the facade from the setup's runtime. */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {
    @After
    public void tearDown() {
        RuntimeFactsTest.clearStores();
    }

    /** No evaluation result yet: every reader keeps the app's default; a variable is registered once per name and type. */
    @Test
    public void variablesKeepTheirDefaultWithoutAResult() {
        // Nothing is stored, so the engine has no result to answer with.
        Setups.start();

        assertEquals(3, Apptimize.getIntegerVariable("count", 3));
        assertEquals("hello", Apptimize.getStringVariable("title", "hello"));
        ApptimizeVar<Integer> var = ApptimizeVar.createInteger("vars-size", 4);
        assertEquals(Integer.valueOf(4), var.value());

        // registered through the runtime's queue: the same name and type answer the first variable (and its default)
        ApptimizeVar<String> first = ApptimizeVar.createString("vars-label", "a");
        // The second default "b" is ignored: the first registration for this name and type wins.
        assertSame(first, ApptimizeVar.createString("vars-label", "b"));
        assertEquals("a", ApptimizeVar.createString("vars-label", "b").value());
        // The same name with another type is registered as a separate variable.
        assertNotSame(var, ApptimizeVar.createString("vars-size", "4"));
    }

    /**
     * With a result the readers answer the enrolled variant's value. The lookup key is built from the blank format
     * (ExperimentEvaluator.strings[0]): every name and type looks up the value keyed "", so "count" answers 9, not the 5
     * keyed "int:count" (that key is never reached). The kill switch brings the defaults back.
     */
    @Test
    public void variablesAnswerTheResultUntilTheKillSwitch() throws Exception {
        RuntimeFactsTest.startWith("apptimize-config", RuntimeFactsTest.TREE);

        assertEquals(9, Apptimize.getIntegerVariable("count", 3));
        // The string reader hits the same blank-keyed 9 and answers it as "9".
        assertEquals("9", Apptimize.getStringVariable("title", "hello"));
        assertEquals(Integer.valueOf(9), ApptimizeVar.createInteger("vars-result", 4).value());

        Apptimize.onAppIdListed();
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));
        assertEquals("hello", Apptimize.getStringVariable("title", "hello"));
        assertEquals(Integer.valueOf(4), ApptimizeVar.createInteger("vars-result", 4).value());
        assertTrue(Apptimize.getMetadataStateFlags().isEmpty());
    }

    /**
     * Two running tests, the user enrolled in both: the variable is searched in each. test8 (the first in the
     * evaluator's map) sets a value under another key only; test7's variant has the one under the blank key.
     */
    @Test
    public void variableIsFoundInEveryRunningTest() throws Exception {
        // The range [0,100] out of size 100 enrols every user in test8, but its only value is
        // keyed "int:other".
        String test8 = "{\"kind\":\"seed\",\"seed\":\"exp-8\",\"size\":100,\"children\":[{\"kind\":\"allocation\",\"ranges\":[[0,100]],"
                + "\"items\":[{\"kind\":\"variant\",\"id\":81,\"experimentId\":8,\"name\":\"test8\",\"key\":\"variantC\","
                + "\"items\":[{\"kind\":\"value\",\"key\":\"int:other\",\"value\":1}]}]}]},";
        RuntimeFactsTest.startWith("apptimize-config", RuntimeFactsTest.TREE.replace("\"children\":[{\"kind\":\"seed\"", "\"children\":[" + test8 + "{\"kind\":\"seed\""));

        assertEquals(new HashSet<String>(Arrays.asList("test7", "test8")), Apptimize.getTestInfo().keySet());
        // test8 has nothing under the blank key, so the search goes on to test7 and still finds 9.
        assertEquals(9, Apptimize.getIntegerVariable("count", 3));
    }

    /** A variable gets the found value as its own type: the JSON integer 9 is a double for a double variable; a boolean keeps its default. */
    @Test
    public void objectVariableTakesItsOwnType() throws Exception {
        RuntimeFactsTest.startWith("apptimize-config", RuntimeFactsTest.TREE);

        Double price = ApptimizeVar.createDouble("price", 1.5).value();
        // The JSON integer 9 comes back as 9.0.
        assertEquals(Double.valueOf(9), price);
        // 9 is not a boolean, so the default true stays.
        assertEquals(Boolean.TRUE, ApptimizeVar.createBoolean("enabled", true).value());
    }

    /**
     * A variant with a condition: the condition's JSON keys are Condition's blank table entries, so it parses to
     * UNKNOWN and is undetermined (null). The engine still enrols the user, but the variable lookup skips a variant
     * whose conditions do not all hold: the default stays.
     */
    @Test
    public void undeterminedConditionKeepsTheDefault() throws Exception {
        // An empty object carries none of the condition's keys.
        RuntimeFactsTest.startWith("apptimize-config", RuntimeFactsTest.TREE.replace("\"key\":\"variantB\",", "\"key\":\"variantB\",\"any\":[{}],"));

        // The undetermined condition does not stop enrolment; only the variable lookup skips the
        // variant.
        assertTrue(Apptimize.getTestInfo().containsKey("test7"));
        assertEquals(3, Apptimize.getIntegerVariable("count", 3));
    }
}
