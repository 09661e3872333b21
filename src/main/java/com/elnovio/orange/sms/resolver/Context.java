package com.elnovio.orange.sms.resolver;

import com.elnovio.orange.sms.resolver.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds the tags of one secret. Two contexts are equal when their tag maps are equal.
 */
final class Context {

    private final Map<String, String> tags;

    Context(Map<String, String> tags){
        validateContextParams(tags);
        // The map is wrapped without copying, and every value has already been checked for commas.
        this.tags = Collections.unmodifiableMap(tags);
    }

    private static void validateContextParams(Map<String, String> contextMap){
        contextMap.forEach((key, value) -> {
            // A comma in any tag value fails the precondition and stops construction of the
            // context.
            Preconditions.checkArgument(validTag(value), String.format("%s tag must not contain a comma", key));
        });
    }

    private static boolean validTag(String tagValue){
        return !tagValue.contains(",");
    }

    /**
     * Checks whether the context is valid for a request specifying the desired query context.
     * The context is valid if it has a tag for every query context key and each such tag's value is among the query's values for that key
     */
    boolean validFor(Map<String, ? extends Collection<String>> queryContextMap) {
        // Tags the query does not ask about are ignored. For example, tags {env=prod, team=x} with
        // query {env=[prod, qa]} keep only env=prod.
        Map<String,String> knownTags = tags.entrySet().stream()
                .filter(e -> queryContextMap.containsKey(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // If any query key is missing from this context's tags, the context is not valid.
        if(!Objects.equals(queryContextMap.keySet(), knownTags.keySet())) {
            return false;
        }
        return knownTags.entrySet().stream()
                .allMatch(e -> queryContextMap.get(e.getKey()).contains(e.getValue()));
    }

    Map<String, String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Context context = (Context) o;

        return Objects.equals(tags, context.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tags);
    }
}
