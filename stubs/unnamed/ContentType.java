/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import okhttp3.MediaType;

public final class ContentType {
  public static MediaType parse(String value) {
    return MediaType.get(value);
  }
}
