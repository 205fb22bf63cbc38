/*
 * Stand-in for DCloud's WeChat pay callback activity: it handles the intent as
 * AbsWXCallbackActivity does, so payment responses are logged the same way.
 */
package io.dcloud.feature.payment.weixin;

public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {
}
