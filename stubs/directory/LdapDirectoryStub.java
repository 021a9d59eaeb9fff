/*
 * Stand-in for a school's directory server (Active Directory / LDAP), which can't be had here:
 * an in-memory LDAP directory (UnboundID LDAP SDK from Maven Central) with the entries of an LDIF file
 * (users.ldif beside this file), base dc=schule,dc=local. Users bind with their DN (uid=...,ou=people,...)
 * or, as Active Directory accepts, as DOMAIN\account or account@domain; such a name is looked up by uid
 * (the domain part is not checked: one domain) and the bind is made with the entry's DN and password.
 * Start: java -cp <classes>:<unboundid-ldapsdk.jar> directory.LdapDirectoryStub [port] [ldif]
 */
package directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class LdapDirectoryStub {

    public static final String BASE = "dc=schule,dc=local";

    public static InMemoryDirectoryServer start(int port, String ldif) throws LDAPException {
        InMemoryDirectoryServer[] server = new InMemoryDirectoryServer[1];
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
        cfg.setSchema(null);
        cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                SimpleBindRequest r = request.getRequest();
                String name = r.getBindDN();
                String account = null;
                if (name.contains("\\")) account = name.substring(name.lastIndexOf('\\') + 1);
                else if (name.contains("@") && !name.contains("=")) account = name.substring(0, name.indexOf('@'));
                if (account == null) return;
                SearchResultEntry e = server[0].searchForEntry(BASE, SearchScope.SUB, Filter.createEqualityFilter("uid", account));
                String dn = e != null ? e.getDN() : "uid=" + account + ",ou=unknown," + BASE;
                request.setRequest(new SimpleBindRequest(dn, r.getPassword().getValue()));
            }
        });
        server[0] = new InMemoryDirectoryServer(cfg);
        server[0].importFromLDIF(true, ldif);
        server[0].startListening();
        return server[0];
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
        String ldif = args.length > 1 ? args[1] : "stubs/directory/users.ldif";
        start(port, ldif);
        System.out.println("directory ldap://localhost:" + port + "/" + BASE + " with " + ldif);
        Thread.currentThread().join();
    }
}
