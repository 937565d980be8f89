package net.cyvolor.iam.urlfilter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPatternMatcher {
    private Pattern urlPattern;

    public UrlPatternMatcher() {
        // Group 3 is the scheme, group 4 the host up to the next slash, and group 5 the path,
        // which must be non-empty; a pattern that fits neither branch, such as one ending right
        // after the host slash, is skipped.
        urlPattern = Pattern.compile("(<all_urls>)|((.+)://(.+?)/(.+))");
    }

    public boolean matchesAny(String url, List<String> patterns) {
        boolean matches = false;
        Matcher matcher;

        for (String pattern : patterns) {
            matcher = urlPattern.matcher(pattern);
            if (matcher.matches()) {
                if (matcher.group(1) != null) // <all_urls>
                    matches = true;
                else {
                    // Match on scheme, host and path, each of which may contain '*' wildcards.
                    // A leading "*." on the host is optional.
                    Pattern urlPattern = buildPattern(matcher.group(3),
                            matcher.group(4), matcher.group(5));

                    matches = urlPattern.matcher(url).matches();
                }
                if (matches)
                    return matches;
            }
        }
        return matches;
    }

    private Pattern buildPattern(String scheme, String hostname, String path) {
        hostname = escapeLiteral(hostname).replace("*\\.", "(*\\.)?")
                .replace("*", "[^/]+");

        scheme = escapeLiteral(scheme).replace("*", ".+");
        path = escapeLiteral(path).replace("*", ".*");

        return Pattern.compile(
                "^" + scheme + "://" + hostname + "/" + path + "$");
    }

    private String escapeLiteral(String value) {
        return value.replaceAll("([^*a-zA-Z0-9:/ ])", "\\\\$1");
    }
}
