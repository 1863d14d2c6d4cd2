package com.garsania.paysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetBundleTest {

    @Test
    public void bundlesLoadedAtStartAreListedAndReadByName() throws Exception {
        UnityMainActivity activity = TestSupport.launch().get();

        // Unity asks from its own thread while the main looper runs the loaders' completion.
        FutureTask<String[]> paths = new FutureTask<>(activity::ReadBundleAllFilePath);
        new Thread(paths).start();
        TestSupport.await(paths::isDone);

        assertArrayEquals(new String[]{"placeholder"}, paths.get(0, TimeUnit.SECONDS));
        assertArrayEquals("placeholder asset bundle\n".getBytes(StandardCharsets.UTF_8), activity.ReadBundle("placeholder"));
        assertNull(activity.ReadBundle("nope"));
        activity.ClearStorageBundleData();
    }
}
