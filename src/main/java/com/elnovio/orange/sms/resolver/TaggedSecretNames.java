package com.elnovio.orange.sms.resolver;

import io.vavr.collection.List;
import io.vavr.collection.Traversable;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;

/**
 * A class providing ordered by context secrets names.
 * TaggedSecretNames initially translates data from {@link SecretListEntry} into a POJO {@link SecretMetadata}, further filtered by tags and sorted.
 * Every call of <code>filteredAndOrdered</code> method includes the following operations:
 * <ul>
 *   <li>Removes secrets that should be deleted</li>
 *   <li>Matches exact context, as configured in <code>awsSecretTags</code> initialization parameter</li>
 *   <li>Sorts list, considering provided tags list priorities</li>
 * </ul>
 * Order of tags matter.
 * Example of tags list:
 * Map{
 *    region -> ["eu","la","nam","apac"]
 *    environment -> ["qa","staging","production"]
 *    application -> ["bc","cc","pc"]
 * }
 *
 * Tag keys located earlier are compared first.
 * For every tag within that particular key, one with higher index is sorted after ones with lower index
 */
final class TaggedSecretNames implements SecretNames {

    private final Comparator<SecretMetadata> comparator;

    private final Predicate<SecretMetadata> validator;

    TaggedSecretNames(Map<String, Set<String>> contextTags){
        this.comparator = metadataComparator(contextTags);
        this.validator = contextValidator(contextTags);
    }

    @Override
    public List<String> filteredAndOrdered(Traversable<SecretListEntry> entries) {
        // Deleted secrets are skipped before metadata is built. Filtering comes before sorting
        // because the comparator requires valid contexts. Lowest precedence sorts first, and the
        // resolver takes the first match.
        return entries.filter(TaggedSecretNames::notDeleted)
                .map(SecretMetadata::new)
                .filter(validator)
                .toList()
                .sorted(comparator)
                .map(s -> s.awsSecretName);
    }

    private Comparator<SecretMetadata> metadataComparator(Map<String, Set<String>> context) {
        ContextComparator contextComparator = new ContextComparator(context);
        return Comparator.comparing(SecretMetadata::context, contextComparator);
    }

    private Predicate<SecretMetadata> contextValidator(Map<String, Set<String>> context) {
        // A new Context is built for each check, so a secret with a comma in any tag value makes
        // this throw instead of being filtered out.
        return metadata -> metadata.context().validFor(context);
    }

    private static boolean notDeleted(SecretListEntry entry){
        return entry.deletedDate() == null;
    }

}
