/*
 * Robolectric tests that feed each WeChat entry activity an intent like the one WeChat sends back
 * with a response. The callback helper packs the response into a bundle and lets the SDK's
 * MMessageActV2.send start the entry activity; Robolectric records that start instead of running
 * it. The recorded intent then builds the activity. The test checks the WXCallback log for an
 * onResp line with the response's type and error code, and checks that the activity finished.
 */
package com.lormevex.xmbapp.wxapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {
    /** The intent WeChat sends back to the given entry activity with the response. */
    private static Intent callback(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity from the application. Robolectric records that intent, and
        // getNextStartedActivity returns it.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertHandledAndFinished(Class<? extends Activity> entry, BaseResp resp) {
        Activity activity = Robolectric.buildActivity(entry, callback(entry, resp)).setup().get();
        // Matches by prefix because the onResp log line goes on with errStr after the error code.
        assertTrue(ShadowLog.getLogsForTag("WXCallback").stream()
                .anyMatch(log -> log.msg.startsWith("onResp: type=" + resp.getType() + ", errCode=" + resp.errCode)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void entryActivityHandsTheLoginResponseToTheSdkAndFinishes() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // A cancelled login must also reach onResp and finish, not only a success.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertHandledAndFinished(WXEntryActivity.class, resp);
    }

    @Test
    public void payEntryActivityHandsThePayResponseToTheSdkAndFinishes() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        assertHandledAndFinished(WXPayEntryActivity.class, resp);
    }
}
