// Stand-in for the Elnovio Application's use of the plug-in, which cannot be had here: it does what the host
// does and no more. Usage: HostExample Name=Value... KEY...  (an argument with '=' is a parameter, split at
// its first '='; every other argument is a credentials key).
package standin;

import com.elnovio.orange.credentials.SecretsManagerCredentialsPlugin;

import gw.api.util.DisplayableException;
import gw.plugin.credentials.UsernamePasswordPairBase;

import java.util.HashMap;
import java.util.Map;

public final class HostExample {

    public static void main(String[] args) {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            if (arg.contains("=")) {
                parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        SecretsManagerCredentialsPlugin plugin = new SecretsManagerCredentialsPlugin();
        plugin.setParameters(parameters);
        for (String key : args) {
            if (key.contains("=")) {
                continue;
            }
            try {
                UsernamePasswordPairBase pair = plugin.retrieveUsernameAndPassword(key);
                System.out.println(key + ": username=" + pair.getUsername() + " password=" + pair.getPassword());
            } catch (DisplayableException ex) {
                System.out.println(key + ": DisplayableException: " + ex.getMessage() + ", cause: " + ex.getCause());
            }
        }
    }
}
