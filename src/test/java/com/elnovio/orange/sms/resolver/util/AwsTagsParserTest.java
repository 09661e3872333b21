/*
 * Checks parsing of whitespace-separated "key=value,value" tag groups into ordered sets of values
 * per key.
 */
package com.elnovio.orange.sms.resolver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AwsTagsParserTest {

    @Test
    void repeatedKeysAreMergedInFirstSeenOrder() {
        // "environment" appears twice, and the two groups are separated by two spaces.
        Map<String, Set<String>> tags = AwsTagsParser.parseTags("environment=qa,production application=cc  environment=staging,qa");

        assertEquals(List.of("environment", "application"), List.copyOf(tags.keySet()));
        // The second group's repeated "qa" is kept once and "staging" is appended, so keys and
        // values keep the order in which they were first seen.
        assertEquals(List.of("qa", "production", "staging"), List.copyOf(tags.get("environment")));
        assertEquals(Set.of("cc"), tags.get("application"));
    }

    @Test
    void malformedTextIsRefusedAndBlankGivesNone() {
        // A space followed by ';' is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AwsTagsParser.parseTags("environment=qa ;application=cc"));
        // Whitespace-only text yields an empty map, not an error.
        assertTrue(AwsTagsParser.parseTags(" ").isEmpty());
    }
}
