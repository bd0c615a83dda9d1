/*
 * Loads the bundled privacy policy HTML from the app's assets folder into a WebView and gives that
 * view focus.
 */
package com.obbelix.whatsappstatuscollector;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/*
    Shows privacy policy page
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        WebView privacyView = findViewById(R.id.privacy_view);
        privacyView.loadUrl("file:///android_asset/privacy_policy.html");
        // Focus lets keyboard and directional keys scroll the page.
        privacyView.requestFocus();
    }

}
