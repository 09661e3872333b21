package com.elnovio.orange.credentials;

import com.elnovio.orange.sms.resolver.CredentialsResolver;

import gw.api.util.DisplayableException;
import gw.pl.logging.LoggerCategory;
import gw.plugin.InitializablePlugin;
import gw.plugin.credentials.CredentialsPlugin;
import gw.plugin.credentials.UsernamePasswordPairBase;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * 
 * AWS Secrets Manager Credentials Plugin implementation.
 * It allows to retrieve elnovio credentials from AWS Secrets Manager.
 * <p>
 * Secrets must be in form of a json document:
 * <ul>
 *  <li>each json key must be lowercase</li>
 *  <li>each json value must be a string, containing username, followed by a colon, followed by password (ex. username:password)</li>
 * </ul>
 * Credentials key passed by Elnovio Application is lowercased and trimmed and must be exactly the same as the key in secret.
 * Example of processed secret:
 * <ul><li>
 * Elnovio Application passes <code>MyKey</code> credentials key.</li>
 * <li>CredentialsPlugin translates it to <code>mykey</code>.</li>
 * <li>CredentialsPlugin now fetches all secrets from the Secrets Manager and looks for key <code>mykey</code>. If the key is not found, an exception is thrown.</li>
 * <li>If the <code>mykey</code> key is found, the corresponding value is parsed to username and password, and returned as <code>UsernamePasswordPairBase</code>.</li>
 * </ul></p>
 * <p>Caching behavior:
 * <ul>
 *    <li>After the refresh interval, all values are evicted from the cache - secret value must be fetched again from the source</li>
 *    <li>This requires regional calls of <code>SecretsManagerClient.listSecrets</code> and potentially <code>SecretsManagerClient.getSecretValue</code></li>
 * </ul></p>
 * <p>Required permissions:
 * <ul>
 *  <li>secretsmanager:ListSecrets</li>
 *  <li>secretsmanager:GetSecretValue</li>
 * </ul></p>
 * 
 * Parameters and default values:
 * <ul>
 * <li>AWSRegion - mandatory, default: none</li>
 * <li>RefreshInterval - integer, specifies intervals, in minutes, in which the results returned by <code>retrieveUsernameAndPassword</code> will be discarded from cache. Valid parameter values are between 0 and 60, higher values will be rejected. Default: 1</li>
 * <li>AWSSecretNames - comma separated list, used when AWSSecretTags is not given, default: none</li>
 * <li>AWSSecretTags - tags describing the context of secrets, default: none</li>
 * <li>RetryInterval - retry interval on AWS API errors, milliseconds. Default: 500</li>
 * </ul>
 *
 */
public class SecretsManagerCredentialsPlugin implements CredentialsPlugin, InitializablePlugin {

    private final static Logger LOGGER = LoggerCategory.INTEGRATION;

    private final Supplier<SecretsManagerClient> clientSupplier;

    private CredentialsResolver resolver;

    /**
     * No-args constructor called by the Elnovio Application
     */
    public SecretsManagerCredentialsPlugin() {
        // A null supplier makes build() create its own client from AWSRegion.
        this(null);
    }

    /**
     * When a non-null supplier is given, build() uses it, and AWSRegion is no longer needed to
     * create a client.
     */
    SecretsManagerCredentialsPlugin(Supplier<SecretsManagerClient> clientSupplier) {
        this.clientSupplier = clientSupplier;
    }

    /**
     * Initialization method called by the Elnovio Application, configures the plugin based on the given setup properties
     */

    @Override
    public void setParameters(Map parameters) {
        // An absent AWSRegion arrives as an empty string, not null, so the null check on region in
        // build() does not fire here.
        String region = (String) parameters.getOrDefault("AWSRegion","");
        // An empty value splits to a single empty name. PredefinedSecretNames drops it as blank.
        String secrets = (String) parameters.getOrDefault("AWSSecretNames","");
        String secretTags = (String) parameters.getOrDefault("AWSSecretTags", "");
        // A non-numeric value makes setParameters fail with NumberFormatException before any
        // resolver is built.
        int retryInterval = Integer.parseInt(
                (String) parameters.getOrDefault("RetryInterval", "500"));
        // The 0 to 60 minute range is enforced by build(), not here.
        int refreshInterval = Integer.parseInt((String) parameters.getOrDefault("RefreshInterval", "1"));

        this.resolver = CredentialsResolver.builder()
                        .withAwsRegion(region)
                        .withAwsSecretNames(Arrays.asList(secrets.split(",")))
                        .withAwsSecretTags(secretTags)
                        .withRefreshIntervalMinutes(refreshInterval)
                        .withRetryIntervalMillis(retryInterval)
                        .withLogger(LoggerCategory.INTEGRATION)
                        .withClient(clientSupplier)
                        .build();

        LOGGER.info("Credentials plugin initialized " + Map.of(
                "AWS Region", region,
                "AWS Secret Names", secrets,
                "AWS Secret Tags", secretTags,
                "Refresh Interval", String.valueOf(refreshInterval)
        ));
    }

    /**
     * Retrieves Elnovio credentials
     * @param credentialsKey credentials key used to get secret value
     */
    @Override
    public UsernamePasswordPairBase retrieveUsernameAndPassword(String credentialsKey) {
        try {
            // The key is lowercased and trimmed to match the lowercase JSON keys. The resolver
            // normalizes it again.
            String secret = this.resolver.getSensitiveProperty(credentialsKey.toLowerCase().trim());
            // A limit of 2 lets the password contain colons, so "user:pa:ss" becomes ["user",
            // "pa:ss"]. A value without a colon gives one component.
            String[] components = secret.split(":",2);
            if(components.length != 2) {
                throw new RuntimeException("Credentials must consist of a username and password separated by a colon");
            }
            // Both parts are trimmed, so leading or trailing spaces in a username or password are
            // lost.
            return new UsernamePasswordPairBase(components[0].trim(), components[1].trim());
        } catch (Exception ex) {
            // Every failure is logged with the key but not the secret value, including a missing
            // key and a malformed value.
            LOGGER.error(String.format("Exception retrieving credentials, Key=%s", credentialsKey), ex);
            // Callers only ever see DisplayableException, with the original exception kept as its
            // cause.
            throw new DisplayableException("Unexpected exception retrieving credentials", ex);
        }
    }
}
