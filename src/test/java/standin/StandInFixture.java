package standin;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.core.interceptor.SdkExecutionAttribute;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/** Test helper: the Secrets Manager stand-in on a free loopback port, and real SDK clients pointed at it that record each attempt. */
public final class StandInFixture implements AutoCloseable {

    private final Path secretsFile;
    private final SecretsManagerStandIn standIn;
    /**
     * Shared by every client this fixture builds; a copy-on-write list keeps appends from SDK
     * requests and reads by the test from interfering.
     */
    private final List<String> attempts = new CopyOnWriteArrayList<>();

    public StandInFixture(Path dir, String secretsJson) throws IOException {
        secretsFile = dir.resolve("secrets.json");
        // The file is written before the server starts, so the first request already finds it.
        secrets(secretsJson);
        // Port 0 lets the system pick a free port; port() then reports the actual one.
        standIn = new SecretsManagerStandIn(secretsFile, 0);
        standIn.start();
    }

    /** Replaces the secrets that the stand-in answers from. */
    public void secrets(String secretsJson) throws IOException {
        Files.writeString(secretsFile, secretsJson);
    }

    public Supplier<SecretsManagerClient> client() {
        return client(standIn.port());
    }

    public Supplier<SecretsManagerClient> client(int port) {
        ExecutionInterceptor recorder = new ExecutionInterceptor() {
            @Override
            public void beforeTransmission(Context.BeforeTransmission context, ExecutionAttributes attributes) {
                // beforeTransmission runs once per HTTP attempt, so SDK retries are counted one by
                // one.
                attempts.add(attributes.getAttribute(SdkExecutionAttribute.OPERATION_NAME));
            }
        };
        // Each get() builds a new client on plain HTTP to the loopback port, with fixed dummy
        // credentials so the SDK signs requests without looking for real ones.
        return () -> SecretsManagerClient.builder()
                .endpointOverride(URI.create("http://127.0.0.1:" + port))
                .region(Region.EU_WEST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")))
                .overrideConfiguration(c -> c.addExecutionInterceptor(recorder))
                .build();
    }

    /** How many HTTP attempts the clients made of an operation, such as "ListSecrets". */
    public int attempts(String operation) {
        // For example, a call sent three times adds 3 to the count for its operation name.
        return Collections.frequency(attempts, operation);
    }

    @Override
    public void close() {
        // Stops the server at once without waiting for exchanges in progress; the clients are not
        // closed here.
        standIn.stop();
    }
}
