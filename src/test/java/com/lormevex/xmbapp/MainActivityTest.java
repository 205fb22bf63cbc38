/*
 * Robolectric tests that play the Dart side of MainActivity's two method channels. Each test
 * builds the activity afresh, sends a MethodCall through its Flutter engine's messenger with the
 * call helper, and checks the Reply that comes back. The asserts read the Reply right after call
 * returns, so they count on the handler answering before send returns. WeChat's presence is
 * simulated by installing a package under its name in Robolectric's package manager, and the
 * stored app id is read back from the wechat_config preferences.
 */
package com.lormevex.xmbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The messenger routes calls by these names, and a name with no handler set answers
     * not-implemented.
     */
    private static final String WECHAT = "com.lormevex.xmbapp/wechat";
    private static final String CHANNEL = "com.lormevex.xmbapp/channel";

    /**
     * Rebuilt by startApp before every test.
     */
    private MainActivity activity;

    /** What the Dart side gets back for one call. */
    private static final class Reply implements MethodChannel.Result {
        /**
         * Each call is expected to set just one of these three, and the others stay null or false;
         * that is how the asserts tell an error from a success.
         */
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override public void success(Object result) { value = result; }
        /**
         * Only the code is kept because the tests compare error codes, never messages.
         */
        @Override public void error(String code, String message, Object details) { errorCode = code; }
        @Override public void notImplemented() { notImplemented = true; }
    }

    @Before
    public void startApp() {
        // setup() runs the activity through creation, so configureFlutterEngine has already set
        // the channel handlers when a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads keysAndValues in pairs, as key, value, key, value, so the count must be even. With no
     * pairs the call still carries an empty map, not null, so argument lookups give null instead
     * of throwing.
     */
    private Reply call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        // The messenger hands the call to the handler set for this channel name, with reply as its
        // Result.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, args), reply);
        return reply;
    }

    /**
     * Registers a package named com.tencent.mm so that package-manager lookups find WeChat
     * present.
     */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // A signature that is not WeChat's own, so the SDK's signature check refuses it.
        weChat.signatures = new Signature[] {new Signature("00ff")};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /**
     * Writes a 200x200 PNG when png is true. Otherwise it writes plain text bytes, which are no
     * image. The file lives in the activity's cache dir.
     */
    private File file(String name, boolean png) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (png) {
                Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write("no image".getBytes());
            }
        }
        return file;
    }

    @Test
    public void registerAppAnswersTrueAndKeepsTheAppId() {
        // registerApp is expected both to answer true and to store the id under wechat_app_id.
        assertEquals(true, call(WECHAT, "registerApp", "appId", "wx1234").value);
        assertEquals("wx1234", activity.getSharedPreferences("wechat_config", Context.MODE_PRIVATE).getString("wechat_app_id", null));
    }

    @Test
    public void payAfterAnEarlierCheckRegistersThePassedAppId() {
        // An isWeChatInstalled call comes first. The stored id afterwards must be the one passed
        // with pay (wxReal).
        installWeChat();
        call(WECHAT, "isWeChatInstalled");
        assertEquals(true, call(WECHAT, "pay", "appId", "wxReal", "partnerId", "p", "prepayId", "wx20", "packageValue",
                "Sign=WXPay", "nonceStr", "n", "timeStamp", "1700000000", "sign", "s").value);
        assertEquals("wxReal", activity.getSharedPreferences("wechat_config", Context.MODE_PRIVATE).getString("wechat_app_id", null));
    }

    @Test
    public void isWeChatInstalledFollowsTheWeChatPackage() {
        // Nothing named com.tencent.mm exists yet, so the answer starts false and flips once the
        // package is installed.
        assertEquals(false, call(WECHAT, "isWeChatInstalled").value);
        installWeChat();
        assertEquals(true, call(WECHAT, "isWeChatInstalled").value);
    }

    @Test
    public void requestsAnswerTrueWhenWeChatIsPresent() throws IOException {
        // The package's signature is refused, yet each request kind (auth, text, image, webpage
        // and pay) is expected to answer true.
        installWeChat();
        // One real PNG serves both as the shared image and as the webpage thumbnail.
        String image = file("share.png", true).getPath();
        assertEquals(true, call(WECHAT, "sendAuth", "state", "s1").value);
        assertEquals(true, call(WECHAT, "shareText", "text", "hi", "scene", 1).value);
        assertEquals(true, call(WECHAT, "shareImage", "imagePath", image, "scene", 0).value);
        assertEquals(true, call(WECHAT, "shareWebpage", "webpageUrl", "https://docs.example/", "title", "t",
                "description", "d", "thumbImagePath", image).value);
        assertEquals(true, call(WECHAT, "pay", "appId", "wx1234", "partnerId", "p", "prepayId", "wx20", "packageValue",
                "Sign=WXPay", "nonceStr", "n", "timeStamp", "1700000000", "sign", "s").value);
    }

    @Test
    public void requestWithoutWeChatAnswersNotInstalled() {
        // With no package installed, a share request answers with this error code instead of
        // success.
        assertEquals("WECHAT_NOT_INSTALLED", call(WECHAT, "shareText", "text", "hi").errorCode);
    }

    @Test
    public void shareImageOfNoImageAnswersImageLoadFailed() throws IOException {
        installWeChat();
        // Robolectric's bitmap decoding takes any bytes for an image unless told otherwise.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Text bytes under an image path must fail to decode, which gives IMAGE_LOAD_FAILED.
        assertEquals("IMAGE_LOAD_FAILED", call(WECHAT, "shareImage", "imagePath", file("note.txt", false).getPath()).errorCode);
    }

    @Test
    public void unknownMethodsAnswerNotImplementedOnBothChannels() {
        // Method names the handlers don't know answer not-implemented on both the wechat channel
        // and the general channel.
        assertTrue(call(WECHAT, "openMiniProgram").notImplemented);
        assertTrue(call(CHANNEL, "getVersion").notImplemented);
    }

    @Test
    public void getChannelAnswersTheManifestValue() {
        // getChannel is expected to give the build's channel value, official.
        assertEquals("official", call(CHANNEL, "getChannel").value);
    }
}
