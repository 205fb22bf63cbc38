package com.netease.nis.quicklogin.view;

import android.os.SystemClock;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Passes a click on to the wrapped listener, but drops clicks that come within
 * MIN_CLICK_INTERVAL_MS of the last one passed on, so a quick double tap acts once.
 */
public class FastClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_INTERVAL_MS = 500L;

    private final View.OnClickListener listener;
    private long lastClickTime = -1L;

    public FastClickListener(@Nullable View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        listener.onClick(v);
    }
}
