/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.io.Closeable;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpResponse implements Closeable {
  public final int code;
  public final ResponseBody body;
  private final Response delegate;

  HttpResponse(Response delegate) {
    this.delegate = delegate;
    code = delegate.code();
    body = delegate.body();
  }

  @Override public void close() {
    delegate.close();
  }
}
