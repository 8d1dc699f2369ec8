/*
 * The Runnables that BackgroundNotificationService posts on its mainHandler, told apart by kind:
 * 5 reconnectTask, 0 keepAliveTask, 1 timeoutTask, 2 cleanupTask.
 */
package unnamed;

import com.norrenix.app.BackgroundNotificationService;

public final class ServiceTask implements Runnable {
  private static final long PONG_WAIT_MS = 30000L;

  private final BackgroundNotificationService service;
  private final int kind;

  public ServiceTask(BackgroundNotificationService service, int kind) {
    this.service = service;
    this.kind = kind;
  }

  @Override public void run() {
    switch (kind) {
      case 5:
        // connect, not reconnect, so the backoff that scheduleReconnect doubles keeps growing.
        service.connect();
        break;
      case 0:
        if (service.config != null && !service.stopping && !BackgroundNotificationService.connected) {
          service.reconnect();
        }
        break;
      case 1:
        // The server was silent for the activity timeout: ping it and wait for an answer.
        WebSocketConnection socket = service.socket;
        if (socket != null) {
          socket.send("{\"event\":\"pusher:ping\",\"data\":{}}");
          service.mainHandler.postDelayed(service.cleanupTask, PONG_WAIT_MS);
        }
        break;
      case 2:
        // No answer came, or the socket dropped: drop it and retry on the backoff.
        service.disconnect();
        service.showStatus("Connection lost. Reconnecting to Norrenix");
        service.scheduleReconnect();
        break;
      default:
        break;
    }
  }
}
