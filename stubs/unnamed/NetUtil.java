/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public final class NetUtil {
  public static int checkDuration(long duration, TimeUnit unit) {
    long millis = unit.toMillis(duration);
    if (duration < 0L || millis > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("duration out of range: " + duration + " " + unit);
    }
    return (int) millis;
  }

  public static void closeQuietly(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }
}
