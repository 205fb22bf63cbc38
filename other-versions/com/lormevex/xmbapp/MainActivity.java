/*
 * Connects a Flutter app to the WeChat Android SDK and to a build-channel lookup through two
 * method channels that configureFlutterEngine registers. Calls on the WeChat channel are unpacked,
 * their null arguments are replaced by defaults, and they are routed to helper methods that build
 * SDK request objects and pass them to sendReq on the shared wxApi instance. registerApp must run
 * first because it creates wxApi and saves the app id in SharedPreferences. Until then, every
 * WeChat call except isWeChatInstalled answers WECHAT_NOT_INSTALLED. The second channel answers
 * getChannel with a value read from the manifest's application meta-data.
 */
package com.lormevex.xmbapp;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends FlutterActivity {
    /**
     * Dart must open its channels with exactly these names, or its calls find no handler here.
     */
    private static final String WECHAT_CHANNEL = "com.lormevex.xmbapp/wechat";
    private static final String CHANNEL_INFO_CHANNEL = "com.lormevex.xmbapp/channel";
    
    /**
     * Null until registerApp runs, and replaced by a new instance on each later registerApp call;
     * every send helper checks it before building a request.
     */
    @Nullable
    private IWXAPI wxApi;
    
    @Nullable
    private MethodChannel methodChannel;

    @Nullable
    private MethodChannel channelMethodChannel;
    
    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        
        methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                WECHAT_CHANNEL
        );
        
        // Each branch must answer result exactly once, either here or inside the helper it calls,
        // so the Dart future completes.
        methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            // This guard comes before the switch, which would throw a NullPointerException on a
            // null string.
            if (method == null) {
                result.notImplemented();
                return;
            }

            switch (method) {
                case "registerApp":
                    String appId = call.argument("appId");
                    // An empty id is still saved and registered, not rejected.
                    if (appId == null) appId = "";
                    registerWeChat(appId);
                    result.success(true);
                    break;
                    
                case "isWeChatInstalled":
                    // Without registration this builds a temporary API from the saved id, or from
                    // an empty id when none was saved, and never stores it in wxApi, so share,
                    // auth and pay calls still fail until registerApp runs.
                    IWXAPI api = wxApi;
                    if (api == null) {
                        // 如果未初始化，使用 SharedPreferences 中保存的 AppID 创建临时 API
                        android.content.SharedPreferences prefs = getSharedPreferences("wechat_config", MODE_PRIVATE);
                        String savedAppId = prefs.getString("wechat_app_id", null);
                        
                        if (savedAppId != null && !savedAppId.isEmpty()) {
                            api = WXAPIFactory.createWXAPI(this, savedAppId, false);
                        } else {
                            // 如果没有保存的 AppID，创建一个空的 API 实例（仅用于检查微信是否安装）
                            api = WXAPIFactory.createWXAPI(this, "", false);
                        }
                    }
                    result.success(api != null ? api.isWXAppInstalled() : false);
                    break;
                    
                case "sendAuth":
                    String scope = call.argument("scope");
                    // A missing scope falls back to snsapi_userinfo and a missing state to an
                    // empty string.
                    if (scope == null) scope = "snsapi_userinfo";
                    String state = call.argument("state");
                    if (state == null) state = "";
                    sendAuth(scope, state, result);
                    break;
                    
                case "shareText":
                    String text = call.argument("text");
                    if (text == null) text = "";
                    Integer textScene = call.argument("scene");
                    // A missing scene becomes 0, the value of SendMessageToWX.Req.WXSceneSession;
                    // the same default applies to image and webpage shares.
                    shareText(text, textScene != null ? textScene : 0, result);
                    break;
                    
                case "shareImage":
                    String imagePath = call.argument("imagePath");
                    if (imagePath == null) imagePath = "";
                    Integer imageScene = call.argument("scene");
                    // The IOException can only come from thumbnail encoding in bmpToByteArray, and
                    // it is turned into a SHARE_ERROR reply so Dart still gets an answer.
                    try {
                        shareImage(imagePath, imageScene != null ? imageScene : 0, result);
                    } catch (IOException e) {
                        result.error("SHARE_ERROR", "分享图片失败: " + e.getMessage(), null);
                    }
                    break;
                    
                case "shareWebpage":
                    String webpageUrl = call.argument("webpageUrl");
                    if (webpageUrl == null) webpageUrl = "";
                    String title = call.argument("title");
                    if (title == null) title = "";
                    String description = call.argument("description");
                    if (description == null) description = "";
                    // Left null on purpose: a null or empty thumbnail path means the page is
                    // shared without a thumbnail.
                    String thumbImagePath = call.argument("thumbImagePath");
                    Integer webpageScene = call.argument("scene");
                    try {
                        shareWebpage(webpageUrl, title, description, thumbImagePath, 
                                webpageScene != null ? webpageScene : 0, result);
                    } catch (IOException e) {
                        result.error("SHARE_ERROR", "分享网页失败: " + e.getMessage(), null);
                    }
                    break;
                    
                case "pay":
                    // This appId is taken from the pay call itself, apart from the id given to
                    // registerApp; all seven fields reach PayReq as received, with null replaced
                    // by an empty string.
                    String payAppId = call.argument("appId");
                    if (payAppId == null) payAppId = "";
                    String partnerId = call.argument("partnerId");
                    if (partnerId == null) partnerId = "";
                    String prepayId = call.argument("prepayId");
                    if (prepayId == null) prepayId = "";
                    String packageValue = call.argument("packageValue");
                    if (packageValue == null) packageValue = "";
                    String nonceStr = call.argument("nonceStr");
                    if (nonceStr == null) nonceStr = "";
                    String timeStamp = call.argument("timeStamp");
                    if (timeStamp == null) timeStamp = "";
                    String sign = call.argument("sign");
                    if (sign == null) sign = "";
                    pay(payAppId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, result);
                    break;
                    
                default:
                    result.notImplemented();
                    break;
            }
        });
        
        // 设置渠道信息 MethodChannel
        channelMethodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL_INFO_CHANNEL
        );
        
        // Only getChannel is handled on this channel; any other method name gets notImplemented.
        channelMethodChannel.setMethodCallHandler((call, result) -> {
            if ("getChannel".equals(call.method)) {
                try {
                    String channel = getChannelFromManifest();
                    result.success(channel);
                } catch (Exception e) {
                    result.error("CHANNEL_ERROR", "获取渠道信息失败: " + e.getMessage(), null);
                }
            } else {
                result.notImplemented();
            }
        });
    }
    
    /**
     * 从 AndroidManifest.xml 读取渠道信息
     * 优先级：
     * 1. 从 application 的 meta-data 中的 CHANNEL 值获取
     * 2. 如果没有，返回 "default"
     * 
     * @return 渠道标识字符串
     */
    private String getChannelFromManifest() {
        try {
            // 从 application 的 meta-data 中获取渠道信息
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                getPackageName(),
                PackageManager.GET_META_DATA
            );
            
            if (appInfo.metaData != null) {
                // Bundle.getString returns null when the stored value is not a String, so a
                // numeric meta-data value such as 1001 also ends up as "default".
                String channelFromMetaData = appInfo.metaData.getString("CHANNEL");
                if (channelFromMetaData != null) {
                    return channelFromMetaData;
                }
            }
            
            // 如果没有从 meta-data 中获取到，返回默认值
            return "default";
        } catch (Exception e) {
            // Any lookup failure, such as NameNotFoundException, maps to "default" as well, so
            // this method never throws.
            return "default";
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onNewIntent(@NotNull Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent() return the newest one when this activity
        // is brought back instead of recreated.
        setIntent(intent);
    }
    
    /**
     * The id is saved first so isWeChatInstalled can build a temporary API from it after a
     * restart; apply() writes the preference asynchronously. Unlike that temporary API, this
     * instance is created with signature checking enabled by the third argument, true.
     */
    private void registerWeChat(String appId) {
        // 保存 AppID 到 SharedPreferences 以便在 API 未初始化时使用
        android.content.SharedPreferences prefs = getSharedPreferences("wechat_config", MODE_PRIVATE);
        prefs.edit().putString("wechat_app_id", appId).apply();
        
        // 创建或更新 IWXAPI 实例
        wxApi = WXAPIFactory.createWXAPI(this, appId, true);
        
        if (wxApi != null) {
            wxApi.registerApp(appId);
        }
    }
    
    private void sendAuth(String scope, String state, MethodChannel.Result result) {
        IWXAPI api = wxApi;
        // The check runs before any request object is built, so nothing is sent when it fails.
        if (api == null || !api.isWXAppInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null);
            return;
        }
        
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        
        IWXAPI currentApi = this.wxApi;
        if (currentApi != null) {
            currentApi.sendReq(req);
        }
        // Answers true as soon as the request is handed to sendReq; the login outcome is not part
        // of this reply.
        result.success(true);
    }
    
    private void shareText(String text, int scene, MethodChannel.Result result) {
        IWXAPI api = wxApi;
        if (api == null || !api.isWXAppInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null);
            return;
        }
        
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The shared text doubles as the message description.
        msg.description = text;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Each transaction tag is a type prefix followed by the millisecond clock; two requests
        // made in the same millisecond get the same tag.
        req.transaction = "text_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        
        IWXAPI currentApi = this.wxApi;
        if (currentApi != null) {
            currentApi.sendReq(req);
        }
        result.success(true);
    }
    
    private void shareImage(String imagePath, int scene, MethodChannel.Result result) throws IOException {
        IWXAPI api = wxApi;
        if (api == null || !api.isWXAppInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null);
            return;
        }
        
        // decodeFile returns null for a missing, unreadable or non-image file, including the empty
        // path used when the argument was absent.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        if (bmp == null) {
            result.error("IMAGE_LOAD_FAILED", "图片加载失败", null);
            return;
        }
        
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        
        // The image is scaled to exactly 150 by 150 whatever its aspect ratio, so a 600 by 300
        // image is shrunk by 4 horizontally and by 2 vertically in the thumbnail.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        // Passing true recycles the thumbnail bitmap once its PNG bytes have been written.
        byte[] thumbData = bmpToByteArray(thumbBmp, true);
        msg.thumbData = thumbData;
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        
        IWXAPI currentApi = this.wxApi;
        if (currentApi != null) {
            currentApi.sendReq(req);
        }
        result.success(true);
    }
    
    private void shareWebpage(String webpageUrl, String title, String description, 
                              String thumbImagePath, int scene, MethodChannel.Result result) throws IOException {
        IWXAPI api = wxApi;
        if (api == null || !api.isWXAppInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null);
            return;
        }
        
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = webpageUrl;
        
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = title;
        msg.description = description;
        
        // When the thumbnail cannot be decoded, the share goes ahead without thumbData instead of
        // failing.
        if (thumbImagePath != null && !thumbImagePath.isEmpty()) {
            Bitmap thumbBmp = BitmapFactory.decodeFile(thumbImagePath);
            if (thumbBmp != null) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbBmp, 150, 150, true);
                byte[] thumbData = bmpToByteArray(scaledBitmap, true);
                msg.thumbData = thumbData;
            }
        }
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        
        IWXAPI currentApi = this.wxApi;
        if (currentApi != null) {
            currentApi.sendReq(req);
        }
        result.success(true);
    }
    
    private void pay(String appId, String partnerId, String prepayId, String packageValue,
                     String nonceStr, String timeStamp, String sign, MethodChannel.Result result) {
        IWXAPI api = wxApi;
        if (api == null || !api.isWXAppInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "微信未安装", null);
            return;
        }
        
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        
        IWXAPI currentApi = this.wxApi;
        if (currentApi != null) {
            currentApi.sendReq(req);
        }
        // Like the other senders, this reports only that the payment request was dispatched.
        result.success(true);
    }
    
    private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling here is harmless because the encoded bytes are already in the stream.
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        // close() on a ByteArrayOutputStream has no effect, but it is declared to throw
        // IOException, which is why this method and its callers declare it too.
        output.close();
        return result;
    }
}
