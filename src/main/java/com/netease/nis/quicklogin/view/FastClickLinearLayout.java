/*
 * A LinearLayout that wraps each listener passed to setOnClickListener in a new FastClickListener
 * and registers that wrapper with the superclass in its place.
 */
package com.netease.nis.quicklogin.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class FastClickLinearLayout extends LinearLayout {
    private FastClickListener clickListener;

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        clickListener = new FastClickListener(l);
        super.setOnClickListener(clickListener);
    }
    protected FastClickLinearLayout() {
        super(null);
    }
}
