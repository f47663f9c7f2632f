/*
 * Checks the property-file helpers against a temporary file and the app's assets: saving one key
 * or a map, reading with a default, removing, clearing and testing for emptiness.
 */
package com.lorlelio.LtPaySdk2.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LtPropUtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void propertiesAreSavedReadRemovedAndClearedInAFile() {
        String path = new File(dir.getRoot(), "pay.properties").getPath();
        assertTrue(LtPropUtil.saveProperty("coins", "100", path));
        HashMap<Object, Object> more = new HashMap<>();
        // Saved with surrounding spaces and read back as "3", so the spaces are trimmed somewhere
        // between save and read.
        more.put("level", " 3 ");
        assertTrue(LtPropUtil.saveProperty(more, path));
        assertEquals("100", LtPropUtil.getProperty("coins", "0", path));
        assertEquals("3", LtPropUtil.getProperty("level", "0", path));

        assertTrue(LtPropUtil.removeProperty("coins", path));
        // A removed key falls back to the given default, and the other keys stay.
        assertEquals("0", LtPropUtil.getProperty("coins", "0", path));
        assertEquals("3", LtPropUtil.getProperty("level", "0", path));

        assertTrue(LtPropUtil.clearProperty(path));
        assertTrue(LtPropUtil.isEmptyProperty(path));
    }

    @Test
    public void clearingAFileThatDoesNotExistLeavesAnEmptyOne() {
        File file = new File(dir.getRoot(), "never-saved.properties");
        // Clearing a file that does not exist creates it empty and still returns true.
        assertTrue(LtPropUtil.clearProperty(file.getPath()));
        assertTrue(file.exists());
        assertTrue(LtPropUtil.isEmptyProperty(file.getPath()));
    }

    @Test
    public void getPropertyFromAssetsReadsAnAsset() {
        // joy_sdk.chg read as properties: the line "Channel": "GP", has the key "Channel" (quotes included).
        assertEquals("\"GP\",", LtPropUtil.getPropertyFromAssets(RuntimeEnvironment.getApplication(), "\"Channel\"", "none", "joy_sdk.chg"));
        // A missing asset returns the default instead of failing.
        assertEquals("none", LtPropUtil.getPropertyFromAssets(RuntimeEnvironment.getApplication(), "Channel", "none", "missing.properties"));
    }
}
