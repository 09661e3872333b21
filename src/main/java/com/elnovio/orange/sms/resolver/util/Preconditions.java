/*
 * Throws IllegalArgumentException carrying the given message when the condition is false, and
 * otherwise returns without effect.
 */
package com.elnovio.orange.sms.resolver.util;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
