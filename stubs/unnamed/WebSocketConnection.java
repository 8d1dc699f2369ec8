/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** One WebSocket; it passes OkHttp's callbacks on to its SocketListener. */
public final class WebSocketConnection extends WebSocketListener {
  private final SocketListener listener;
  volatile WebSocket delegate;

  WebSocketConnection(SocketListener listener) {
    this.listener = listener;
  }

  public void close(int code, String reason) {
    delegate.close(code, reason);
  }

  public boolean send(String text) {
    return delegate.send(text);
  }

  @Override public void onOpen(WebSocket webSocket, Response response) {
    delegate = webSocket;
    listener.onOpen(this);
  }

  @Override public void onMessage(WebSocket webSocket, String text) {
    delegate = webSocket;
    listener.onMessage(this, text);
  }

  // Answering the server's close lets the socket complete its close and report onClosed.
  @Override public void onClosing(WebSocket webSocket, int code, String reason) {
    webSocket.close(code, reason);
  }

  @Override public void onClosed(WebSocket webSocket, int code, String reason) {
    listener.onClosed(this, code, reason);
  }

  @Override public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
    listener.onFailure(this, failure);
  }
}
