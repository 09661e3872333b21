/*
 * Checks that the configured secret names lose blanks and nulls, are limited to names the listing
 * contains, and come back in reverse order.
 */
package com.elnovio.orange.sms.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vavr.collection.List;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;

class PredefinedSecretNamesTest {

    @Test
    void blanksDroppedOrderReversedAndNamesAwsDoesNotListDropped() {
        PredefinedSecretNames names = new PredefinedSecretNames(List.of("a", " ", null, "b", "gone", "c"));

        // "other" is listed but not configured and "gone" is configured but not listed, so neither
        // survives.
        List<String> ordered = names.filteredAndOrdered(List.of("a", "c", "b", "other").map(n -> SecretListEntry.builder().name(n).build()));

        // Configured a, b, c reversed gives c, b, a, whatever order the listing used.
        assertEquals(List.of("c", "b", "a"), ordered);
    }
}
