/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

public final class HttpClientBuilder {
  public int timeoutMillis;
  public int pingIntervalMillis;
}
