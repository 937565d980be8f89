/*
 * Decides whether a URL passes a set of include and exclude rules: it must match at least one
 * included pattern, and also, for each list that is given, one included wildcard and no excluded
 * pattern or wildcard.
 */
package net.cyvolor.iam.urlfilter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class UrlFilter {
    private final UrlPatternMatcher patternMatcher;
    private final WildcardMatcher wildcardMatcher;

    public UrlFilter(UrlPatternMatcher patternMatcher,
            WildcardMatcher wildcardMatcher) {
        this.patternMatcher = patternMatcher;
        this.wildcardMatcher = wildcardMatcher;
    }

    public boolean allows(String url, List<String> includedPatterns,
            List<String> excludedPatterns, List<String> includedWildcards,
            List<String> excludedWildcards) throws MalformedURLException {
        URL parsedUrl = new URL(url);

        // Only scheme, host and path take part in matching
        String fullPath = parsedUrl.getPath();
        String refPath = fullPath.isEmpty() ? "/" : fullPath;

        String pathUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost()
                + refPath;

        // includedPatterns has no null check, so it must be a list; an empty one makes the result
        // false.
        return patternMatcher.matchesAny(pathUrl, includedPatterns)
                && (includedWildcards == null
                        || wildcardMatcher.matchesAny(pathUrl, includedWildcards))
                && (excludedPatterns == null || !patternMatcher
                        .matchesAny(pathUrl, excludedPatterns))
                && (excludedWildcards == null || !wildcardMatcher
                        .matchesAny(pathUrl, excludedWildcards));
    }
}
