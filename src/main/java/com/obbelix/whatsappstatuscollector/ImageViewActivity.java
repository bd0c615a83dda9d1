/*
 * Shows one image file in a transparent WebView, with pinch zoom on and the on-screen zoom buttons
 * hidden; the file path arrives in the "file_path" extra.
 */
package com.obbelix.whatsappstatuscollector;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ImageViewActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_view);
    if (getIntent() != null) {
      String filePath = getIntent().getStringExtra("file_path");

      WebView webView = findViewById(R.id.imageView);
      webView.setBackgroundColor(Color.TRANSPARENT);
      WebSettings webSettings = webView.getSettings();
      webSettings.setUseWideViewPort(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setBuiltInZoomControls(true);
      // The smallest initial scale together with the wide viewport makes a large image open zoomed
      // out instead of at full size.
      webView.setInitialScale(1);
      webView.loadUrl("file:///" + filePath);

    }
  }

}
