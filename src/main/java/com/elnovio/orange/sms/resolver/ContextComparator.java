package com.elnovio.orange.sms.resolver;

import com.elnovio.orange.sms.resolver.util.Preconditions;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A comparator that allows to compare two contexts based on given tags precedence.
 * In order to compare two contexts we must know expected precedence, i.e. what values of what tag should be put higher than others.
 * Precedence is provided through an ordered map of tags keys and their values; keys are compared in map order and values from lowest to highest precedence.
 *
 * <p>Example:</p>
 * <p>Make sure that environment=prod is always ordered after environment=staging, which is always ordered after environment=dev</p>
 * <p>key == environment</p>
 * <p>values == ["dev", "staging", "prod"]</p>
 * <p>Tags precedence should be more or less similar to that, as long we are absolutely sure that every context we're comparing has all the keys specified in precedence:</p>
 *
 * <pre><code>
 * Map{
 *    region -> ["eu","la","nam","apac"]
 *    environment -> ["qa","staging","production"]
 *    application -> ["bc","cc","pc"]
 * }
 * </code></pre>
 *
 */
class ContextComparator implements Comparator<Context> {

    private final Map<String, List<String>> tagsPrecedence;

    ContextComparator(Map<String, ? extends Collection<String>> tagsPrecedence){
        Preconditions.checkArgument(tagsPrecedence != null && !tagsPrecedence.isEmpty(), "tagsPrecedence map cannot be null or empty");
        // Values are copied to lists so that indexOf gives each value's rank. Key order follows
        // the given map's iteration order.
        this.tagsPrecedence = parseToListValues(tagsPrecedence);
    }

    private static Map<String, List<String>> parseToListValues(Map<String, ? extends Collection<String>> tagsPrecedence) {
        Map<String, List<String>> parsed = new LinkedHashMap<>();
        tagsPrecedence.forEach((key, value) -> parsed.put(key, List.copyOf(value)));
        return parsed;
    }

    /**
     * Compare two different contexts tags precedence order.
     * Both contexts must have content for all tags precedence keys
     *
     * @param c1 the first {@link Context} to be compared.
     * @param c2 the second {@link Context} to be compared.
     * @return negative if c1 < c2, zero if equal, otherwise positive
     */
    @Override
    public int compare(Context c1, Context c2) {
        // Both contexts must carry every precedence key and have the same number of tags.
        // Otherwise the precondition fails.
        Preconditions.checkArgument(
                c1.validFor(tagsPrecedence) &&
                c2.validFor(tagsPrecedence) &&
                c1.getTags().size() == c2.getTags().size(),
                "Compared contexts must contain all tags provided with tagsPrecedence map");

        return Comparator.comparing(Context::getTags, this::compareTagsWithPrecedence).compare(c1, c2);
    }

    private int compareTagsWithPrecedence(Map<String,String> tags1, Map<String,String> tags2) {
        // The comparator chain is rebuilt on every call. reduce is never empty because the
        // constructor rejects an empty map.
        Comparator<Map<String, String>> comparator = tagsPrecedence.keySet().stream()
                .map(this::tagPrecedenceComparator)
                .reduce(Comparator::thenComparing)
                .orElseThrow(IllegalAccessError::new);
        return comparator.compare(tags1, tags2);
    }

    // Provide a comparator that returns a least preferred map if tagKey content is less precedent
    private Comparator<Map<String, String>> tagPrecedenceComparator(String tagKey){
        // A context missing this key fails with NullPointerException rather than sorting silently.
        return Comparator.comparing(context -> Objects.requireNonNull(context.get(tagKey)), contextTagComparator(tagKey));
    }

    // Provide a comparator that returns a least preferred tag value
    private Comparator<String> contextTagComparator(String tagKey){
        List<String> tagValuesList = tagsPrecedence.get(tagKey);
        // The rank is the position in the precedence list. With ["dev", "staging", "prod"], dev
        // has 0 and prod has 2, so prod sorts after dev.
        return Comparator.comparingInt(tagValuesList::indexOf);
    }
}
