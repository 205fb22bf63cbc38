/*
 * Inherits all WeChat callback handling from AbsWXCallbackActivity and adds no behavior of its
 * own.
 */
package com.lormevex.xmbapp.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
