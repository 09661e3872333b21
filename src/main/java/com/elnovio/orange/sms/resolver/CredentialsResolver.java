package com.elnovio.orange.sms.resolver;

import com.elnovio.orange.sms.resolver.util.AwsTagsParser;
import com.elnovio.orange.sms.resolver.util.ResourcePrinter;

import io.vavr.collection.List;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * API-like class exposing AWS Secrets Manager as a search-like service.
 * Exposes one public <code>getSensitiveProperty</code> method
 */
public class CredentialsResolver {


    /**
     * This resource is printed through logger.info each time a resolver is constructed.
     */
    private static final String PLUGIN_RESOURCE_PROPERTIES = "sm-credentials-plugin.properties";

    private final Logger logger;
    private final SecretsClient client;

    /**
     * Get a builder instance for creating a <code>CredentialsResolver</code>
     * @return <code>CredentialsResolverBuilder</code> builder object
     */
    public static CredentialsResolverBuilder builder(){
        return new CredentialsResolverBuilder();
    }

    private CredentialsResolver(SecretsClient client, Logger logger) {
        this.client = client;
        this.logger = logger;

        ResourcePrinter.print(PLUGIN_RESOURCE_PROPERTIES, logger::info);
    }

    /**
     * Gets a Elnovio credentials by a given key.
     *
     * @param key to use for the lookup.
     * @return the value stored under the key in the first secret that contains it.
     * @throws PropertyNotFoundException if the property is not contained by CredentialsResolver
     */
    public String getSensitiveProperty(String key) throws PropertyNotFoundException {
        // Lowercasing and trimming here make the lookup independent of how callers format the key.
        key = key.toLowerCase().trim();
        return findJsonKey(key);
    }

    private String findJsonKey(String key) throws PropertyNotFoundException {
        try {
            // The secret list comes from the cache until it expires, and only then is AWS queried
            // again.
            List<String> secretNames = client.listSecrets();

            logger.info("Found {} secret names", secretNames.size());

            // Secrets are searched in the order SecretNames returns, and the first secret
            // containing the key wins.
            for(String awsSecret: secretNames) {
                JSONObject json = new JSONObject(client.getSecretValue(awsSecret));
                // A key present with a JSON null value is skipped, so the search moves on to later
                // secrets.
                if(json.has(key) && !json.isNull(key)) {
                    return json.getString(key);
                }
            }
            logger.warn("Requested key {} was not found, returning exception", key);
        } catch (Exception ex) {
            logger.warn("Could not fetch key {}", key, ex);
        }
        throw new PropertyNotFoundException(key);
    }

    /**
     * A builder for <code>CredentialsResolver</code> object.
     */
    public static final class CredentialsResolverBuilder {

        private Logger logger;
        private Supplier<SecretsManagerClient> clientSupplier;
        private String awsRegion;
        private List<String> awsSecretNames;
        /**
         * An empty map means no tags, so build() falls back to AWSSecretNames.
         */
        private Map<String, Set<String>> awsSecretTags = Map.of();
        private Duration cacheTimeout = Duration.ofMinutes(1);
        private Duration retryInterval = Duration.ofMillis(500);

        private CredentialsResolverBuilder() {
        }

        /**
         * Specify AWS region for querying Secrets Manager
         * @param awsRegion the AWS region name (e.g. eu-west-1)
         */
        public CredentialsResolverBuilder withAwsRegion(String awsRegion) {
            this.awsRegion = awsRegion;
            return this;
        }

        /**
         * Specify Logger object, used by CredentialsResolver
         * @param logger the Logger object
         */
        public CredentialsResolverBuilder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Specify ordered list of secrets to read from AWS Secrets Manager
         * @param awsSecretNames the list of secret names
         */
        public CredentialsResolverBuilder withAwsSecretNames(java.util.List<String> awsSecretNames) {
            // The list is copied into a vavr List here, so later changes to the caller's list have
            // no effect.
            this.awsSecretNames = List.ofAll(Objects.requireNonNull(awsSecretNames, "AWSSecretNames must be specified"));
            return this;
        }

        /**
         * Specify a string representing context of secrets.
         * For every existing secret, a context is present on its metadata
         * @param awsSecretTags the context represented by a string
         */
        public CredentialsResolverBuilder withAwsSecretTags(String awsSecretTags) {
            this.awsSecretTags = AwsTagsParser.parseTags(awsSecretTags);
            return this;
        }

        /**
         * Specify how often, expressed in minutes, will the CredentialsResolver fetch both metadata and secret values.
         * Values are used between these refreshes.
         * @param minutes time to cache secrets in minutes
         */
        public CredentialsResolverBuilder withRefreshIntervalMinutes(int minutes) {
            this.cacheTimeout = Duration.ofMinutes(minutes);
            return this;
        }

        /**
         * Specify how many milliseconds are between retrying a failed AWS API call.
         * @param millis desired retry interval
         */
        public CredentialsResolverBuilder withRetryIntervalMillis(long millis) {
            this.retryInterval = Duration.ofMillis(millis);
            return this;
        }

        /**
         * Specify a supplier for SecretsManagerClient to override default one
         * @param clientSupplier the SecretsManagerClient Supplier object
         */
        public CredentialsResolverBuilder withClient(Supplier<SecretsManagerClient> clientSupplier) {
            this.clientSupplier = clientSupplier;
            return this;
        }


        /**
         * Build the {@link CredentialsResolver}
         * @return <code>CredentialsResolver</code> object
         * @throws NullPointerException if AWSSecretTags are missing and AWSSecretNames are missing, or if no client supplier and no AWSRegion are given
         * @throws IllegalArgumentException when a cache refresh interval is negative or higher than 60 minutes
         */
        public CredentialsResolver build() {
            // Zero is accepted and makes cached entries expire at once after writing.
            if(cacheTimeout.toMinutes() < 0 || cacheTimeout.toMinutes() > 60) {
                throw new IllegalArgumentException("Refresh cache interval must be non-negative and not higher than 60 minutes");
            }
            SecretNames names;

            // When tags are given, the secret names are ignored entirely.
            if(!awsSecretTags.isEmpty()) {
                names = new TaggedSecretNames(awsSecretTags);
            } else {
                Objects.requireNonNull(awsSecretNames, "AWSSecretTags are invalid, AWSSecretNames must be specified");
                // This runs whenever tags are empty, including when none were configured. It needs
                // a non-null logger.
                logger.warn("Could not create secret context - passed secret tags are incorrect or incomplete. Falling back to AWSSecretNames");
                names = new PredefinedSecretNames(awsSecretNames);
            }
            if(clientSupplier == null) {
                Objects.requireNonNull(awsRegion, "AWSRegion must be specified");
                // Each supplier call builds a new client, and SecretsClient opens one per request.
                clientSupplier = () -> SecretsManagerClient.builder().region(Region.of(awsRegion)).build();
            }

            SecretsClient client = new SecretsClient(clientSupplier, names, cacheTimeout, retryInterval);

            return new CredentialsResolver(client, logger);
        }
    }
}
