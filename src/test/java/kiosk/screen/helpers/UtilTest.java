/*
 * Exercises Util on a real temporary folder and the Robolectric application: cache size and
 * deletion on a nested tree, the memory figure's range and the version string.
 */
package kiosk.screen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Util util = new Util(RuntimeEnvironment.getApplication());

    @Test
    public void cacheFolderSizeCountsNestedFilesAndDeleteRemovesAll() throws Exception {
        File cache = folder.newFolder("download");
        Files.write(new File(cache, "a.jpeg").toPath(), new byte[1500]);
        File nested = new File(cache, "sub");
        nested.mkdir();
        Files.write(new File(nested, "b.mp4").toPath(), new byte[500]);
        // 1500 + 500 = 2000 bytes: the size includes files in subfolders.
        assertEquals(2000, util.getCacheFolderSize(cache));
        // A path that does not exist counts as 0 instead of failing.
        assertEquals(0, util.getCacheFolderSize(new File(cache, "missing")));

        util.deleteCacheFolder(cache);
        // The folder itself is gone, not only its files, even though it held a non-empty
        // subfolder.
        assertFalse(cache.exists());
    }

    @Test
    public void memoryIsAPercentAndVersionComesFromTheManifest() {
        long used = util.getUsedMemorySize();
        assertTrue(String.valueOf(used), used >= 0 && used <= 100);
        // A fixed string, so any change to the app's version needs this expectation changed as
        // well.
        assertEquals("1.0.9", util.getAppVersion());
    }
}
