// Stand-in for the Elnovio Application's logger categories, which cannot be had here: only what the plug-in uses.
package gw.pl.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerCategory {

    public static final Logger INTEGRATION = LoggerFactory.getLogger("Integration");

    private LoggerCategory() {
    }
}
