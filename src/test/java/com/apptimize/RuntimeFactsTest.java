package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The runtime facts the facade reads from the setup's runtime. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeFactsTest {
    /**
     * Experiment 7 (variant 71, key "variantB", every bucket) setting two values, and instant update "w9" (branch 9)
     * setting "title". The value keyed "" is the one the variable readers reach (see VariablesTest).
     */
    static final String TREE = "{\"version\":3,\"children\":[{\"kind\":\"seed\",\"seed\":\"exp-7\",\"size\":100,\"children\":["
            + "{\"kind\":\"allocation\",\"ranges\":[[0,100]],\"items\":[{\"kind\":\"variant\",\"id\":71,\"experimentId\":7,"
            + "\"name\":\"test7\",\"key\":\"variantB\",\"items\":[{\"kind\":\"value\",\"key\":\"int:count\",\"value\":5},"
            + "{\"kind\":\"value\",\"key\":\"\",\"value\":9}]}]}]},"
            + "{\"kind\":\"branch\",\"id\":9,\"label\":\"w9\",\"variants\":[{\"kind\":\"value\",\"key\":\"title\",\"value\":\"x\"}]}]}";

    /** Writes a tree where the setup's engine finds it: its local ("apptimize-config") or preview store. */
    static void store(String file, String tree) throws Exception {
        FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath(file));
        out.write(new JSONObject().put("tree", new JSONObject(tree)).toString().getBytes("UTF-8"));
        out.close();
    }

    static void clearStores() {
        RuntimeEnvironment.getApplication().getFileStreamPath("apptimize-config").delete();
        RuntimeEnvironment.getApplication().getFileStreamPath("apptimize-preview").delete();
        // Reset together with the stores, so the next setup does not inherit this test's flag.
        Apptimize.appIdListed = false;
    }

    /** A runtime whose engine has evaluated the given tree, stored in the given store. */
    static AppInstance startWith(String file, String tree) throws Exception {
        store(file, tree);
        final AppInstance runtime = Setups.start();
        // The engine evaluates asynchronously; the facts are read only once its state exists.
        Setups.until(() -> runtime.getState() != null);
        return runtime;
    }

    @After
    public void tearDown() {
        clearStores();
    }

    @Test
    public void readersAnswerFromTheEnginesResult() throws Exception {
        AppInstance runtime = startWith("apptimize-config", TREE);

        ApptimizeTestInfo info = Apptimize.getTestInfo().get("test7");
        assertEquals(Collections.singleton("test7"), Apptimize.getTestInfo().keySet());
        assertEquals(7L, info.getTestId());
        assertEquals(71L, info.getEnrolledVariantId());
        assertEquals("variantB", info.getEnrolledVariantName());
        assertEquals(new HashSet<String>(Arrays.asList("title")), Apptimize.getInstantUpdateOrWinnerInfo().get("w9").getKeys());
        assertEquals(EnumSet.of(Apptimize.ApptimizeMetadataStateFlags.METADATA_AVAILABLE), Apptimize.getMetadataStateFlags());
        // the context map is keyed by the owner of the values: the enrolled variant's id (71); instant-update values are not in it
        assertEquals(Collections.singleton(71L), Apptimize.getContextMap().keySet());
        // Each context-map entry is the value's JSON object; its "value" member holds the raw
        // value 5.
        assertEquals(5, ((JSONObject) Apptimize.getContextMap().get(71L).get("int:count")).getInt("value"));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), Apptimize.getSdkVersion());
        // (the attribute's cross-process reset then stops on the "ApptimizeAttributes" thread: AppUtils.getRunningPids
        // asks for the system service of a blank name, gets null and throws a NullPointerException there)
        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", Apptimize.getUserAttribute("plan"));

        // the device id is stored in the preferences (under the blank key): a new runtime answers the same id;
        // the client id the experiments bucket on is the device id
        String deviceId = Apptimize.getDeviceId();
        assertEquals(runtime.getDeviceId(), deviceId);
        // Setups.start drops the runtime first, so the same id here can only come from the stored
        // preferences.
        Setups.start();
        assertEquals(deviceId, Apptimize.getDeviceId());
        assertEquals(deviceId, Apptimize.getClientId());
    }

    /** A tree in the preview (pairing) store is evaluated as overrides. */
    @Test
    public void previewStoreMarksTheMetadataOverridden() throws Exception {
        startWith("apptimize-preview", TREE);
        assertEquals(EnumSet.allOf(Apptimize.ApptimizeMetadataStateFlags.class), Apptimize.getMetadataStateFlags());
    }

    /** The block of a test whose variant the app's class declares; the app's blocks are not in the library's package. */
    static class Blocks extends ApptimizeTest {
        /**
         * A single shared instance, so assertSame can show the exception is rethrown unwrapped.
         */
        static final RuntimeException VARIANT_ERROR = new IllegalArgumentException("variant");

        @Override
        public void baseline() {
            throw new IllegalStateException("baseline");
        }

        /**
         * Public and named after the variant key "variantB", under which the block is looked up.
         */
        public void variantB() {
            throw VARIANT_ERROR;
        }
    }

    @Test
    public void codeBlockTestRethrowsTheBlocksError() throws Exception {
        startWith("apptimize-config", TREE);

        // enrolled in variant "variantB": its block runs and its RuntimeException reaches the caller as it is
        assertSame(Blocks.VARIANT_ERROR, runTest("test7", new Blocks()));
        // not enrolled: the baseline runs
        assertEquals("baseline", runTest("other", new Blocks()).getMessage());
        // enrolled, but the class has no block for the variant: the baseline runs
        assertEquals("baseline", runTest("test7", new ApptimizeTest() {
            @Override
            public void baseline() {
                throw new IllegalStateException("baseline");
            }
        }).getMessage());

        // the same block class defined by another loader: a package-private class outside the library's runtime
        // package, as an app's (anonymous) test class is; its public variant block still runs
        final ClassLoader parent = getClass().getClassLoader();
        // The compiled bytes of Blocks, read from the test classpath.
        InputStream in = parent.getResourceAsStream("com/apptimize/RuntimeFactsTest$Blocks.class");
        final byte[] bytes = DataUtils.readAll(in);
        Class<?> outside = new ClassLoader(parent) {
            Class<?> define() {
                // A null name takes the name from the bytes; a different defining loader places
                // the class in another runtime package than the library.
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define();
        Constructor<?> constructor = outside.getDeclaredConstructor();
        // The class and its implicit constructor are package-private, so the test needs
        // setAccessible to instantiate it.
        constructor.setAccessible(true);
        assertEquals("variant", runTest("test7", (ApptimizeTest) constructor.newInstance()).getMessage());
    }

    /** The block runs on the thread that called runTest (here the main looper's, where it can make a Handler). */
    @Test
    public void codeBlockRunsOnTheCallingThread() throws Exception {
        startWith("apptimize-config", TREE);
        final Thread[] ranOn = new Thread[1];
        Apptimize.runTest("test7", new ApptimizeTest() {
            @Override
            public void baseline() {
            }

            public void variantB() {
                // new Handler() throws on a thread without a Looper, so this fails if the block
                // ran off the calling thread.
                new Handler();
                ranOn[0] = Thread.currentThread();
            }
        });
        assertSame(Thread.currentThread(), ranOn[0]);
    }

    private static RuntimeException runTest(String name, ApptimizeTest test) {
        try {
            Apptimize.runTest(name, test);
        } catch (RuntimeException e) {
            return e;
        }
        // Reached only when runTest returned normally.
        fail("the block's error was not thrown");
        return null;
    }
}
