/*
 * The character set the app reads and writes its network and file text in.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Charsets {

    /**
     * UTF-8.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
