/*
 * Reads a classpath resource as UTF-8 text and passes it to the given consumer as a single string,
 * headed by a line holding the resource name; if the resource is absent, the consumer receives a
 * not-found message instead.
 */
package com.elnovio.orange.sms.resolver.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class ResourcePrinter {
    private static final String RESOURCE_NOT_FOUND_TEMPLATE = "Resource '%s' not found";

    private ResourcePrinter() {
    }

    public static void print(String resourceName, Consumer<String> printer) {
        String resourceNamePrefix = resourceName + ":" + System.lineSeparator();

        // A missing resource yields an empty Optional rather than an exception; the reader, and the
        // stream under it, is closed once read.
        Optional<String> resourceContent = Optional.ofNullable(ResourcePrinter.class.getClassLoader().getResourceAsStream(resourceName))
                .map(is -> new InputStreamReader(is, StandardCharsets.UTF_8))
                .map(BufferedReader::new)
                .map(reader -> {
                    try (reader) {
                        // Lines are rejoined with the platform separator after the "name:" prefix
                        // line, so an empty resource yields only the prefix.
                        return reader.lines().collect(Collectors.joining(System.lineSeparator(), resourceNamePrefix, ""));
                    } catch (IOException e) {
                        // The lambda cannot throw the checked exception raised when closing the
                        // reader.
                        throw new UncheckedIOException(e);
                    }
                })
                ;

        printer.accept(resourceContent.orElse(String.format(RESOURCE_NOT_FOUND_TEMPLATE, resourceName)));
    }
}
