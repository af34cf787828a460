/*
 * Checks that a WebViewBridge on a ready page turns an acquisition plan call into a single
 * actionInput(...) script on its WebView, with the plan's fields and KML files serialized as one
 * JSON object. It then checks that, once pageReady is cleared, a TLE update evaluates nothing. The
 * WebView is a Robolectric shadow, so the test reads back the last script the bridge handed it
 * instead of running a page.
 */
package esa.sentinel.data.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import esa.sentinel.ui.models.KMLFile;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    @Test
    public void commandReachesThePageOnlyWhenReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        WebViewBridge bridge = new WebViewBridge(webView, true, activity);

        bridge.planAcquisition("S-1A", "tracking", 1000L, 2000L, true,
                Collections.singletonList(new KMLFile("S1A_plan_20261210_20261222.kml", 1000L, 2000L)), null);

        // The shadow keeps only the most recent script passed to evaluateJavascript, so this is
        // the plan command.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("actionInput(") && script.endsWith(")"));
        // "actionInput(" is 12 characters, so substring(12, length - 1) drops that prefix and the
        // closing parenthesis, leaving just the JSON argument.
        JsonObject command = JsonParser.parseString(script.substring(12, script.length() - 1)).getAsJsonObject();
        assertEquals("acquisitionPlanWithStringContent", command.get("type").getAsString());
        assertEquals("S-1A", command.get("name").getAsString());
        assertEquals(2000L, command.get("dateEnd").getAsLong());
        assertTrue(command.get("downloadKmlFile").getAsBoolean());
        assertEquals("S1A_plan_20261210_20261222.kml",
                command.getAsJsonArray("kmlFiles").get(0).getAsJsonObject().get("fileName").getAsString());

        // With the page marked not ready, updateTle must evaluate nothing.
        bridge.pageReady = false;
        bridge.updateTle("S-1A", "1 39634U", "2 39634");
        // Equality with the earlier script proves no new evaluation happened, because any call
        // would have replaced the shadow's last script.
        assertEquals(script, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
