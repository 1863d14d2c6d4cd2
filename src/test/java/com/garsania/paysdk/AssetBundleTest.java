/*
 * Launches UnityMainActivity and checks that asset bundles loaded at start can be listed and read
 * by name, even while the loaders have not yet run. A second check reads the same asset twice
 * through AssetBundleLoadHelper.
 */
package com.garsania.paysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.garsania.paysdk.utils.AssetBundleLoadHelper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AssetBundleTest {
    private static final byte[] PLACEHOLDER = "placeholder asset bundle\n".getBytes(StandardCharsets.UTF_8);

    @Test
    public void bundlesLoadedAtStartAreListedAndReadByName() {
        // The storage is slow: the loaders start 200 ms after the launch, so Unity asks first.
        CountDownLatch launched = new CountDownLatch(1);
        // Each AsyncTask gets its own thread, which waits on the latch and then sleeps 200 ms, so
        // no loader can start before the launch returns.
        ShadowPausedAsyncTask.overrideExecutor(load -> new Thread(() -> {
            try {
                launched.await();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            load.run();
        }).start());
        UnityMainActivity activity = TestSupport.launch().get();
        // The latch is released only after launch, so the 200 ms delay counts from the end of the
        // launch.
        launched.countDown();

        // Asked on the main thread while the loaders still run.
        assertArrayEquals(new String[]{"placeholder"}, activity.ReadBundleAllFilePath());
        assertArrayEquals(PLACEHOLDER, activity.ReadBundle("placeholder"));
        // An unknown bundle name gives null rather than an empty array.
        assertNull(activity.ReadBundle("nope"));
        // Clears the bundle data this test produced.
        activity.ClearStorageBundleData();
    }

    @Test
    public void openAssetResLeavesTheAssetsOpen() {
        AssetBundleLoadHelper helper = new AssetBundleLoadHelper(TestSupport.launch().get());
        assertArrayEquals(PLACEHOLDER, helper.OpenAssetRes("AssetBundle/placeholder"));
        // The second read returns the same bytes, so the first read neither used up the asset nor
        // made it unreadable.
        assertArrayEquals(PLACEHOLDER, helper.OpenAssetRes("AssetBundle/placeholder"));
    }
}
