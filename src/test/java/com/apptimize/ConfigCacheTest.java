package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The crash guard, the kill switch and the cache files (ConfigCache). The setup's ConfigCache is held
 * privately by its ConfigFetcher, so the tests make one over the setup's SdkContext. The server's id lists,
 * the "list everyone" flag and the preference keys the lists are saved under are all blank table entries,
 * and the app's id (ErrorUtils.currentId()) is blank as well.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    /**
     * The runtime only supplies the SdkContext; the cache is built over the application context.
     */
    private static ConfigCache cache(AppInstance runtime) {
        return new ConfigCache(RuntimeEnvironment.getApplication(), runtime.getSdkContext(), true, true);
    }

    /**
     * The app's id on the server's list: Apptimize.onAppIdListed shuts the runtime down and the readers answer
     * with their defaults. The list is also saved under the blank preference key, which the next start reads as
     * the flagged ids: the next setup is suppressed and makes nothing.
     */
    @Test
    public void listedAppIdTurnsTheLibraryOff() throws Exception {
        AppInstance runtime = SnapshotTest.startWithTree();
        assertTrue(Apptimize.getMetadataStateFlags().contains(Apptimize.ApptimizeMetadataStateFlags.METADATA_AVAILABLE));
        assertNotNull(Apptimize.getTestInfo().get("test7"));

        // The list holds only this app's id, so the match is on that id alone.
        cache(runtime).applyRemoteConfig(new JSONObject().put("", new JSONArray().put(ErrorUtils.currentId())));
        assertTrue(Apptimize.appIdListed);
        assertTrue(Apptimize.getMetadataStateFlags().isEmpty());
        assertNull(Apptimize.getTestInfo());

        // A null runtime is how a suppressed setup shows that it made nothing.
        assertNull(Setups.start());
    }

    /** Another app's id leaves the library running (and the next setup too); the "list everyone" flag lists it. */
    @Test
    public void onlyTheAppsIdOrTheFlagLists() throws Exception {
        AppInstance runtime = Setups.start();
        ConfigCache cache = cache(runtime);
        // A non-matching id leaves the kill switch off: not listed, not enabled, and sending still
        // allowed.
        cache.applyRemoteConfig(new JSONObject().put("", new JSONArray().put("another-app")));
        assertFalse(Apptimize.appIdListed);
        assertFalse(cache.isEnabled());
        assertTrue(cache.canSend());

        // A new runtime on the next start shows that the earlier foreign list saved nothing that
        // suppresses it.
        runtime = Setups.start();
        assertNotNull(runtime);
        cache = cache(runtime);
        // A boolean under the blank key, instead of an id list, is read as the flag. It lists the
        // app, enables the switch and stops sending.
        cache.applyRemoteConfig(new JSONObject().put("", true));
        assertTrue(Apptimize.appIdListed);
        assertTrue(cache.isEnabled());
        assertFalse(cache.canSend());
    }

    /**
     * The setup's cleanup reads (and so deletes) every cache file: the prefixes it matches are blank. The crash
     * guard's id file has a blank name, so it is the cache directory itself: it cannot be written or read.
     */
    @Test
    public void cacheFilesAreCleanedAndTheIdFileIsTheCacheDirectory() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the setup starts, so the setup's cleanup runs over it.
        File stale = CacheFiles.getFile(app, "entry-of-an-earlier-run");
        FileOutputStream out = new FileOutputStream(stale);
        out.write("message".getBytes("UTF-8"));
        out.close();

        AppInstance runtime = Setups.start();
        assertFalse(stale.exists());

        ConfigCache cache = cache(runtime);
        // Writing to a directory fails: the call returns false, nothing reads back, and the cache
        // directory is left in place.
        assertFalse(cache.writeStoredId("run-1"));
        assertNull(cache.readStoredId());
        assertTrue(app.getCacheDir().isDirectory());
        assertFalse(cache.isEnabled());
    }
}
