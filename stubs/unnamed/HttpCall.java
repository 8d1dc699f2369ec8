/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.io.IOException;

public final class HttpCall {
  private final HttpClient client;
  private final HttpRequest request;

  public HttpCall(HttpClient client, HttpRequest request, boolean forWebSocket) {
    this.client = client;
    this.request = request;
  }

  public HttpResponse execute() throws IOException {
    return new HttpResponse(client.delegate.newCall(request.delegate).execute());
  }
}
