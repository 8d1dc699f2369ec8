/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * When the system property norrenix.server is set (for example http://127.0.0.1:8080), a request
 * for host norrenix.com goes to that scheme, host and port instead; path, query and headers stay.
 */
public final class HttpRequestBuilder {
  public ParsedUrl url;
  private final Request.Builder delegate = new Request.Builder();

  public void url(String value) {
    if (value.regionMatches(true, 0, "ws:", 0, 3)) {
      value = "http:" + value.substring(3);
    } else if (value.regionMatches(true, 0, "wss:", 0, 4)) {
      value = "https:" + value.substring(4);
    }
    url = new ParsedUrl(HttpUrl.get(value));
  }

  public void header(String name, String value) {
    delegate.header(name, value);
  }

  public void method(String method, FormContent body) {
    delegate.method(method, body.delegate);
  }

  public HttpRequest build() {
    HttpUrl target = url.delegate;
    String server = System.getProperty("norrenix.server");
    if (server != null && "norrenix.com".equals(target.host())) {
      HttpUrl local = HttpUrl.get(server);
      target = target.newBuilder().scheme(local.scheme()).host(local.host()).port(local.port()).build();
    }
    return new HttpRequest(delegate.url(target).build());
  }
}
