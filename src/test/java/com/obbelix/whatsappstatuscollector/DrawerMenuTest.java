/*
 * Checks what each navigation drawer item starts, with Robolectric recording the activities
 * MainActivity starts instead of running them. Each test clears storage and WorkManager with
 * reset, then launches with storage granted. The helper choose opens the drawer, fires one item
 * through the menu, draws frames until the drawer's closing animation ends, and returns the intent
 * that item started. The fallback test makes unresolvable intents fail, so rating must take its
 * second route.
 */
package com.obbelix.whatsappstatuscollector;

import static com.obbelix.whatsappstatuscollector.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
        activity = launch(true).get();
    }

    /** Opens the drawer, taps the item and returns what it started; the drawer is closed after. */
    private Intent choose(int item) {
        // Passing false opens the drawer at once, with no animation, so only the close has to be
        // waited for.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        NavigationView menu = activity.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(item, 0);
        // The drawer's close is a drawn animation that moves only when frames are drawn, so idling
        // the looper alone would leave it open.
        frames(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each call sees
        // the intent of its own item as long as every earlier item started exactly one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsRateFeedbackPrivacyAndOtherApps() throws Exception {
        String market = "market://details?id=" + activity.getPackageName();
        // No resolver check is on in this test, so rating starts the market link for this package
        // directly.
        assertEquals(Uri.parse(market), choose(R.id.action_rate).getData());

        Intent chooser = choose(R.id.action_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The feedback text must hold the Android release, brand, model, manufacturer and "1.0",
        // each after a space; on failure the whole text is the message.
        for (String detail : new String[]{Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, Build.MANUFACTURER, "1.0"}) {
            assertTrue(text, text.contains(" " + detail));
        }

        Intent privacy = choose(R.id.action_privacy);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // Runs PrivacyActivity from the very intent the menu started, then reads which URL its
        // WebView loaded.
        WebView page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get().findViewById(R.id.privacy_view);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream policy = activity.getAssets().open("privacy_policy.html")) {
            // read returns -1 at end of file, so an empty policy asset fails here too.
            assertTrue(policy.read() > 0);
        }

        assertEquals(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"), choose(R.id.action_other_apps).getData());
    }

    @Test
    public void rateFallsBackToStorePageWithoutMarketApp() {
        String page = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the http store page gets a resolving activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With activity checks on, starting an intent that nothing resolves throws, so the market
        // link fails and rating must fall back to the store page.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertEquals(Uri.parse(page), choose(R.id.action_rate).getData());
    }
}
