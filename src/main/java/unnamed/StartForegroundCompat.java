/*
 * API 34+: startForeground under the status notification's ID 9031 with the foreground service
 * type that the manifest declares for the service.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class StartForegroundCompat {
  public static void start(Service service, Notification notification) {
    service.startForeground(9031, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
