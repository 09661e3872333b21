/*
 * Checked exception thrown by CredentialsResolver when no listed secret holds the requested key.
 */
package com.elnovio.orange.sms.resolver;

public class PropertyNotFoundException extends Exception {

    private static final long serialVersionUID = 5280767483539497970L;

    PropertyNotFoundException(String key) {
        super("Sensitive property not found: " + key);
    }
}
