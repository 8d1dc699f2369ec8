/*
 * Builders and look-ups for the three channels that BackgroundNotificationService.onCreate makes
 * (API 26+). A look-up returns null when the channel does not exist.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationChannels {
  public static Notification.Builder statusBuilder(Context context) {
    return new Notification.Builder(context, "norrenix_background_connection");
  }

  public static Notification.Builder messageBuilder(Context context) {
    return new Notification.Builder(context, "norrenix_messages");
  }

  public static Notification.Builder callBuilder(Context context) {
    return new Notification.Builder(context, "norrenix_calls");
  }

  public static NotificationChannel messageChannel(NotificationManager manager) {
    return manager.getNotificationChannel("norrenix_messages");
  }

  public static NotificationChannel callChannel(NotificationManager manager) {
    return manager.getNotificationChannel("norrenix_calls");
  }
}
