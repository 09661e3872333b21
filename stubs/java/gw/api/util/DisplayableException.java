// Stand-in for the Elnovio Application's own class, which cannot be had here: only what the plug-in uses.
package gw.api.util;

public class DisplayableException extends RuntimeException {

    public DisplayableException(String message, Throwable cause) {
        super(message, cause);
    }
}
