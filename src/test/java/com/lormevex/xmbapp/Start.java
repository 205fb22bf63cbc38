/*
 * Starts the app under Robolectric as its users run it; not a test, it asserts nothing.
 *   mvn -q test -Dtest=Start -Dcalls=src/test/resources/calls.txt [-Dchoice=disagree] [-Dwechat=installed]
 * It launches the privacy splash, answers its dialog, then plays the Dart side: each line of the
 * calls file ("channel method {json args}") is sent through the Flutter messenger to MainActivity
 * and the answer printed. Last, a FastClick view is clicked twice quickly and once after the interval.
 */
package com.lormevex.xmbapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.netease.nis.quicklogin.view.FastClickListener;
import com.netease.nis.quicklogin.view.FastClickImageView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies the Android classes, so the app can start without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only -Dwechat=installed adds the package. Any other value, or none, leaves WeChat
        // absent.
        if ("installed".equals(System.getProperty("wechat"))) {
            PackageInfo weChat = new PackageInfo();
            weChat.packageName = "com.tencent.mm";
            weChat.signatures = new Signature[] {new Signature("00ff")};
            shadowOf(app.getPackageManager()).installPackage(weChat);
            System.out.println("device: com.tencent.mm installed");
        }

        // Building the splash runs its creation. When agreement is already stored no dialog is
        // shown, getLatestDialog returns null and the choice step is passed over.
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.privacy_content)).getText());
            // Any choice other than exactly "disagree", including none, counts as agree.
            boolean agree = !"disagree".equals(System.getProperty("choice", "agree"));
            System.out.println("click: " + (agree ? "agree" : "disagree"));
            dialog.findViewById(agree ? R.id.btn_agree : R.id.btn_disagree).performClick();
            // Lets the work that the click posted to the main looper within 100 ms run before the
            // toast and the next intent are read.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Takes the first started activity, or null when the splash started nothing, as after
        // disagree.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("next: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next != null) {
            // MainActivity is built from the very intent the splash started.
            callMainActivity(next);
        }
        fastClickExample(app);
    }

    private static void callMainActivity(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The sample image that the Dart side would save before sharing it; decoding stays strict.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The path is fixed under target/ and is relative to the working directory, so a calls
        // line can give target/start-image.png as imagePath.
        try (FileOutputStream out = new FileOutputStream("target/start-image.png")) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without -Dcalls, the run only starts the activities and then does the fast-click
        // example.
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits into at most three parts: the channel, the method, and the rest of the line
            // kept whole as JSON, so spaces inside the JSON survive. For example,
            // 'com.lormevex.xmbapp/wechat shareText {"text": "hi there"}' gives the channel name,
            // shareText and the whole JSON text.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line splits into one empty part, so it is skipped, as is a line whose first
            // token starts with #.
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            if (parts.length == 3) {
                // A third part that is not a JSON object throws JSONException, which ends the
                // whole run.
                JSONObject json = new JSONObject(parts[2]);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // JSON null becomes Java null in the map, and other values go in as JSONObject
                    // returns them; a small integer such as 1 arrives as an Integer.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            // Held in an effectively final local so the anonymous Result can print the line next
            // to its answer.
            String shown = line.trim();
            // Each answer prints as "line -> result", as "line -> error code: message" or as "line
            // -> not implemented".
            main.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(parts[0], new MethodCall(parts[1], arguments),
                    new MethodChannel.Result() {
                        @Override public void success(Object result) { System.out.println(shown + " -> " + result); }
                        @Override public void error(String code, String message, Object details) {
                            System.out.println(shown + " -> error " + code + ": " + message);
                        }
                        @Override public void notImplemented() { System.out.println(shown + " -> not implemented"); }
                    });
        }
    }

    private static void fastClickExample(Application app) {
        // A one-element array lets the lambda change the count, since a plain local would have to
        // be effectively final.
        int[] clicks = {0};
        FastClickImageView view = new FastClickImageView(app);
        view.setOnClickListener(v -> clicks[0]++);
        view.performClick();
        view.performClick();
        // FastClickListener drops only gaps strictly below MIN_CLICK_INTERVAL_MS. Advancing by
        // exactly 500 ms makes the gap equal to the interval, so the third click passes and the
        // printed count should be 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(FastClickListener.MIN_CLICK_INTERVAL_MS));
        view.performClick();
        System.out.println("fast click: 3 clicks (2 quick, 1 after " + FastClickListener.MIN_CLICK_INTERVAL_MS
                + " ms), " + clicks[0] + " passed");
    }
}
