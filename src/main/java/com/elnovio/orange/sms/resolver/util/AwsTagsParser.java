/*
 * Turns whitespace-separated key=value tags into an unmodifiable, insertion-ordered map of each
 * key to its ordered value set. parseTags validates the whole string with TAGS_PATTERN, then scans
 * tag by tag with SINGLE_TAG_PATTERN, splitting values on commas and combining repeated keys
 * through merge.
 */
package com.elnovio.orange.sms.resolver.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AwsTagsParser {
    private static final String TAG_REGEX = "([a-z][a-zA-Z0-9]*)=([a-z][a-zA-Z0-9]*(?:,[a-z][a-zA-Z0-9]*)*)";
    private static final Pattern TAGS_PATTERN = Pattern.compile(String.format("^%s(?:\\s+%s)*$",
            TAG_REGEX, TAG_REGEX));

    private static final Pattern SINGLE_TAG_PATTERN = Pattern.compile(TAG_REGEX);

    private AwsTagsParser() {
    }

    public static Map<String, Set<String>> parseTags(String tags) {
        if (tags.isBlank()) {
            return Map.of();
        }

        Preconditions.checkArgument(TAGS_PATTERN.matcher(tags).matches(), "Tags must follow the regex pattern: " + TAG_REGEX);

        LinkedHashMap<String, Set<String>> mappedTags = new LinkedHashMap<>();

        Matcher matcher = SINGLE_TAG_PATTERN.matcher(tags);

        // Because the whole string already matched, each find yields the next tag in order, e.g.
        // "env=prod,dev team=core env=dev" gives {env=[prod, dev], team=[core]}.
        while (matcher.find()) {
            String key = matcher.group(1);
            String values = matcher.group(2); // A value is either a single group or several groups separated by a ","

            mappedTags.merge(key,
                    Stream.of(values.split(","))
                            .collect(Collectors.toCollection(LinkedHashSet::new)),
                    AwsTagsParser::merge);
        }

        return Collections.unmodifiableMap(mappedTags);
    }

    /**
     * Keeps the earlier occurrence's values first; a value repeated across occurrences appears
     * once.
     */
    private static Set<String> merge(Set<String> first, Set<String> second) {
        return Stream.concat(first.stream(), second.stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
