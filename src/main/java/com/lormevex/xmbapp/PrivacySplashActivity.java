/*
 * Shows a full-screen privacy consent dialog at launch until the user agrees, then hands over to
 * MainActivity. onCreate checks the stored agreement flag first. If the flag is set, it starts
 * MainActivity and finishes at once. Otherwise it draws a white background, hides the system bars
 * and opens the dialog, whose text carries colored spans that open agreement pages through
 * openWebPage. Agreeing stores the flag and starts MainActivity; declining, or pressing back while
 * the dialog shows, finishes the activity without storing anything.
 */
package com.lormevex.xmbapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class PrivacySplashActivity extends Activity {
    public static final Companion Companion = new Companion(null);

    private static final String PRIVACY_PREFS_NAME = "privacy_prefs";
    private static final String PRIVACY_AGREED_KEY = "privacy_agreed";
    /**
     * Legacy flags for sticky immersive full screen. Both hide methods fall back to these when the
     * insets controller path is not taken.
     */
    private static final int IMMERSIVE_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Set when the dialog is built and cleared when either button closes it; onBackPressed reads
     * it.
     */
    private Dialog privacyDialog = null;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Hides the status and navigation bars by one of two paths, chosen by API level and
     * manufacturer. Any exception is logged rather than thrown, so a failure leaves the bars
     * showing but does not stop the screen.
     */
    private final void hideSystemUI() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            
            int sdkVersion = Build.VERSION.SDK_INT;
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            
            if (sdkVersion >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
            }
            
            // Huawei devices fall back to the legacy system UI flags
            boolean isNotHuawei = Build.MANUFACTURER == null || !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
            // From API R on, the insets controller hides both kinds of bar, and the
            // transient-by-swipe behaviour lets a swipe show them briefly before they hide again.
            if (isNotHuawei && sdkVersion >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars());
                    controller.hide(WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_SYSTEM_UI_FLAGS);
            }
        } catch (Exception e) {
            Log.e("PrivacySplash", "Failed to hide system UI: " + e.getMessage(), e);
        }
    }

    /**
     * Applies the legacy immersive setup only on the targeted devices. When reflection on the
     * vendor build class works, the returned brand string decides; when it throws, a manufacturer
     * check plus API P decides.
     */
    private final void hideSystemUIForHarmonyOS() {
        try {
            try {
                Class<?> buildExClass = Class.forName("com.huawei.android.os.BuildEx");
                Object brand = buildExClass.getMethod("getOsBrand").invoke(null);
                // A null or non-String brand returns without touching the window, and so does a
                // brand that lacks the checked substring, compared without regard to case.
                String osBrand = brand instanceof String ? (String) brand : null;
                if (osBrand == null) return;
                if (!StringsKt.contains(osBrand, "harmony", true)) return;
            } catch (Exception e) {
                // Any reflective failure, such as the class or method being absent, ends up here.
                // The method carries on only for the matching manufacturer on API P (28) or later.
                if (Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Proceed to hide UI
                } else {
                    return;
                }
            }

            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                int sdkVersion = Build.VERSION.SDK_INT;
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                if (sdkVersion >= Build.VERSION_CODES.O) {
                    getWindow().setNavigationBarColor(Color.TRANSPARENT);
                }
                getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_SYSTEM_UI_FLAGS);
            } catch (Exception e) {
                Log.e("PrivacySplash", "Failed to hide system UI for HarmonyOS: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("PrivacySplash", "Failed to hide system UI for HarmonyOS: " + e.getMessage(), e);
        }
    }

    private final boolean isPrivacyAgreed() {
        // With no stored value this reads false, so the dialog shows.
        return getSharedPreferences(PRIVACY_PREFS_NAME, MODE_PRIVATE).getBoolean(PRIVACY_AGREED_KEY, false);
    }

    /**
     * While the dialog is tracked and showing, back finishes the activity instead of running the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (this.privacyDialog != null && this.privacyDialog.isShowing()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate and before any content view, because
        // requestWindowFeature must be called before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        super.onCreate(savedInstanceState);
        
        // After an earlier agreement the dialog is skipped entirely; return stops the rest of
        // onCreate from running.
        if (isPrivacyAgreed()) {
            startMainActivity();
            finish();
            return;
        }
        
        FrameLayout backgroundView = new FrameLayout(this);
        backgroundView.setBackgroundColor(Color.WHITE);
        setContentView(backgroundView);
        
        // The brand-specific hiding runs at once. The general hiding is posted so it runs after
        // the decor view is attached, and it runs a second time 100 ms later.
        hideSystemUIForHarmonyOS();
        
        getWindow().getDecorView().post(() -> {
            hideSystemUI();
            getWindow().getDecorView().postDelayed(() -> hideSystemUI(), 100L);
        });
        
        showPrivacyDialog();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private final void showPrivacyDialog() {
        Dialog dialog = new Dialog(this);
        // Back presses and outside taps cannot cancel it, so it closes only through the two
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        
        View dialogView = LayoutInflater.from(this).inflate(R.layout.privacy_dialog, null);
        TextView dialogContent = dialogView.findViewById(R.id.privacy_content);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);
        Button btnDisagree = dialogView.findViewById(R.id.btn_disagree);
        
        String fullText = getString(R.string.privacy_dialog_content);
        SpannableString spannable = new SpannableString(fullText);
        
        // Each phrase variant is linked, so both bracket styles point to the same pages. A phrase
        // that is absent from the text adds nothing.
        addLink(fullText, spannable, this, "《服务协议》", "https://docs.example/wiki/terms");
        addLink(fullText, spannable, this, "《用户协议》", "https://docs.example/wiki/terms");
        addLink(fullText, spannable, this, "\"服务协议\"", "https://docs.example/wiki/terms");
        addLink(fullText, spannable, this, "\"用户协议\"", "https://docs.example/wiki/terms");
        addLink(fullText, spannable, this, "《隐私政策》", "https://docs.example/wiki/privacy");
        
        // Layout fixes
        dialogContent.setSingleLine(false);
        // Unlimited lines, no ellipsis and full width let the whole spanned text show. The posted
        // requestLayout measures the view again after its first layout.
        dialogContent.setMaxLines(Integer.MAX_VALUE);
        dialogContent.setEllipsize(null);
        ViewGroup.LayoutParams lp = dialogContent.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialogContent.setLayoutParams(lp);
        
        dialogContent.setText(spannable);
        // LinkMovementMethod routes taps to the ClickableSpans, and the transparent highlight
        // removes the pressed background from a tapped link.
        dialogContent.setMovementMethod(LinkMovementMethod.getInstance());
        dialogContent.setHighlightColor(Color.TRANSPARENT);
        dialogContent.post(() -> dialogContent.requestLayout());
        
        dialog.setContentView(dialogView);
        Log.d("PrivacySplash", "Button disagree: " + (btnDisagree != null) + ", agree: " + (btnAgree != null));
        Log.d("PrivacySplash", "Button disagree visibility: " + (btnDisagree != null ? btnDisagree.getVisibility() : null) + ", agree visibility: " + (btnAgree != null ? btnAgree.getVisibility() : null));
        
        // The dialog window is made transparent and fills the parent in both directions, so only
        // the inflated layout is drawn.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
            attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            window.setAttributes(attrs);
        }
        
        dialog.setOnShowListener(dialogInterface -> {
            Log.d("PrivacySplash", "Dialog shown, Button disagree: " + (btnDisagree != null ? btnDisagree.getVisibility() : null) + ", agree: " + (btnAgree != null ? btnAgree.getVisibility() : null));
            if (btnDisagree != null) btnDisagree.setVisibility(View.VISIBLE);
            if (btnAgree != null) btnAgree.setVisibility(View.VISIBLE);
        });
        
        this.privacyDialog = dialog;
        
        // Declining stores nothing, so the dialog appears again at the next launch.
        btnDisagree.setOnClickListener(v -> {
            Toast.makeText(this, getString(R.string.privacy_dialog_exit), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            this.privacyDialog = null;
            finish();
        });
        
        btnAgree.setOnClickListener(v -> {
            // The flag is written before the switch so that later launches skip the dialog.
            // MainActivity starts 100 ms after the dismissal.
            setPrivacyAgreed(true);
            dialog.dismiss();
            this.privacyDialog = null;
            getWindow().getDecorView().postDelayed(() -> {
                startMainActivity();
                finish();
            }, 100L);
        });
        
        dialog.show();
    }

    // Turns every occurrence of highlight in fullText into a colored link to url
    private static void addLink(String fullText, SpannableString spannable, PrivacySplashActivity activity, String highlight, String url) {
        // The search is case-sensitive. For a 6-character phrase found at index 10, the spans
        // cover 10 to 16 and the next search starts at 16, so matches never overlap.
        int index = StringsKt.indexOf(fullText, highlight, 0, false);
        while (index >= 0) {
            int end = index + highlight.length();
            // Text typed at either edge is not included in the span.
            spannable.setSpan(new PrivacySplashActivity$showPrivacyDialog$addLink$clickableSpan$1(activity, url), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The color span covers the same range as the clickable span, so every linked phrase
            // is colored.
            spannable.setSpan(new ForegroundColorSpan(-12941569), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = StringsKt.indexOf(fullText, highlight, end, false);
        }
    }

    /**
     * Opens url with an ACTION_VIEW intent. If startActivity throws, for instance when no app can
     * handle the link, a short toast is shown instead of the app crashing.
     */
    final void openWebPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    private final void setPrivacyAgreed(boolean agreed) {
        // apply writes in the background; it uses the same file and key that isPrivacyAgreed
        // reads.
        getSharedPreferences(PRIVACY_PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(PRIVACY_AGREED_KEY, agreed)
                .apply();
    }

    private final void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity becomes the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Replaces the default activity transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
