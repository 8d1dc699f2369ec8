/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;

/**
 * Mirrors the connections that the client really holds: a connection that a call acquires is
 * added with its socket, and the call leaves its calls on release.
 */
public final class ConnectionPoolCore extends EventListener {
  public final ConcurrentLinkedQueue<PooledConnection> connections = new ConcurrentLinkedQueue<>();
  public final CleanupQueue cleanupQueue;

  ConnectionPoolCore(ConnectionPool pool) {
    cleanupQueue = new CleanupQueue(pool);
  }

  @Override public void connectionAcquired(Call call, Connection connection) {
    PooledConnection pooled = find(connection);
    if (pooled == null) {
      pooled = new PooledConnection();
      pooled.socket = connection.socket();
      connections.add(pooled);
    }
    synchronized (pooled) {
      pooled.calls.add(call);
    }
  }

  @Override public void connectionReleased(Call call, Connection connection) {
    PooledConnection pooled = find(connection);
    if (pooled != null) {
      synchronized (pooled) {
        pooled.calls.remove(call);
      }
    }
  }

  private PooledConnection find(Connection connection) {
    for (PooledConnection pooled : connections) {
      if (pooled.socket == connection.socket()) {
        return pooled;
      }
    }
    return null;
  }

  public static final class CleanupQueue {
    private final ConnectionPool pool;

    CleanupQueue(ConnectionPool pool) {
      this.pool = pool;
    }

    public void cancelAll() {
      pool.evictAll();
    }
  }
}
