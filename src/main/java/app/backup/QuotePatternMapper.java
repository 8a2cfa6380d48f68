/*
 * Quotes a string so that every character in it matches literally in a regex.
 */
package app.backup;

import java.util.function.Function;
import java.util.regex.Pattern;

public final class QuotePatternMapper implements Function<String, String> {
    @Override
    public final String apply(final String s) {
        return Pattern.quote(s);
    }
}
