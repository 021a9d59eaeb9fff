/*
 * Adapts the two LoginLDAP checks to the PamConnector result form: a direct bind as uid under the
 * base is tried first, then a search for the user and a bind with the DN found.
 */
package letto.login.pam;

import letto.login.LoginLDAP;

/** Password check at an LDAP server (URL with the base of the users, ldap://host:port/ou=...): the checks of LoginLDAP. */
public class PAMLDAP implements PamConnector {

    private final String ldapServer;

    public PAMLDAP(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    @Override
    public AuthenticationResult checkPassword(String user, String password) {
        AuthenticationResult ret = new AuthenticationResult();
        ret.info = "LDAP-Login: server:" + ldapServer + "  user:" + user;
        try {
            if (LoginLDAP.checkLDAP(ldapServer, user, password) || LoginLDAP.checkUser(ldapServer, user, password)) {
                ret.msg = "ACCEPTED";
                ret.result = AuthenticationResult.RESULT.OK;
            } else ret.msg = "NOT ACCEPTED";
        } catch (Exception e) {
            ret.msg = "Authentication error: " + e.getLocalizedMessage();
        }
        return ret;
    }
}
