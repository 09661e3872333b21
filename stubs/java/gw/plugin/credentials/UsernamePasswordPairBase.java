// Stand-in for the Elnovio Application's own class, which cannot be had here: the pair and the getters the host reads.
package gw.plugin.credentials;

public class UsernamePasswordPairBase {

    private final String username;
    private final String password;

    public UsernamePasswordPairBase(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
