/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.Request;

public final class HttpRequest {
  final Request delegate;

  HttpRequest(Request delegate) {
    this.delegate = delegate;
  }
}
