/*
 * Checks that the own box reports to the tracking server. Opening it sends one a_show_r_l event.
 * Calling startDownload from its bridge then sends two more events, including a_click_dl whose
 * params carry the package, md5, size and index from the download info and the box channel. The
 * server is stopped in finally even if an assertion fails.
 */
package com.zenvovel.asdk.trackersdk.framework;

import static com.zenvovel.asdk.SdkTestSupport.APK_MIME;
import static com.zenvovel.asdk.SdkTestSupport.await;
import static com.zenvovel.asdk.SdkTestSupport.openStarted;
import static com.zenvovel.asdk.SdkTestSupport.startGame;
import static com.zenvovel.asdk.SdkTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zenvovel.asdk.SdkTestSupport;
import com.zenvovel.asdk.functionsdk.download.zenvovel.DownloadJsInterface;
import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.stub.SdkServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Returns the first event with this id, or null if none; a null makes the caller's
     * getJSONObject throw.
     */
    private static JSONObject event(List<JSONObject> events, String id) throws Exception {
        for (JSONObject event : events) {
            if (id.equals(event.getString("event_id"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void boxShowAndDownloadClickReachTheTrackingServer() throws Exception {
        SdkServerStandIn server = new SdkServerStandIn(SdkTestSupport.AES_KEY).start();
        try {
            Activity game = startGame(server, 1, "t");
            FunctionPluginManager.getInstance().showGameBox(game);
            Activity box = openStarted(game);
            // The await waits for exactly one event here, before the box has been used.
            await(() -> server.getEvents().size() == 1);
            assertEquals("a_show_r_l", server.getEvents().get(0).getString("event_id"));

            DownloadJsInterface js = (DownloadJsInterface) shadowOf(webView(box)).getJavascriptInterface("downloadJsInterface");
            js.startDownload(SdkTestSupport.downloadInfo(APK_MIME));
            await(() -> server.getEvents().size() == 3); // the click, then the download's start
            // Found by id rather than by position in the list.
            JSONObject params = event(server.getEvents(), "a_click_dl").getJSONObject("event_params");
            assertEquals(SdkTestSupport.PACKAGE, params.getString("a_package_name"));
            assertEquals("md5abc", params.getString("a_md5"));
            assertEquals(1234, params.getLong("a_size"));
            assertEquals(3, params.getInt("a_index"));
            assertEquals(1, params.getInt("a_box_channel"));
        } finally {
            server.stop();
        }
    }
}
