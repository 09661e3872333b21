package com.elnovio.orange.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnovio.orange.sms.resolver.PropertyNotFoundException;

import gw.api.util.DisplayableException;
import gw.plugin.credentials.UsernamePasswordPairBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

import standin.StandInFixture;

/** The jobs of the plug-in, run as the host runs them, against the Secrets Manager stand-in. */
class SecretsManagerCredentialsPluginTest {

    /**
     * Secrets used by every test: "b" repeats "a"'s key "db", "flat" holds a value with no colon,
     * the cc-* and pc-* secrets carry tags, "cc-qa-old" has a DeletedDate, and "novalue" has no
     * SecretString, so GetSecretValue answers ResourceNotFoundException for it.
     */
    private static final String SECRETS = """
            [
              {"Name": "a", "SecretString": {"db": "user_a:pass_a", "only_a": "ua:pa"}},
              {"Name": "b", "SecretString": {"db": "user_b:pa:ss"}},
              {"Name": "flat", "SecretString": {"broken": "no-colon-secret"}},
              {"Name": "cc-production", "Tags": {"environment": "production", "application": "cc"},
               "SecretString": {"db": "cc_prod:p", "prod_only": "pu:pp"}},
              {"Name": "cc-qa", "Tags": {"environment": "qa", "application": "cc"}, "SecretString": {"db": "cc_qa:q"}},
              {"Name": "pc-production", "Tags": {"environment": "production", "application": "pc"},
               "SecretString": {"pc_only": "pc:p"}},
              {"Name": "cc-qa-old", "Tags": {"environment": "qa", "application": "cc"}, "DeletedDate": 1780000000,
               "SecretString": {"legacy": "old:p"}},
              {"Name": "novalue"}
            ]""";

    @TempDir
    Path dir;

    private StandInFixture fixture;

    @BeforeEach
    void startStandIn() throws Exception {
        fixture = new StandInFixture(dir, SECRETS);
    }

    @AfterEach
    void stopStandIn() {
        fixture.close();
    }

    @Test
    void job1_setParametersBuildsTheResolverAndRefusesBadParameters() {
        // stderr is expected to show the properties file's name, a line break, its "name=" line,
        // and then the initialization message.
        String log = stderrOf(() -> plugin(Map.of("AWSRegion", "eu-west-1", "AWSSecretNames", "a")));
        assertTrue(log.contains("sm-credentials-plugin.properties:" + System.lineSeparator() + "name="), log);
        assertTrue(log.contains("Credentials plugin initialized"), log);

        // A RefreshInterval of 61 is expected to be refused at setParameters, not at the first
        // lookup.
        assertThrows(IllegalArgumentException.class, () -> plugin(Map.of("AWSSecretNames", "a", "RefreshInterval", "61")));
        // Tag groups joined by ';' are expected to be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> plugin(Map.of("AWSSecretTags", "environment=qa;application=cc")));
        assertThrows(NumberFormatException.class, () -> plugin(Map.of("AWSSecretNames", "a", "RetryInterval", "soon")));
    }

    @Test
    void job2_namedSecretsLaterNameFirstKeyNormalizedPasswordWhole() {
        SecretsManagerCredentialsPlugin plugin = plugin(Map.of("AWSSecretNames", "a,b,unknown"));

        // "b" is named after "a" and wins for "db"; the padded, upper-case key still has to match
        // "db"; "user_b:pa:ss" splits at its first colon only, so the password keeps its own
        // colon.
        assertPair("user_b", "pa:ss", plugin.retrieveUsernameAndPassword("  DB "));
        // "only_a" exists only in "a", so the earlier secret still answers keys the later one
        // lacks.
        assertPair("ua", "pa", plugin.retrieveUsernameAndPassword("only_a"));
    }

    @Test
    void job3_taggedSecretsMatchEveryTagSkipDeletedAndWinOverNames() {
        // The tags match cc-qa and cc-production (every tag key must match one of its values);
        // pc-production is only named, and the test expects tagged secrets to take over from
        // names.
        SecretsManagerCredentialsPlugin plugin = plugin(Map.of(
                "AWSSecretTags", "environment=qa,production application=cc", "AWSSecretNames", "pc-production"));

        // Both cc secrets hold "db"; qa's value is expected, qa being listed before production in
        // the tag text.
        assertPair("cc_qa", "q", plugin.retrieveUsernameAndPassword("db"));
        assertPair("pu", "pp", plugin.retrieveUsernameAndPassword("prod_only"));
        // pc_only exists only in the named pc-production secret, so an answer here would mean
        // names were used alongside tags.
        assertThrows(DisplayableException.class, () -> plugin.retrieveUsernameAndPassword("pc_only"));
        // legacy exists only in the deleted cc-qa-old secret, so it must stay unresolved.
        assertThrows(DisplayableException.class, () -> plugin.retrieveUsernameAndPassword("legacy"));
    }

    @Test
    void job4_failuresReachTheHostAsDisplayableExceptionWithTheirCause() throws Exception {
        SecretsManagerCredentialsPlugin plugin = plugin(Map.of("AWSSecretNames", "a,flat"));
        String log = stderrOf(() -> {
            DisplayableException missing = assertThrows(DisplayableException.class, () -> plugin.retrieveUsernameAndPassword("nothing"));
            assertInstanceOf(PropertyNotFoundException.class, missing.getCause());
            DisplayableException noColon = assertThrows(DisplayableException.class, () -> plugin.retrieveUsernameAndPassword("broken"));
            assertTrue(noColon.getCause().getMessage().contains("colon"));
        });
        // The log must name the failing key without showing the secret's value.
        assertTrue(log.contains("Key=broken"), log);
        assertFalse(log.contains("no-colon-secret"), log);

        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so every call to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // RetryInterval 1 keeps the retries against the dead port short.
        SecretsManagerCredentialsPlugin unreachable = plugin(fixture.client(closedPort), Map.of("AWSSecretNames", "a", "RetryInterval", "1"));
        DisplayableException down = assertThrows(DisplayableException.class, () -> unreachable.retrieveUsernameAndPassword("db"));
        assertInstanceOf(PropertyNotFoundException.class, down.getCause());
    }

    @Test
    void job5_cachedWithinRefreshIntervalFetchedAgainAfterItAndFailedCallsRetried() throws Exception {
        SecretsManagerCredentialsPlugin cached = plugin(Map.of("AWSSecretNames", "a"));
        assertPair("user_a", "pass_a", cached.retrieveUsernameAndPassword("db"));
        fixture.secrets(SECRETS.replace("user_a:pass_a", "user_a:changed"));
        assertPair("user_a", "pass_a", cached.retrieveUsernameAndPassword("db"));
        // Exactly one ListSecrets and one GetSecretValue across both lookups shows that the second
        // lookup came from the cache.
        assertEquals(1, fixture.attempts("ListSecrets"));
        assertEquals(1, fixture.attempts("GetSecretValue"));

        SecretsManagerCredentialsPlugin uncached = plugin(Map.of("AWSSecretNames", "a", "RefreshInterval", "0"));
        assertPair("user_a", "changed", uncached.retrieveUsernameAndPassword("db"));
        assertPair("user_a", "changed", uncached.retrieveUsernameAndPassword("db"));
        // 3 = 1 from the cached plug-in above plus 1 for each of the two lookups here, since
        // RefreshInterval 0 disables reuse.
        assertEquals(3, fixture.attempts("ListSecrets"));

        SecretsManagerCredentialsPlugin failing = plugin(Map.of("AWSSecretNames", "a,novalue", "RetryInterval", "1"));
        int before = fixture.attempts("GetSecretValue");
        assertThrows(DisplayableException.class, () -> failing.retrieveUsernameAndPassword("db"));
        // "novalue" fails on every attempt; the one lookup is expected to cost exactly five more
        // GetSecretValue attempts, so changing retry counts or the set of fetched secrets changes
        // this number.
        assertEquals(before + 5, fixture.attempts("GetSecretValue"));
    }

    private SecretsManagerCredentialsPlugin plugin(Map<String, String> parameters) {
        return plugin(fixture.client(), parameters);
    }

    /**
     * The parameters are handed over as a mutable HashMap, not as the Map.of result.
     */
    private static SecretsManagerCredentialsPlugin plugin(Supplier<SecretsManagerClient> client, Map<String, String> parameters) {
        SecretsManagerCredentialsPlugin plugin = new SecretsManagerCredentialsPlugin(client);
        plugin.setParameters(new HashMap<>(parameters));
        return plugin;
    }

    private static void assertPair(String username, String password, UsernamePasswordPairBase pair) {
        assertEquals(username, pair.getUsername());
        assertEquals(password, pair.getPassword());
    }

    private static String stderrOf(Executable executable) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends each write straight into the buffer read below.
        System.setErr(new PrintStream(captured, true));
        try {
            executable.execute();
        } catch (Throwable t) {
            // Executable.execute may throw checked Throwables, which this method cannot declare,
            // so every failure, assertion errors included, is rethrown as an AssertionError.
            throw new AssertionError(t);
        } finally {
            // Restored in finally so that later output goes to the real stderr even when the block
            // fails.
            System.setErr(original);
        }
        return captured.toString();
    }
}
