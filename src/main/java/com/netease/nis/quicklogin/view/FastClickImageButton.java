/*
 * An ImageButton that wraps each listener passed to setOnClickListener in a new FastClickListener,
 * so the listener registered with the superclass is always that wrapper and never the caller's own
 * listener.
 */
package com.netease.nis.quicklogin.view;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class FastClickImageButton extends ImageButton {
    private FastClickListener clickListener;

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        clickListener = new FastClickListener(l);
        super.setOnClickListener(clickListener);
    }

    protected FastClickImageButton() {
        super(null);
    }
}
