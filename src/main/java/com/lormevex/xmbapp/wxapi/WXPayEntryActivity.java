/*
 * Inherits all WeChat payment-result handling from AbsWXPayCallbackActivity and adds nothing of
 * its own.
 */
package com.lormevex.xmbapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
