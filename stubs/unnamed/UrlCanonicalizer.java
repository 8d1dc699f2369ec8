/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class UrlCanonicalizer {
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Percent-encodes, as UTF-8, each character of encodeSet, '%' unless alreadyEncoded, control
   * characters and non-ASCII. Bit 0 of defaults makes pos 0, bit 1 makes limit the input's length.
   */
  public static String canonicalize(
      String input, int pos, int limit, String encodeSet, boolean alreadyEncoded, int defaults) {
    if ((defaults & 1) != 0) {
      pos = 0;
    }
    if ((defaults & 2) != 0) {
      limit = input.length();
    }
    StringBuilder out = new StringBuilder();
    for (int index = pos; index < limit; ) {
      int c = input.codePointAt(index);
      if (c < 0x20 || c >= 0x7f || encodeSet.indexOf(c) >= 0 || (c == '%' && !alreadyEncoded)) {
        for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
          out.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
      } else {
        out.appendCodePoint(c);
      }
      index += Character.charCount(c);
    }
    return out.toString();
  }
}
