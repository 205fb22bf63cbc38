/*
 * Stand-in for DCloud's WeChat callback activity, which no registry here serves. It hands the
 * intent it is started or restarted with to the WeChat SDK, logs the request or response that
 * WeChat sent, and finishes.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AbsWXCallbackActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXCallback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        boolean handled = WXAPIFactory.createWXAPI(this, null, false).handleIntent(intent, this);
        Log.i(TAG, "handleIntent: " + handled);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(TAG, "onReq: type=" + req.getType() + ", transaction=" + req.transaction);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp: type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);
    }
}
