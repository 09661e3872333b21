package com.elnovio.orange.sms.resolver;

import io.vavr.collection.List;
import io.vavr.collection.Traversable;

import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;

/**
 * Represents a list of known secret names.
 * Could be used if secrets names are known and there is no requirement to filter them based on context.
 * Blank names are dropped and the list is reversed, so names given later are returned first.
 */
public class PredefinedSecretNames implements SecretNames {

    private final List<String> predefined;

    public PredefinedSecretNames(List<String> predefined){
        this.predefined = copyRemoveBlankAndReverse(predefined);
    }

    @Override
    public List<String> filteredAndOrdered(Traversable<SecretListEntry> entries) {
        // This keeps the configured (reversed) order and drops names that AWS does not list. For
        // example, ["a", "b"] becomes ["b", "a"], so b's values win over a's.
        return predefined.retainAll(entries.map(SecretListEntry::name));
    }

    private static List<String> copyRemoveBlankAndReverse(List<String> awsSecretNames) {
        // Null and blank entries are removed before reversing.
        return awsSecretNames.reject(str -> str == null || str.isBlank()).reverse();
    }
}
