package com.elnovio.orange.sms.resolver;

import io.vavr.collection.List;
import io.vavr.collection.Traversable;

import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;

/**
 * An interface used for a class which can return list of AWS Secrets names, usually changed or filtered from the input list of {@link SecretListEntry}
 */
interface SecretNames {
    /**
     * Filters (optionally) and orders the list of Secrets Manager Secrets of type {@link SecretListEntry} and extracts only AWS secret names.
     * @param entries - source SecretListEntry list without any specific ordering
     * @return ordered list of String objects representing AWS secret names
     */
    List<String> filteredAndOrdered(Traversable<SecretListEntry> entries);
}
