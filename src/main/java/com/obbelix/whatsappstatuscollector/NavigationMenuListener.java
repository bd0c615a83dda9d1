/*
 * Handles taps in the navigation drawer, where each menu id launches the store page, a feedback
 * email chooser, the privacy screen or the developer listing, and then the drawer is closed. The
 * context is held weakly, and when an item is tapped it must still be alive and must be the
 * MainActivity.
 */
package com.obbelix.whatsappstatuscollector;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;

public class NavigationMenuListener implements NavigationView.OnNavigationItemSelectedListener {
    private WeakReference<Context> contextRef;

    NavigationMenuListener(Context context, boolean rtl) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Adds NO_HISTORY so the launched page is not kept in the back stack, and MULTIPLE_TASK so it
     * opens in a task of its own rather than on top of this app.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getActivityFlags() {
        int flags;
        // Both flags share the same value; the newer name is used from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        else flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        return flags | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
    }

    private void openDeveloperPage() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(getActivityFlags());
        // If no app can view the link, the exception is only printed and nothing opens.
        try {
            contextRef.get().startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_CC, "");
        // Any failure here, from a missing package entry to no email app being installed, is
        // caught and only logged with its message.
        try {
            PackageInfo packageInfo = contextRef.get().getPackageManager().getPackageInfo(contextRef.get().getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            intent.putExtra(Intent.EXTRA_SUBJECT, contextRef.get().getString(R.string.feedback_for_app));
            // The body lists the OS version, brand, model, manufacturer and app version, each
            // preceded by its localized label string.
            intent.putExtra(Intent.EXTRA_TEXT, contextRef.get().getString(R.string.feedback_device_os) + " " + contextRef.get().getString(R.string.feedback_device_version) + " " + Build.VERSION.RELEASE + contextRef.get().getString(R.string.feedback_device_brand) + " " + Build.BRAND + contextRef.get().getString(R.string.feedback_device_model) + " " + Build.MODEL + contextRef.get().getString(R.string.feedback_device_manufacturer) + " " + Build.MANUFACTURER + contextRef.get().getString(R.string.feedback_app_version) + " " + appVersion);
            // The rfc822 type narrows the chooser to apps that handle email.
            intent.setType("message/rfc822");
            contextRef.get().startActivity(Intent.createChooser(intent, contextRef.get().getString(R.string.choose_email_client)));
        } catch (Exception e) {
            Log.d("OpenFeedback", e.getMessage());
        }
    }

    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + contextRef.get().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(getActivityFlags());
        // The market scheme opens the store app directly. If no app handles it, the web page is
        // tried without the extra flags, and a second failure is only logged.
        try {
            contextRef.get().startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                contextRef.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + contextRef.get().getPackageName())));
            } catch (ActivityNotFoundException e2) {
                Log.e("rateThisApp", "rateThisApp: R.string.error_no_app_found ");
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_rate) {
            rateApp();
        } else if (menuItem.getItemId() == R.id.action_feedback) {
            sendFeedbackEmail();
        } else if (menuItem.getItemId() == R.id.action_privacy) {
            Intent toPrivacy = new Intent(contextRef.get(), PrivacyActivity.class);
            contextRef.get().startActivity(toPrivacy);
        } else if (menuItem.getItemId() == R.id.action_other_apps) {
            openDeveloperPage();
        }

        // The cast needs the listener's context to be MainActivity so that its drawerLayout can be
        // closed. Returning true marks the item as handled for every id, including ids that
        // matched no branch.
        MainActivity activity = (MainActivity) contextRef.get();
        activity.drawerLayout.closeDrawers();
        return true;
    }
}
