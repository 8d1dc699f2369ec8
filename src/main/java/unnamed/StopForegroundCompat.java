/*
 * API 24+: leaves the foreground and removes the status notification.
 */
package unnamed;

import android.app.Service;

public final class StopForegroundCompat {
  public static void stop(Service service) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
  }
}
