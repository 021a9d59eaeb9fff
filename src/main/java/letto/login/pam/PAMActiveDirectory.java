package letto.login.pam;

import java.net.URI;

/**
 * Password check at an Active Directory server: simple bind as user@domain, where the domain is the
 * DNS name of the server setting (an AD domain name resolves to its domain controllers).
 * The setting is a host name or an ldap:// URL.
 */
public class PAMActiveDirectory implements PamConnector {

    private final String adServer;

    public PAMActiveDirectory(String adServer) {
        this.adServer = adServer;
    }

    @Override
    public AuthenticationResult checkPassword(String user, String password) {
        if (adServer == null || adServer.isEmpty())
            return PAMLDAPKL.bind("", user, password, "AD-Login: server fehlt");
        String url = adServer.contains("://") ? adServer : "ldap://" + adServer;
        String host = URI.create(url).getHost();
        String principal = user + "@" + host;
        return PAMLDAPKL.bind(url, principal, password, "AD-Login: url:" + url + "  principal:" + principal);
    }
}
