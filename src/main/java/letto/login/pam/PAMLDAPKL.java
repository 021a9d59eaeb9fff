/*
 * Checks a password by a simple LDAP bind with the user principal name user@domain;
 * PAMActiveDirectory calls the static bind with its own principal. bind turns the outcome into an
 * AuthenticationResult: OK when the bind succeeds, PASSWORD_FAIL for a rejected login or a missing
 * password, and SERVER_NOT_FOUND for a missing URL or any other failure.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/** Simple bind at the LDAP server url with the principal user@domain (the form Active Directory accepts as user principal name). */
public class PAMLDAPKL implements PamConnector {

    private final String domain;
    private final String url;

    public PAMLDAPKL(String domain, String url) {
        this.domain = domain;
        this.url = url;
    }

    @Override
    public AuthenticationResult checkPassword(String user, String password) {
        return bind(url, user + "@" + domain, password, "LDAP-Login(UPN): url:" + url + "  principal:" + user + "@" + domain);
    }

    /** Simple bind with the principal; an empty password is refused (LDAP treats it as an anonymous bind). */
    static AuthenticationResult bind(String url, String principal, String password, String info) {
        AuthenticationResult ret = new AuthenticationResult();
        ret.info = info;
        if (url == null || url.isEmpty()) {
            ret.msg = "Server fehlt";
            ret.result = AuthenticationResult.RESULT.SERVER_NOT_FOUND;
            return ret;
        }
        // An empty password keeps the default PASSWORD_FAIL, and the server is not contacted.
        if (password == null || password.isEmpty()) {
            ret.msg = "Passwort fehlt";
            return ret;
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.PROVIDER_URL, url);
        try {
            // Opening the context performs the bind; the context is needed for nothing else and is
            // closed at once.
            DirContext ctx = new InitialDirContext(env);
            ctx.close();
            ret.msg = "ACCEPTED";
            ret.result = AuthenticationResult.RESULT.OK;
        } catch (AuthenticationException e) {
            ret.msg = "Authentication error: " + e.getLocalizedMessage();
        } catch (Exception e) {
            ret.msg = "Server nicht erreichbar: " + e;
            ret.result = AuthenticationResult.RESULT.SERVER_NOT_FOUND;
        }
        return ret;
    }
}
