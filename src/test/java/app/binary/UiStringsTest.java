/*
 * UiStrings against the app's own string resources, loaded by Robolectric from the resource apk
 * that aapt builds.
 */
package app.binary;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks UiStrings against the app's string resources. Each key in keyToResId must equal both its
 * resource's text and what lookup returns for it. format fills "{0}" with its argument. An unknown
 * key comes back from lookup as itself. tearDown clears the static resources field so no later
 * test sees this test's resources.
 */
@RunWith(RobolectricTestRunner.class)
public class UiStringsTest {
    @After
    public void tearDown() {
        UiStrings.resources = null;
    }

    @Test
    public void everyKeyResolvesToItsOwnResourceText() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        UiStrings.resources = resources;
        for (Map.Entry<String, Integer> entry : UiStrings.keyToResId.entrySet()) {
            assertEquals(entry.getKey(), resources.getString(entry.getValue()));
            assertEquals(entry.getKey(), UiStrings.lookup(entry.getKey()));
        }
        assertEquals(" 외 3개", UiStrings.format(" 외 {0}개", 3));
    }

    @Test
    public void unknownKeyFallsBackToTheKey() {
        UiStrings.resources = RuntimeEnvironment.getApplication().getResources();
        // The key has no entry in keyToResId, so lookup returns the key text unchanged and format
        // still fills its placeholder.
        assertEquals("없는 키 {0}", UiStrings.lookup("없는 키 {0}"));
        assertEquals("없는 키 7", UiStrings.format("없는 키 {0}", 7));
    }
}
