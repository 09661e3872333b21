// Stand-in for the Elnovio Application's plug-in interface, which cannot be had here: only what the plug-in uses.
package gw.plugin.credentials;

public interface CredentialsPlugin {

    UsernamePasswordPairBase retrieveUsernameAndPassword(String key);
}
