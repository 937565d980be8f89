/*
 * Tests a URL against glob-style wildcards, each anchored to the whole string, returning true at
 * the first match and false for an empty list.
 */
package net.cyvolor.iam.urlfilter;

import java.util.List;
import java.util.regex.Pattern;

public class WildcardMatcher {
    public boolean matchesAny(String url, List<String> wildCards) {
        Pattern wildcardPattern;
        boolean matches = false;

        for (String wildcard : wildCards) {
            // '?' matches a single character, '*' any sequence
            wildcard = escapeLiteral(wildcard).replaceAll("\\?", ".")
                    .replaceAll("\\*", ".*?");
            wildcardPattern = Pattern.compile("^" + wildcard + "$");
            matches = wildcardPattern.matcher(url).matches();
            if (matches) {
                break;
            }
        }
        return matches;
    }

    private String escapeLiteral(String value) {
        return value.replaceAll("([^*?a-zA-Z0-9:/ ])", "\\\\$1");
    }
}
