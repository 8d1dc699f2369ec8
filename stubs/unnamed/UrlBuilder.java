/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.HttpUrl;

public final class UrlBuilder {
  private final HttpUrl.Builder delegate = new HttpUrl.Builder();

  public void scheme(String scheme) {
    delegate.scheme(scheme);
  }

  public void host(String host) {
    delegate.host(host);
  }

  public void addPathSegments(String segments) {
    delegate.addPathSegments(segments);
  }

  public ParsedUrl build() {
    return new ParsedUrl(delegate.build());
  }
}
