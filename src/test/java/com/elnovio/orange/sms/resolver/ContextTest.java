/*
 * Checks how a Context's single-valued tags are matched against a query of allowed values per key,
 * and the order ContextComparator gives from per-key value lists.
 */
package com.elnovio.orange.sms.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Context.validFor and the order ContextComparator gives. */
class ContextTest {

    @Test
    void validForNeedsEveryQueryKeyWithOneOfItsValuesAndIgnoresOtherTags() {
        Map<String, Set<String>> query = Map.of("environment", Set.of("qa", "production"), "application", Set.of("cc"));

        // The extra "team" tag does not take part in the match.
        assertTrue(new Context(Map.of("environment", "qa", "application", "cc", "team", "x")).validFor(query));
        assertFalse(new Context(Map.of("environment", "staging", "application", "cc")).validFor(query));
        // A context without the queried "application" key does not match.
        assertFalse(new Context(Map.of("environment", "qa")).validFor(query));
        // A tag value containing a comma is refused when the Context is built.
        assertThrows(IllegalArgumentException.class, () -> new Context(Map.of("environment", "qa,production")));
    }

    @Test
    void comparatorOrdersByTheFirstKeyThenTheNextByValuePosition() {
        // LinkedHashMap keeps insertion order: environment is compared first, and application only
        // breaks ties.
        Map<String, List<String>> precedence = new LinkedHashMap<>();
        precedence.put("environment", List.of("qa", "production"));
        precedence.put("application", List.of("bc", "cc"));
        ContextComparator comparator = new ContextComparator(precedence);
        Context prodBc = context("production", "bc");
        Context prodCc = context("production", "cc");
        Context qaBc = context("qa", "bc");
        Context qaCc = context("qa", "cc");

        List<Context> sorted = new ArrayList<>(List.of(prodCc, qaCc, prodBc, qaBc));
        sorted.sort(comparator);

        // qa sorts before production by its position in the list, and within each environment bc
        // sorts before cc, giving qaBc, qaCc, prodBc, prodCc.
        assertEquals(List.of(qaBc, qaCc, prodBc, prodCc), sorted);
        // A context lacking a precedence key cannot be ordered and is refused.
        assertThrows(IllegalArgumentException.class, () -> comparator.compare(qaBc, new Context(Map.of("environment", "qa"))));
    }

    private static Context context(String environment, String application) {
        return new Context(Map.of("environment", environment, "application", application));
    }
}
