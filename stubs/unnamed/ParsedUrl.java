/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.HttpUrl;

public final class ParsedUrl {
  final HttpUrl delegate;

  ParsedUrl(HttpUrl delegate) {
    this.delegate = delegate;
  }
}
