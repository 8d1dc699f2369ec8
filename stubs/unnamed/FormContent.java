/* Stand-in for the app's bundled HTTP client under its renamed name: hands the work on to OkHttp 4.12.0. */
package unnamed;

import java.util.List;
import okhttp3.FormBody;

/** An application/x-www-form-urlencoded body of pairs that are already percent-encoded. */
public final class FormContent {
  final FormBody delegate;

  public FormContent(List<String> encodedNames, List<String> encodedValues) {
    FormBody.Builder builder = new FormBody.Builder();
    for (int index = 0; index < encodedNames.size(); index++) {
      builder.addEncoded(encodedNames.get(index), encodedValues.get(index));
    }
    delegate = builder.build();
  }
}
