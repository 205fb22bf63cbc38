/*
 * Connects a Flutter app to the WeChat open SDK and reports a build channel value, using two
 * method channels set up in configureFlutterEngine. Calls on the WeChat channel are sent by method
 * name to helpers for payment, login and sharing. Each helper checks that WeChat is installed,
 * gets the shared IWXAPI through getOrCreateWxApi, builds an SDK request and answers with
 * success(true) once the request is handed over. The single wxApi field is created lazily and
 * cached. Its app ID comes from the call, then from the wechat_config preferences, then from a
 * fixed fallback, and registerWeChat saves that ID for later runs.
 */
package com.lormevex.xmbapp

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

class MainActivity: FlutterActivity() {
    /**
     * Channel name the Dart side must use exactly for WeChat calls, since method channels are
     * matched by name.
     */
    private val WECHAT_CHANNEL = "com.lormevex.xmbapp/wechat"
    /**
     * Separate channel that only answers getChannel.
     */
    private val CHANNEL_INFO_CHANNEL = "com.lormevex.xmbapp/channel"
    /**
     * Both channel fields are set in configureFlutterEngine and stay null before it runs.
     */
    private var methodChannel: MethodChannel? = null
    private var channelMethodChannel: MethodChannel? = null
    /**
     * Shared SDK handle, set only by registerWeChat; once set, getOrCreateWxApi returns it unless
     * the call passes a non-empty appId other than the one it was registered with.
     */
    private var wxApi: IWXAPI? = null

    // Fallback WeChat AppID, used when none is passed in or saved
    private val DEFAULT_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Adds nothing to the default setup; all channel wiring happens in configureFlutterEngine.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Converts a Bitmap to a PNG byte array
     */
    private fun bmpToByteArray(bitmap: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 is ignored by the encoder; for the 150x150
        // thumbnails built here, the size depends only on those pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        // Callers here pass true for the scaled thumbnail right after creating it, so its pixel
        // memory is freed once encoded.
        if (needRecycle) {
            bitmap.recycle()
        }
        // The bytes are copied out before close, and closing a ByteArrayOutputStream does not
        // affect them.
        val result = output.toByteArray()
        output.close()
        return result
    }

    /**
     * Reads the channel from the CHANNEL meta-data in AndroidManifest.xml
     */
    private fun getChannelFromManifest(): String {
        // Any failure in the lookup, such as NameNotFoundException, yields "default" instead of
        // propagating.
        return try {
            val appInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares no meta-data, and getString returns null
            // when CHANNEL is missing or not stored as a string; both cases give "default".
            appInfo.metaData?.getString("CHANNEL") ?: "default"
        } catch (e: Exception) {
            "default"
        }
    }
    
    /**
     * Gets or creates the WeChat API.
     * Returns the existing instance unless appId names another ID; otherwise creates and registers a new one.
     */
    private fun getOrCreateWxApi(appId: String? = null): IWXAPI? {
        // Return the existing instance directly
        if (wxApi != null && (appId.isNullOrEmpty() || appId == getSharedPreferences("wechat_config", MODE_PRIVATE).getString("wechat_app_id", null))) {
            // registerWeChat saved the ID of this instance; a call with a different appId falls
            // through and re-registers with it.
            return wxApi
        }
        
        // Read the appId saved in SharedPreferences
        val sharedPref = getSharedPreferences("wechat_config", MODE_PRIVATE)
        // Saved by registerWeChat, possibly in an earlier run. Precedence example: appId "" with
        // saved "wxA" gives "wxA"; appId null with nothing saved gives DEFAULT_WECHAT_APP_ID.
        val savedAppId = sharedPref.getString("wechat_app_id", null)
        
        // Use the given appId, else the saved one, else the default
        val effectiveAppId = appId?.takeIf { it.isNotEmpty() } 
            ?: savedAppId?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_WECHAT_APP_ID
        
        // Create and register
        registerWeChat(effectiveAppId)
        
        // Return the registered instance
        return wxApi
    }
    
    /**
     * Registers with WeChat
     */
    private fun registerWeChat(appId: String) {
        // Save the appId to SharedPreferences
        val sharedPref = getSharedPreferences("wechat_config", MODE_PRIVATE)
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // value, so a read right after sees it.
        sharedPref.edit().putString("wechat_app_id", appId).apply()
        
        // Each call replaces any cached instance, which is how the registerApp method switches
        // IDs; the third argument turns on the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this, appId, true)
        // The ID used here is the one getOrCreateWxApi will keep returning until registerWeChat
        // runs again.
        wxApi?.registerApp(appId)
    }
    
    /**
     * Checks whether WeChat is installed.
     * Checks through the API first, then through the package manager.
     */
    private fun isWeChatInstalled(appId: String? = null): Boolean {
        // Make sure the API is created and registered (with the given appId or the default)
        val api = getOrCreateWxApi(appId)
        
        // A null api counts as not installed.
        val isInstalledByApi = api?.isWXAppInstalled ?: false
        
        // If the API check fails, fall back to the package manager
        if (!isInstalledByApi) {
            // A false from the SDK is rechecked against the com.tencent.mm package, so true from
            // either source counts as installed.
            return isWeChatInstalledByPackageManager()
        }
        
        // Reached only when the SDK check returned true.
        return isInstalledByApi
    }
    
    /**
     * Checks whether WeChat is installed through the package manager (fallback)
     */
    private fun isWeChatInstalledByPackageManager(): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is absent, which the catch
        // turns into false; on Android 11 and later the result also depends on the app's declared
        // package visibility.
        return try {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flags one, so the
            // call is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo("com.tencent.mm", PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo("com.tencent.mm", 0)
            }
            // Reaching here means the lookup returned without throwing.
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Starts a WeChat payment
     */
    private fun pay(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        result: MethodChannel.Result
    ) {
        // Check whether WeChat is installed
        if (!isWeChatInstalled(appId)) {
            // Dart callers can match on the code string; the message is passed back unchanged.
            result.error("WECHAT_NOT_INSTALLED", "\u5fae\u4fe1\u672a\u5b89\u88c5", null)
            return
        }
        
        // Make sure the API is created and registered
        val api = getOrCreateWxApi(appId)
        
        // Every helper reports a missing instance with this same error code.
        if (api == null) {
            result.error("WECHAT_NOT_REGISTERED", "\u5fae\u4fe1SDK\u672a\u521d\u59cb\u5316", null)
            return
        }
        
        // Build the payment request
        val req = PayReq()
        // All seven values come straight from the Flutter call, with "" for any missing argument,
        // and none are checked here, so sign must already match the other fields.
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = packageValue
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        
        // Send the payment request
        api.sendReq(req)
        // success(true) only means sendReq was called; its return value is ignored and the payment
        // outcome is not reported through this result.
        result.success(true)
    }
    
    /**
     * Starts WeChat authorization (social login)
     */
    private fun sendAuth(scope: String, state: String, result: MethodChannel.Result) {
        // Called without an appId, so the cached, saved or fallback ID is used.
        if (!isWeChatInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "\u5fae\u4fe1\u672a\u5b89\u88c5", null)
            return
        }
        
        val api = getOrCreateWxApi()
        if (api == null) {
            result.error("WECHAT_NOT_REGISTERED", "\u5fae\u4fe1SDK\u672a\u521d\u59cb\u5316", null)
            return
        }
        
        val req = SendAuth.Req()
        // The dispatcher defaults scope to snsapi_userinfo; state is sent unchanged so the caller
        // can match the response to this request.
        req.scope = scope
        req.state = state
        api.sendReq(req)
        // As with pay, true means only that the request was handed to the SDK.
        result.success(true)
    }
    
    /**
     * Shares an image to WeChat
     */
    private fun shareImage(imagePath: String, scene: Int, result: MethodChannel.Result) {
        // Check whether WeChat is installed
        if (!isWeChatInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "\u5fae\u4fe1\u672a\u5b89\u88c5", null)
            return
        }
        
        // Make sure the API is created and registered
        val api = getOrCreateWxApi()
        
        if (api == null) {
            result.error("WECHAT_NOT_REGISTERED", "\u5fae\u4fe1SDK\u672a\u521d\u59cb\u5316", null)
            return
        }
        
        // Load the image
        val bitmap = BitmapFactory.decodeFile(imagePath)
        // decodeFile returns null for a missing or unreadable file and for an empty path, which is
        // what a missing imagePath becomes.
        if (bitmap == null) {
            result.error("IMAGE_LOAD_FAILED", "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25", null)
            return
        }
        
        // Build the WeChat image object
        val imageObject = WXImageObject(bitmap)
        
        // Build the WeChat media message
        val msg = WXMediaMessage()
        msg.mediaObject = imageObject
        
        // Set the thumbnail
        val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        msg.thumbData = bmpToByteArray(thumbBmp, true)
        
        // Build the send request
        val req = SendMessageToWX.Req()
        // The timestamp prefix tells requests apart, though two shares in the same millisecond
        // would get the same value.
        req.transaction = "img_${System.currentTimeMillis()}"
        req.message = msg
        req.scene = scene
        
        // Send the request
        api.sendReq(req)
        result.success(true)
    }
    
    /**
     * Shares text to WeChat
     */
    private fun shareText(text: String, scene: Int, result: MethodChannel.Result) {
        // Check whether WeChat is installed
        if (!isWeChatInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "\u5fae\u4fe1\u672a\u5b89\u88c5", null)
            return
        }
        
        // Make sure the API is created and registered
        val api = getOrCreateWxApi()
        
        if (api == null) {
            result.error("WECHAT_NOT_REGISTERED", "\u5fae\u4fe1SDK\u672a\u521d\u59cb\u5316", null)
            return
        }
        
        // Build the text object
        val textObject = WXTextObject()
        textObject.text = text
        
        // Build the WeChat media message
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        // The text is also used as the description.
        msg.description = text
        
        // Build the send request
        val req = SendMessageToWX.Req()
        // Same transaction scheme as shareImage, with a "text_" prefix.
        req.transaction = "text_${System.currentTimeMillis()}"
        req.message = msg
        req.scene = scene
        
        // Send the request
        api.sendReq(req)
        result.success(true)
    }
    
    /**
     * Shares a webpage to WeChat
     */
    private fun shareWebpage(
        webpageUrl: String,
        title: String,
        description: String,
        thumbImagePath: String?,
        scene: Int,
        result: MethodChannel.Result
    ) {
        // Check whether WeChat is installed
        if (!isWeChatInstalled()) {
            result.error("WECHAT_NOT_INSTALLED", "\u5fae\u4fe1\u672a\u5b89\u88c5", null)
            return
        }
        
        // Make sure the API is created and registered
        val api = getOrCreateWxApi()
        
        if (api == null) {
            result.error("WECHAT_NOT_REGISTERED", "\u5fae\u4fe1SDK\u672a\u521d\u59cb\u5316", null)
            return
        }
        
        // Build the webpage object
        val webpage = WXWebpageObject()
        webpage.webpageUrl = webpageUrl
        
        // Build the WeChat media message
        val msg = WXMediaMessage(webpage)
        // WXMediaMessage(webpage) already set the media object, so only title and description are
        // added here.
        msg.title = title
        msg.description = description
        
        // Set the thumbnail
        if (!thumbImagePath.isNullOrEmpty()) {
            // With a null or empty path, or a file that fails to decode, the message is sent with
            // no thumbData.
            val thumbBitmap = BitmapFactory.decodeFile(thumbImagePath)
            if (thumbBitmap != null) {
                val thumbBmp = Bitmap.createScaledBitmap(thumbBitmap, 150, 150, true)
                msg.thumbData = bmpToByteArray(thumbBmp, true)
            }
        }
        
        // Build the send request
        val req = SendMessageToWX.Req()
        // Same transaction scheme, with a "webpage_" prefix.
        req.transaction = "webpage_${System.currentTimeMillis()}"
        req.message = msg
        req.scene = scene
        
        // Send the request
        api.sendReq(req)
        result.success(true)
    }
    
    /**
     * Handles a new Intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent runs on an existing instance, so setIntent makes getIntent return the newest
        // Intent instead of the one that first started the activity.
        setIntent(intent)
    }

    /**
     * Method channel handlers installed here run on the platform main thread.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Flutter Method Channel - WeChat SDK calls
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, WECHAT_CHANNEL)
        // Missing string arguments become "" or a stated default before dispatch, so the helpers
        // never receive null except for thumbImagePath.
        methodChannel?.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "registerApp" -> {
                    // A missing appId is saved and registered as "", and the reply is true without
                    // checking what registerApp returned.
                    val appId = call.argument<String>("appId") ?: ""
                    registerWeChat(appId)
                    result.success(true)
                }
                "isWeChatInstalled" -> {
                    // Uses the cached or resolved app ID, never one from the call.
                    result.success(isWeChatInstalled())
                }
                "shareImage" -> {
                    val imagePath = call.argument<String>("imagePath") ?: ""
                    // A missing scene defaults to WXSceneSession, and any other integer is passed
                    // to the SDK unchecked.
                    val scene = call.argument<Int>("scene") ?: SendMessageToWX.Req.WXSceneSession
                    shareImage(imagePath, scene, result)
                }
                "shareText" -> {
                    val text = call.argument<String>("text") ?: ""
                    val scene = call.argument<Int>("scene") ?: SendMessageToWX.Req.WXSceneSession
                    shareText(text, scene, result)
                }
                "shareWebpage" -> {
                    val webpageUrl = call.argument<String>("webpageUrl") ?: ""
                    val title = call.argument<String>("title") ?: ""
                    val description = call.argument<String>("description") ?: ""
                    // Left nullable so shareWebpage can skip the thumbnail.
                    val thumbImagePath = call.argument<String>("thumbImagePath")
                    val scene = call.argument<Int>("scene") ?: SendMessageToWX.Req.WXSceneSession
                    shareWebpage(webpageUrl, title, description, thumbImagePath, scene, result)
                }
                "pay" -> {
                    // Only pay passes its own appId down; an instance cached under another ID is
                    // replaced by one registered with it.
                    val appId = call.argument<String>("appId") ?: ""
                    val partnerId = call.argument<String>("partnerId") ?: ""
                    val prepayId = call.argument<String>("prepayId") ?: ""
                    val packageValue = call.argument<String>("packageValue") ?: ""
                    val nonceStr = call.argument<String>("nonceStr") ?: ""
                    val timeStamp = call.argument<String>("timeStamp") ?: ""
                    val sign = call.argument<String>("sign") ?: ""
                    pay(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, result)
                }
                "sendAuth" -> {
                    // Unlike the other arguments, a missing scope falls back to snsapi_userinfo
                    // instead of "".
                    val scope = call.argument<String>("scope") ?: "snsapi_userinfo"
                    val state = call.argument<String>("state") ?: ""
                    sendAuth(scope, state, result)
                }
                else -> {
                    // Unknown names get notImplemented, which the Dart side receives as a
                    // MissingPluginException.
                    result.notImplemented()
                }
            }
        }
        
        // Flutter Method Channel - channel info
        channelMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_INFO_CHANNEL)
        channelMethodChannel?.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "getChannel" -> {
                    // getChannelFromManifest already catches its own exceptions, so this catch
                    // covers only failures outside it.
                    try {
                        val channel = getChannelFromManifest()
                        result.success(channel)
                    } catch (e: Exception) {
                        // The message is a fixed prefix followed by the exception's message.
                        result.error("CHANNEL_ERROR", "\u83b7\u53d6\u6e20\u9053\u4fe1\u606f\u5931\u8d25: ${e.message}", null)
                    }
                }
                else -> {
                    // getChannel is the only method this channel answers.
                    result.notImplemented()
                }
            }
        }
    }
    
}
