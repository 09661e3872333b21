package com.elnovio.orange.sms.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.StandInFixture;

class CredentialsResolverTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsResolverTest.class);

    @Test
    void job6_builtResolverGivesTheValueOrThrowsPropertyNotFound(@TempDir Path dir) throws Exception {
        try (StandInFixture fixture = new StandInFixture(dir, """
                [{"Name": "a", "SecretString": {"db": "user_a:pass_a"}}, {"Name": "b", "SecretString": {"db": "user_b:pass_b"}}]""")) {
            CredentialsResolver resolver = CredentialsResolver.builder()
                    .withAwsRegion("eu-west-1")
                    .withAwsSecretNames(List.of("a", "b"))
                    .withAwsSecretTags("")
                    .withRefreshIntervalMinutes(5)
                    .withRetryIntervalMillis(1)
                    .withLogger(LOGGER)
                    .withClient(fixture.client())
                    .build();

            // "b" is named last and wins, and the key " DB" has to match "db".
            assertEquals("user_b:pass_b", resolver.getSensitiveProperty(" DB"));
            assertThrows(PropertyNotFoundException.class, () -> resolver.getSensitiveProperty("nothing"));
        }
    }

    @Test
    void buildingResolversLeavesNoResourceHandleOpen() throws Exception {
        long before = openFileDescriptors();
        for (int i = 0; i < 50; i++) {
            // The client supplier yields null, so no service connection is involved; only handles
            // opened by build itself are counted.
            CredentialsResolver.builder().withAwsSecretNames(List.of("a")).withLogger(LOGGER).withClient(() -> null).build();
        }
        // Below 25 over 50 builds leaves room for unrelated descriptors, but leaking one per build
        // would exceed it.
        assertTrue(openFileDescriptors() - before < 25, "each build leaves the plug-in's properties file open");
    }

    private static long openFileDescriptors() throws Exception {
        // /proc/self/fd lists this process's open descriptors, which makes the test Linux-only;
        // try-with-resources closes the directory stream so it does not add to the count.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.count();
        }
    }

    @Test
    void buildRefusesAnOutOfRangeRefreshIntervalMissingNamesAndMissingRegion() {
        // Refresh minutes outside the accepted range fail at build, both above (61) and below
        // (-1); tests elsewhere use 0 and 5.
        assertThrows(IllegalArgumentException.class, () -> CredentialsResolver.builder()
                .withAwsSecretNames(List.of("a")).withLogger(LOGGER).withRefreshIntervalMinutes(61).build());
        assertThrows(IllegalArgumentException.class, () -> CredentialsResolver.builder()
                .withAwsSecretNames(List.of("a")).withLogger(LOGGER).withRefreshIntervalMinutes(-1).build());
        // Region given, but no secret names.
        assertThrows(NullPointerException.class, () -> CredentialsResolver.builder().withLogger(LOGGER).withAwsRegion("eu-west-1").build());
        // Names given, but no region.
        assertThrows(NullPointerException.class, () -> CredentialsResolver.builder().withAwsSecretNames(List.of("a")).withLogger(LOGGER).build());
    }
}
