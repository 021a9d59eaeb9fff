package letto.login;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Password checks at an LDAP server. The server is an URL with the base of the user entries,
 * e.g. ldap://host:389/ou=people,dc=schule,dc=local.
 * checkLDAP binds directly as uid=user,base; checkUser looks the user up (uid, cn or sAMAccountName)
 * with an anonymous search below the base and binds with the DN found.
 * A wrong password gives false; an unreachable server throws.
 */
public class LoginLDAP {

    public static boolean checkLDAP(String server, String user, String password) throws NamingException {
        String base = base(server);
        return bind(server, "uid=" + escapeDn(user) + (base.isEmpty() ? "" : "," + base), password);
    }

    public static boolean checkUser(String server, String user, String password) throws NamingException {
        Hashtable<String, String> env = env(server);
        DirContext ctx = new InitialDirContext(env);
        String dn = null;
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(new String[0]);
            NamingEnumeration<SearchResult> res = ctx.search("", "(|(uid={0})(cn={0})(sAMAccountName={0}))", new Object[]{user}, sc);
            if (res.hasMore()) dn = res.next().getNameInNamespace();
        } finally {
            ctx.close();
        }
        return dn != null && bind(server, dn, password);
    }

    private static boolean bind(String server, String dn, String password) throws NamingException {
        if (password == null || password.isEmpty()) return false; // an empty password would be an anonymous bind
        Hashtable<String, String> env = env(server);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    private static Hashtable<String, String> env(String server) {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        return env;
    }

    private static String base(String server) {
        String path = URI.create(server).getPath();
        return path == null ? "" : path.replaceFirst("^/", "");
    }

    private static String escapeDn(String s) {
        return s.replaceAll("([,+\"\\\\<>;=#])", "\\\\$1");
    }
}
