/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.util.concurrent.TimeUnit;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public final class HttpClient {
  public final Dispatcher dispatcher = new Dispatcher();
  public final ConnectionPool connectionPool;
  final OkHttpClient delegate;

  public HttpClient(HttpClientBuilder builder) {
    okhttp3.ConnectionPool pool = new okhttp3.ConnectionPool();
    ConnectionPoolCore core = new ConnectionPoolCore(pool);
    connectionPool = new ConnectionPool(core);
    delegate = new OkHttpClient.Builder()
        .dispatcher(dispatcher)
        .connectionPool(pool)
        .eventListener(core)
        .connectTimeout(builder.timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(builder.timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(builder.timeoutMillis, TimeUnit.MILLISECONDS)
        .pingInterval(builder.pingIntervalMillis, TimeUnit.MILLISECONDS)
        .build();
  }

  public WebSocketConnection openWebSocket(HttpRequest request, SocketListener listener) {
    WebSocketConnection connection = new WebSocketConnection(listener);
    connection.delegate = delegate.newWebSocket(request.delegate, connection);
    return connection;
  }

  public static final class ConnectionPool {
    public final ConnectionPoolCore delegate;

    ConnectionPool(ConnectionPoolCore delegate) {
      this.delegate = delegate;
    }
  }
}
