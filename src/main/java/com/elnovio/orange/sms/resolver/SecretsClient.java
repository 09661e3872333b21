/*
 * Wraps the Secrets Manager list and get calls in a per-request cache and a shared retry policy,
 * then passes the full listing to a SecretNames strategy for filtering and ordering. Both public
 * lookups go through functions built by resilientFn. Each such call opens a client from the
 * supplier, checks that function's own JCache cache keyed by the request, and on a miss calls AWS
 * with retries. Cached entries expire a fixed time after they are written.
 */
package com.elnovio.orange.sms.resolver;

import com.github.benmanes.caffeine.jcache.configuration.CaffeineConfiguration;

import io.github.resilience4j.cache.Cache;
import io.github.resilience4j.decorators.Decorators;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.vavr.CheckedFunction0;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.collection.Iterator;
import io.vavr.collection.List;
import io.vavr.collection.Traversable;
import io.vavr.control.Try;

import java.time.Duration;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.cache.Caching;
import javax.cache.configuration.Factory;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ListSecretsRequest;
import software.amazon.awssdk.services.secretsmanager.model.ListSecretsResponse;
import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;

/**
 *
 * Provides calls to Secrets Manager API combined with retry mechanism and caching.
 * Delegates filtering and ordering of secrets names to the SecretNames interface
 *
 * Provides synchronous access to list and get Secrets Manager secrets.
 * After the first call, all further calls will return data from cache until cache expires.
 * Failed AWS calls are retried with a given retry backoff period.
 *
 */
class SecretsClient {

    private static final int MAX_RESULTS_PER_QUERY = 100;

    /**
     * Serves as the cache key for listings. listSecrets always passes this same request, so the
     * whole listing is a single cache entry. 100 is only the page size, because the paginator
     * keeps fetching pages until all are read.
     */
    private static final ListSecretsRequest LIST_REQ = ListSecretsRequest.builder().maxResults(MAX_RESULTS_PER_QUERY).build();

    private static final Executor POOL_EXECUTOR = new ForkJoinPool();

    private final Function<ListSecretsRequest, Traversable<SecretListEntry>> retryList;
    private final Function<GetSecretValueRequest, GetSecretValueResponse> retryGet;
    private final SecretNames names;

    /**
     * Every cache gets the same static pool, so all caches of all instances share one executor.
     */
    private final Factory<Executor> poolExecutorFactory = () -> POOL_EXECUTOR;

    public SecretsClient(Supplier<SecretsManagerClient> supplier, SecretNames names, Duration cacheTimeout, Duration retryInterval) {
        // Five attempts means the first call plus up to four retries, each after retryInterval.
        // With the default 500 ms, a failing call waits about 2 s before its error surfaces.
        final Retry retry = Retry.of("retry",
                RetryConfig.custom().maxAttempts(5).waitDuration(retryInterval)
                        .build());
        // Each function gets its own cache, so listings and secret values expire separately.
        this.retryList = resilientFn(supplier::get, getAllSecrets(), getCache(cacheTimeout), retry);
        this.retryGet = resilientFn(supplier::get, (sm, req) -> sm.getSecretValue(req), getCache(cacheTimeout), retry);
        this.names = names;
    }

    private Function2<SecretsManagerClient, ListSecretsRequest, Traversable<SecretListEntry>> getAllSecrets(){
        // The req argument is ignored; every page of LIST_REQ is flattened into one list.
        return (sm, req) -> Iterator.ofAll(sm.listSecretsPaginator(LIST_REQ)).flatMap(ListSecretsResponse::secretList).toList();
    }

    /**
     * Returns list of secrets ordered according to their priorities
     * @return ordered vavr List object of String object representing AWS secrets names
     */
    public List<String> listSecrets(){
        // Only the raw entries are cached, so filtering and ordering run again on every call.
        return names.filteredAndOrdered(retryList.apply(LIST_REQ));
    }

    public String getSecretValue(String name) {
        return retryGet.apply(GetSecretValueRequest.builder().secretId(name).build()).secretString();
    }

    public <A extends SecretsManagerClient, T, R> Function1<T, R> resilientFn(CheckedFunction0<A> init, Function2<A, T, R> fn,
                                                                              Cache<T, R> cache, Retry retry) {
        // The client is opened before the cache is checked and closed when the call ends. Retry
        // wraps the cached supplier, so a cache hit returns at once and only a miss reaches AWS.
        // get() rethrows the final failure.
        return request ->
                Try.withResources(init).of(client -> Decorators
                        .ofSupplier(() -> fn.apply(client, request))
                        .withCache(cache)
                        .withRetry(retry)
                        .apply(request)
                ).get();
    }

    private <K, V> Cache<K, V> getCache(Duration expiration) {
        // A random name keeps createCache from failing on a name that already exists.
        return Cache.of(Caching.getCachingProvider().getCacheManager().createCache(
                UUID.randomUUID().toString(),
                cacheConfiguration(expiration)
        ));
    }

    private <K,V> CaffeineConfiguration<K,V> cacheConfiguration(Duration expiration) {
        CaffeineConfiguration<K, V> conf = new CaffeineConfiguration<>();
        conf.setExecutorFactory(poolExecutorFactory);
        // A refresh interval of 1 minute gives an expiry of 60,000,000,000 ns.
        conf.setExpireAfterWrite(OptionalLong.of(expiration.toNanos()));
        return conf;
    }
}
