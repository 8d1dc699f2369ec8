/*
 * The Pusher protocol 7 client of one socket. Every callback first compares its generation with
 * the service's, so the events of a socket that has since been replaced are ignored. Frames are
 * JSON {"event", "channel", "data"}, where data is usually a JSON string to parse again.
 */
package unnamed;

import com.norrenix.app.BackgroundNotificationService;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketListener {
  private static final String CHANNEL_PREFIX = "private-conversation.";

  private final BackgroundNotificationService service;
  private final long generation;

  public SocketListener(BackgroundNotificationService service, long generation) {
    this.service = service;
    this.generation = generation;
  }

  public void onOpen(WebSocketConnection connection) {
  }

  public void onMessage(WebSocketConnection connection, String text) {
    if (generation != service.generation) {
      return;
    }
    // Any frame counts as activity and restarts the wait before the next ping.
    service.lastActivity = System.currentTimeMillis();
    service.mainHandler.removeCallbacks(service.cleanupTask);
    service.mainHandler.removeCallbacks(service.timeoutTask);
    service.mainHandler.postDelayed(service.timeoutTask, service.idleTimeout);
    try {
      JSONObject frame = new JSONObject(text);
      String event = frame.optString("event");
      String channel = frame.optString("channel");
      Object raw = frame.opt("data");
      JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
          : raw instanceof String ? new JSONObject((String) raw) : new JSONObject();
      if ("pusher:connection_established".equals(event)) {
        if (data.has("activity_timeout")) {
          service.idleTimeout = data.getLong("activity_timeout") * 1000L;
        }
        BackgroundNotificationService.connected = true;
        service.showStatus("Connected to Norrenix");
        String socketId = data.optString("socket_id");
        // fetchAuthSignature blocks, so the subscriptions run on the service's executor.
        service.executor.execute(() -> subscribe(connection, socketId));
      } else if ("pusher_internal:subscription_succeeded".equals(event)) {
        if (channel.startsWith(CHANNEL_PREFIX)) {
          int conversationId = Integer.parseInt(channel.substring(CHANNEL_PREFIX.length()));
          synchronized (service.activeConversationIds) {
            service.activeConversationIds.add(conversationId);
          }
        }
      } else if ("pusher:ping".equals(event)) {
        connection.send("{\"event\":\"pusher:pong\",\"data\":{}}");
      } else if ("pusher:error".equals(event)) {
        // Codes 4000 to 4099 tell the client not to reconnect.
        int code = data.optInt("code");
        if (code >= 4000 && code <= 4099) {
          service.stopping = true;
          service.showStatus(data.optString("message"));
        }
      } else if (channel.startsWith(CHANNEL_PREFIX)) {
        if (data.optJSONObject("message") != null) {
          service.showMessageNotification(data);
        } else if (data.has("call_id")) {
          service.handleSignal(data);
        }
      }
    } catch (JSONException | NumberFormatException ignored) {
      // A frame that can't be read is dropped.
    }
  }

  private void subscribe(WebSocketConnection connection, String socketId) {
    JSONObject config = service.config;
    if (config == null) {
      return;
    }
    for (int conversationId : BackgroundNotificationService.parseConversationIds(config)) {
      String channel = CHANNEL_PREFIX + conversationId;
      JSONObject auth = service.fetchAuthSignature(socketId, channel);
      if (auth == null) {
        service.showStatus("Sign in to Norrenix to receive notifications");
        continue;
      }
      try {
        JSONObject data = new JSONObject().put("channel", channel).put("auth", auth.optString("auth"));
        connection.send(new JSONObject().put("event", "pusher:subscribe").put("data", data).toString());
      } catch (JSONException ignored) {
      }
    }
  }

  public void onClosed(WebSocketConnection connection, int code, String reason) {
    dropped();
  }

  public void onFailure(WebSocketConnection connection, Throwable failure) {
    dropped();
  }

  private void dropped() {
    if (generation != service.generation) {
      return;
    }
    BackgroundNotificationService.connected = false;
    if (!service.stopping) {
      service.mainHandler.post(service.cleanupTask);
    }
  }
}
