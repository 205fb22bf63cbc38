/*
 * An ImageView whose setOnClickListener wraps the given listener, even a null one, in a new
 * FastClickListener and registers that wrapper with the superclass in its place. The three
 * constructors only pass their arguments through.
 */
package com.netease.nis.quicklogin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

@SuppressLint("AppCompatCustomView")
public class FastClickImageView extends ImageView {
    /**
     * Holds the wrapper made by the latest setOnClickListener call.
     */
    private FastClickListener clickListener;

    public FastClickImageView(Context context) {
        super(context);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        clickListener = new FastClickListener(l);
        super.setOnClickListener(clickListener);
    }

    public FastClickImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastClickImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
