/*
 * Clickable text span that passes a tap on to the activity's openWebPage with the URL fixed at
 * construction; addLink creates one for each highlighted range.
 */
package com.lormevex.xmbapp;

import android.text.style.ClickableSpan;
import android.view.View;

public final class PrivacySplashActivity$showPrivacyDialog$addLink$clickableSpan$1 extends ClickableSpan {
    final PrivacySplashActivity activity;
    final String url;

    public PrivacySplashActivity$showPrivacyDialog$addLink$clickableSpan$1(PrivacySplashActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        activity.openWebPage(url);
    }
}
