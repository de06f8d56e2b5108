/*
 * Runs the SDK end to end under Robolectric with a local SdkServerStandIn as its server. The
 * tracker is set up with the server's /track URL and a shared AES key. The function plugin is set
 * up with a game activity and settings that send binding to /bind, with the server's RSA public
 * key. It then opens the game box and the withdrawal page the way the SDK launches them and prints
 * the URL each one loads. Finally it waits up to about five seconds for one tracking event, and
 * stops the server in finally whatever happened before.
 */
package com.zenvovel.asdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.stub.SdkServerStandIn;
import com.zenvovel.asdk.trackersdk.framework.TrackerPluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: a game's part, under Robolectric as the Android host. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Used both in the tracker settings and by the server, which must hold the same key to decrypt
     * events; its 16 ASCII characters give a 16-byte, AES-128 key.
     */
    private static final String AES_KEY = "0123456789abcdef";

    @Test
    public void run() throws Exception {
        SdkServerStandIn server = new SdkServerStandIn(AES_KEY).start();
        try {
            TrackerPluginManager.getInstance().init(new JSONObject()
                    .put("track_url", server.url("/track"))
                    .put("aes_key", AES_KEY));
            // setup() runs create, start and resume, so the SDK gets a live host activity rather
            // than a bare instance.
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            FunctionPluginManager.getInstance().init(game, new JSONObject()
                    .put("box_channel", 1)
                    .put("game_box_url", "https://box.example.com/index.html")
                    .put("withdraw_url", "https://box.example.com/withdraw.html")
                    .put("token", "game-user-token")
                    .put("bind_url", server.url("/bind"))
                    .put("rsa_public_key", server.getRsaPublicKey())
                    .put("oaid", ""));

            // Under Robolectric, starting an activity only records the intent on the game's
            // shadow, so each page is built by open() from that recorded intent.
            FunctionPluginManager.getInstance().showGameBox(game);
            open(shadowOf(game).getNextStartedActivity());
            FunctionPluginManager.getInstance().showWithdrawal(game);
            open(shadowOf(game).getNextStartedActivity());
            // At most 50 rounds of 100 ms, about five seconds, ending early as soon as any event
            // has arrived; nothing is asserted, so a run with no event just ends here.
            for (int i = 0; i < 50 && server.getEvents().isEmpty(); i++) {
                Thread.sleep(100); // the box's tracking event on its way to the server
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Builds the activity an SDK intent names, passing the intent so the page gets its extras. It
     * assumes the page's content view has a WebView as its first child; any other view makes the
     * cast fail.
     */
    private static void open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> page = Robolectric.buildActivity(type, intent).create();
        // Read right after create(), so the printed URL is whatever the page loaded while being
        // created; the remaining lifecycle steps run afterwards.
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("opened " + type.getSimpleName() + ", URL loaded: " + shadowOf(webView).getLastLoadedUrl());
        page.start().resume().visible();
    }
}
