/*
 * Helpers that play the game's side in Robolectric tests. startGame initializes the tracker and
 * the function SDK with settings that point at an SdkServerStandIn server, and returns a live
 * activity to call the SDK from. openStarted and webView then reach the page an SDK call opened
 * and its WebView. await pumps the main looper while polling for results of background requests,
 * and installApp registers a package so launcher lookups find it.
 */
package com.zenvovel.asdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvovel.asdk.functionsdk.framework.FunctionPluginManager;
import com.zenvovel.asdk.stub.SdkServerStandIn;
import com.zenvovel.asdk.trackersdk.framework.TrackerPluginManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The game's side of the tests: settings, opening pages, the page's WebView.
 */
public final class SdkTestSupport {
    /**
     * 16 ASCII characters, so 16 UTF-8 bytes: a valid AES-128 key for TrackerAesHelper.
     */
    public static final String AES_KEY = "0123456789abcdef";
    public static final String BOX_URL = "https://box.example.com/index.html";
    public static final String WITHDRAW_URL = "https://box.example.com/withdraw.html";
    public static final String OAID = "oaid-from-maker-service";
    public static final String APK_MIME = "application/vnd.android.package-archive";
    public static final String PACKAGE = "com.example.fish";

    private SdkTestSupport() {
    }

    /** inits the tracker and the function SDK against the stand-in, from a game activity */
    public static Activity startGame(SdkServerStandIn server, int boxChannel, String token) throws Exception {
        // FileProvider keeps the roots of the first test; each test has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so access is forced before the map is read and
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The tracker gets the server's /track URL and AES_KEY, the key the server needs to read
        // the events.
        TrackerPluginManager.getInstance().init(new JSONObject()
                .put("track_url", server.url("/track"))
                .put("aes_key", AES_KEY));
        // setup() drives the activity through create, start and resume, so it is a live host for
        // the SDK.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The OAID reaches AppMsgHelper through this JSON, and rsa_public_key comes from the
        // server so its signed replies can be checked.
        FunctionPluginManager.getInstance().init(game, new JSONObject()
                .put("box_channel", boxChannel)
                .put("game_box_url", BOX_URL)
                .put("withdraw_url", WITHDRAW_URL)
                .put("token", token)
                .put("bind_url", server.url("/bind"))
                .put("rsa_public_key", server.getRsaPublicKey())
                .put("oaid", OAID));
        return game;
    }

    /** a game of the own box page, as its server lists it */
    public static String downloadInfo(String mime) throws Exception {
        return new JSONObject().put("id", 7).put("index", 3).put("game_name", "Fish").put("game_summary", "A fish game")
                .put("package_name", PACKAGE).put("md5", "md5abc").put("icon_path", "https://cdn.example.com/fish.png")
                .put("download_url", "https://cdn.example.com/apps/fish.apk").put("size", 1234).put("enabled", 1)
                .put("sort_weight", 1).put("remark", "").put("mime", mime)
                .put("created_at", "2026-12-01").put("updated_at", "2026-12-01").toString();
    }

    /** builds the activity that {@code from} started last */
    public static Activity openStarted(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity gives null when nothing was started, and the next line then
        // throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is resolved from the intent's component name, so it must be on the test
        // classpath and extend Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static WebView webView(Activity page) {
        // Assumes the WebView is the only child of the content view, as BaseWebViewActivity's
        // setContentView leaves it.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds in all, running queued
     * main-thread tasks before each check; the final assert reports a timeout.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** an installed app with a launcher activity */
    public static void installApp(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // The PackageInfo alone makes the package appear installed; the resolve info below also
        // gives it a launcher activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".MainActivity";
        // Registered for ACTION_MAIN with CATEGORY_LAUNCHER and limited to the package, so only a
        // query of that shape finds MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
    }
}
