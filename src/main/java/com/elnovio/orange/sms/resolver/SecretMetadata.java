/*
 * Copies a Secrets Manager list entry's name, description and tags into an immutable holder.
 * TaggedSecretNames builds one per listed entry, then filters and sorts the entries through
 * context().
 */
package com.elnovio.orange.sms.resolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;
import software.amazon.awssdk.services.secretsmanager.model.Tag;

/**
 * Translates AWS SecretListEntry into a POJO, starting with an AWS secret name as a String and optional context.
 * Context represents all tags key:value pairs
 */
final class SecretMetadata {
    final String awsSecretName;
    final String description;
    final Map<String, String> contextMap;

    SecretMetadata(SecretListEntry secretListEntry) {
        this(secretListEntry.name(),
                secretListEntry.description(),
                tagsToMap(secretListEntry.tags()));
    }

    /**
     * A new Context is built on each call, so its comma check runs every time the validator or
     * comparator asks. A comma in any tag value makes this throw.
     */
    Context context() {
        return new Context(contextMap);
    }

    private SecretMetadata(String awsSecretName, String description, Map<String, String> contextMap) {
        this.awsSecretName = Objects.requireNonNull(awsSecretName, "Name cannot be null");
        this.description = description;
        this.contextMap = Collections.unmodifiableMap(Objects.requireNonNull(contextMap, "Context map cannot be null"));
    }

    /**
     * Collectors.toMap throws IllegalStateException when two tags share a key.
     */
    private static Map<String,String> tagsToMap(List<Tag>tags){
        return tags.stream().collect(Collectors.toMap(Tag::key, Tag::value));
    }
}
