/*
 * Acts as the Norrenix server for the tests on a MockWebServer and publishes that server's URL in
 * the norrenix.server system property when constructed. A request whose path starts with /app/ is
 * upgraded to a WebSocket. That socket greets the client with connection_established, confirms
 * each subscribe, and answers pings unless silent is set. Every other request gets the next queued
 * authResponses entry, or a fixed signature once the queue is empty. Tests read the frames the
 * client sent from received and push conversation events through the latest socket. They call
 * close after the service is torn down.
 */
package com.norrenix.app;

import java.io.IOException;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Plays norrenix.com on a MockWebServer: the Pusher socket on /app/KEY and POST /broadcasting/auth. */
final class FakeNorrenix extends Dispatcher {
  /**
   * Captures the channel name of a subscribe frame; in the client's frame the only channel key
   * sits inside data, so the first match is the one wanted.
   */
  private static final Pattern CHANNEL = Pattern.compile("\"channel\":\"([^\"]+)\"");
  final MockWebServer server = new MockWebServer();
  final List<String> received = new CopyOnWriteArrayList<>();
  final Deque<MockResponse> authResponses = new ConcurrentLinkedDeque<>();
  /**
   * Sockets that have not closed yet, so close can wait for the client side to finish before
   * shutting the server down.
   */
  private final Set<WebSocket> open = new CopyOnWriteArraySet<>();
  volatile WebSocket socket;
  /**
   * When true, client pings go unanswered, which lets a test run out the service's wait for a
   * pong.
   */
  volatile boolean silent;

  FakeNorrenix() throws IOException {
    server.setDispatcher(this);
    server.start();
    System.setProperty("norrenix.server", server.url("/").toString());
  }

  @Override public MockResponse dispatch(RecordedRequest request) {
    if (request.getPath().startsWith("/app/")) {
      return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        @Override public void onOpen(WebSocket webSocket, Response response) {
          open.add(webSocket);
          socket = webSocket;
          // The data is a JSON string holding socket_id 1.2 and an activity_timeout of 120
          // seconds, the interval the silent-socket test idles past.
          webSocket.send("{\"event\":\"pusher:connection_established\","
              + "\"data\":\"{\\\"socket_id\\\":\\\"1.2\\\",\\\"activity_timeout\\\":120}\"}");
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
          received.add(text);
          Matcher channel = CHANNEL.matcher(text);
          if (text.contains("pusher:subscribe") && channel.find()) {
            webSocket.send("{\"event\":\"pusher_internal:subscription_succeeded\",\"channel\":\""
                + channel.group(1) + "\",\"data\":\"{}\"}");
          } else if (text.contains("pusher:ping") && !silent) {
            webSocket.send("{\"event\":\"pusher:pong\",\"data\":{}}");
          }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
          // Answers the client's close so the handshake completes and onClosed removes the socket
          // from open.
          webSocket.close(code, reason);
        }

        @Override public void onClosed(WebSocket webSocket, int code, String reason) {
          open.remove(webSocket);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
          open.remove(webSocket);
        }
      });
    }
    // Every request not routed to /app/ ends here, so queued responses are handed to the following
    // auth POSTs in the order they were added.
    MockResponse auth = authResponses.poll();
    return auth != null ? auth : new MockResponse().setBody("{\"auth\":\"k:sig\"}");
  }

  void push(int conversationId, String data) {
    // quote turns data into a JSON string literal, which matches the double-encoded data that the
    // client parses a second time.
    socket.send("{\"event\":\"event\",\"channel\":\"private-conversation." + conversationId
        + "\",\"data\":" + org.json.JSONObject.quote(data) + "}");
  }

  void close() throws Exception {
    // Waits at most 500 rounds of 10 ms, about five seconds, for open sockets to close; shutdown
    // runs even if some remain.
    for (int wait = 0; wait < 500 && !open.isEmpty(); wait++) {
      Thread.sleep(10);
    }
    server.shutdown();
  }
}
