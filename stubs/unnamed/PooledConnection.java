/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.net.Socket;
import java.util.ArrayList;
import okhttp3.Call;

/** One connection that the client holds; ConnectionPoolCore keeps calls in step with OkHttp's. */
public final class PooledConnection {
  public final ArrayList<Call> calls = new ArrayList<>();
  public boolean noNewExchanges;
  public Socket socket;
}
