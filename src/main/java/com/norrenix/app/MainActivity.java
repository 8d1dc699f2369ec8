/*
 * Shows norrenix.com in a WebView, whose session cookies the background service sends with its
 * broadcasting/auth requests, and reports whether it is in the foreground. The page turns the
 * background notifications on and off through the NorrenixAndroid JavaScript interface.
 */
package com.norrenix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class MainActivity extends Activity {
  /**
   * True from onResume to onPause; the service shows no alerts while the app is in front.
   */
  public static volatile boolean inForeground;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "NorrenixAndroid");
    setContentView(webView);
    webView.loadUrl("https://norrenix.com/");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    inForeground = true;
  }

  @Override protected void onPause() {
    inForeground = false;
    super.onPause();
  }

  @JavascriptInterface public void enableBackgroundNotifications(String configJson) {
    getSharedPreferences(BackgroundNotificationService.PREFS, MODE_PRIVATE).edit()
        .putBoolean(BackgroundNotificationService.KEY_ENABLED, true).apply();
    Intent intent = new Intent(this, BackgroundNotificationService.class)
        .putExtra("background_notification_config", configJson);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }

  @JavascriptInterface public void disableBackgroundNotifications() {
    getSharedPreferences(BackgroundNotificationService.PREFS, MODE_PRIVATE).edit()
        .putBoolean(BackgroundNotificationService.KEY_ENABLED, false).apply();
    startService(new Intent(this, BackgroundNotificationService.class)
        .setAction(BackgroundNotificationService.ACTION_STOP));
  }
}
