/*
 * Robolectric tests of the privacy splash. On a first run it shows a dialog whose text holds two
 * clickable links. Agreeing stores privacy_agreed in privacy_prefs and starts MainActivity, while
 * disagreeing shows a toast and finishes. A stored agreement skips the dialog. Started activities
 * are read from the splash's shadow instead of being launched, so each assertion sees the intent
 * the splash asked for.
 */
package com.lormevex.xmbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivacySplashActivityTest {
    /**
     * Collects every ClickableSpan across the whole content text. The cast holds only while the
     * content is set as spanned text.
     */
    private static ClickableSpan[] links(Dialog dialog) {
        TextView content = dialog.findViewById(R.id.privacy_content);
        Spanned text = (Spanned) content.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void firstRunShowsBothLinksAndAgreeStartsMainActivity() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Two links are expected, and the last one is the privacy link.
        assertEquals(2, links(dialog).length);

        dialog.findViewById(R.id.btn_agree).performClick();
        // Runs the main-looper work queued within the next 100 ms, so a start posted after the
        // click, not run inside it, still happens before the asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(splash.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false));
    }

    @Test
    public void disagreeShowsToastAndFinishes() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();

        assertEquals(splash.getString(R.string.privacy_dialog_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Disagreeing must start nothing, so no MainActivity intent is recorded.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void secondLaunchSkipsTheDialog() {
        // commit() writes at once, so the flag is already stored when the splash is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_agreed", true).commit();
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class).setup().get();

        // No dialog was shown in this test, so getLatestDialog stays null.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyLinkOpensTheBrowser() {
        PrivacySplashActivity splash = Robolectric.buildActivity(PrivacySplashActivity.class).setup().get();
        ClickableSpan[] links = links(ShadowDialog.getLatestDialog());
        // The last span is the privacy link. It gets a null view, so its onClick must not use the
        // view.
        links[links.length - 1].onClick(null);

        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The ACTION_VIEW intent carries the privacy page address as its data.
        assertEquals("https://docs.example/wiki/privacy", view.getDataString());
    }
}
