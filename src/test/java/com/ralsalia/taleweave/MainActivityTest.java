/*
 * Checks that starting MainActivity registers the TaleWeaveBilling and StoryAds plugins and loads
 * the page, and how back presses are handled. Each test builds a fresh Page, which runs the
 * activity through setup. The back tests read the script the activity evaluated and answer it
 * through the shadow WebView's last callback.
 */
package com.ralsalia.taleweave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPluginsAndLoadsThePage() throws Exception {
        Page page = new Page();
        assertNotNull(page.activity.getBridge().getPlugin("TaleWeaveBilling"));
        assertNotNull(page.activity.getBridge().getPlugin("StoryAds"));
        assertEquals("https://localhost", page.web.getLastLoadedUrl());
        // open throws when public/index.html is not packaged as an asset, so this fails the test
        // unless the page ships with the app.
        page.activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void backAsksThePageAndOnlyRootMovesTheTaskBack() {
        Page page = new Page();
        // Each answer is a JSON-encoded string as evaluateJavascript delivers it; after "dialog"
        // and after "back" the task must still be in front, and after "root" it must have moved
        // back.
        for (String answer : new String[] { "\"dialog\"", "\"back\"", "\"root\"" }) {
            assertFalse(shadowOf(page.activity).isTaskMovedToBack());
            page.activity.getOnBackPressedDispatcher().onBackPressed();
            assertTrue(page.web.getLastEvaluatedJavascript().contains("dialog[open]"));
            page.web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void backWithoutABridgeMovesTheTaskBack() throws Exception {
        Page page = new Page();
        // Clearing BridgeActivity's private bridge field by reflection sets up the no-bridge case,
        // in which back must still move the task back.
        Field bridge = BridgeActivity.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        bridge.set(page.activity, null);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }
}
