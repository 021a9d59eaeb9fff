/*
 * Tests the login bean and its configuration bean against a real database, with faked JSF and
 * container services around them. setUp wraps the raw EntityManager in a proxy that clears its
 * persistence context before every call made outside a transaction, and mocks UserTransaction so
 * that it drives the real transaction and clears the context after each commit or rollback. It
 * then stores a uniquely named school and two global settings, and wires Login, ConfigBean and
 * ConfigApplication together. A mocked FacesContext records each redirect instead of performing
 * it. Each test creates its own users and calls Login through the login() helper, then checks the
 * database by re-reading through stored() and rows().
 */
package letto.login;

import static at.letto.TestDatabase.inject;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import at.letto.TestDatabase;
import at.letto.dto.enums.ConfigTyp;
import at.letto.lti.service.LTIservice;
import at.letto.tools.ENCRYPT;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import daten.database.ConfigUser;
import daten.database.GlobalConfig;
import daten.database.Activity;
import daten.database.Klasse;
import daten.database.Schule;
import daten.database.User;
import directory.LdapDirectoryStub;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.persistence.EntityManager;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;
import letto.config.application.ConfigApplication;
import letto.LoadDetail;
import letto.TestHandler;
import letto.components.TreeLink;
import letto.moodle;
import melnoRa.dialoge.ConfigBean;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import standin.LtiServiceStandIn;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Jobs L2-L11 on MariaDB through the session beans login and configuser, wired as the container
 * wires them; the persistence context is cleared after each transaction and before each request, as the
 * container's transaction-scoped one is.
 */
class LoginTest {

    /**
     * The proxy built in setUp, not the raw manager; every helper and bean in this class goes
     * through it.
     */
    EntityManager em;
    UserTransaction utx;
    ConfigApplication app;
    ConfigBean conf;
    Login login;
    Schule schule;
    ExternalContext ec;
    /**
     * Each redirect URL passed to the mocked ExternalContext, in call order; JUnit makes a new
     * test instance per test, so the list starts empty each time.
     */
    final List<String> redirects = new ArrayList<>();

    /**
     * setCurrentInstance is protected in FacesContext, so this subclass exists only to reach it
     * and install the mock; it is never instantiated.
     */
    abstract static class Faces extends FacesContext {
        static void set(FacesContext fc) { setCurrentInstance(fc); }
    }

    @BeforeEach
    void setUp() throws Exception {
        EntityManager raw = TestDatabase.createEntityManager();
        // outside a transaction each call sees a fresh persistence context, as in the container
        em = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{EntityManager.class}, (p, m, a) -> {
            if (!raw.getTransaction().isActive()) raw.clear();
            try {
                return m.invoke(raw, a);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause passes on the EntityManager's own exception instead of the
                // reflection wrapper, so tests see the real error.
                throw e.getCause();
            }
        });
        UserTransaction tx = TestDatabase.transactionOf(raw);
        utx = mock(UserTransaction.class);
        // Begin goes straight to the real transaction; commit and rollback also clear the context
        // afterwards, leaving the entities of the transaction detached as a transaction-scoped
        // context would.
        doAnswer(i -> { tx.begin(); return null; }).when(utx).begin();
        doAnswer(i -> { tx.commit(); em.clear(); return null; }).when(utx).commit();
        doAnswer(i -> { tx.rollback(); em.clear(); return null; }).when(utx).rollback();

        schule = new Schule();
        // The nanoTime suffix keeps school names apart between runs on the same database.
        schule.setName("Schule-" + System.nanoTime());
        persist(schule);

        app = new ConfigApplication();
        inject(app, "em", em);
        inject(app, "utx", utx);
        // texParameter is the only editable global key, with value "a"; l11 depends on that, and
        // the empty lizenz makes the logins in l2 report a licence error.
        global("texParameter", "a", true, null);
        global("lizenz", "", false, null);

        login = new Login();
        conf = new ConfigBean();
        inject(conf, "em", em);
        inject(conf, "utx", utx);
        inject(conf, "confGlobal", app);
        inject(conf, "login", login);
        // init runs only after its em, utx, application config and login have been injected.
        conf.init();
        login.setEm(em);
        login.setUtx(utx);
        login.setConf(conf);
        login.setConfigApplication(app);
        login.setM(mock(moodle.class));
        login.setUa(mock(UserAgentProcessor.class));
        login.setSchulAnzahl(1);

        // The faked request reports server localhost, context path /letto and a session with a
        // unique id, and its redirect only appends the URL to redirects.
        FacesContext fc = mock(FacesContext.class);
        ec = mock(ExternalContext.class);
        when(fc.getExternalContext()).thenReturn(ec);
        when(ec.getRequestServerName()).thenReturn("localhost");
        when(ec.getRequestContextPath()).thenReturn("/letto");
        HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn("s" + System.nanoTime());
        when(ec.getSession(false)).thenReturn(session);
        doAnswer(i -> redirects.add(i.getArgument(0))).when(ec).redirect(anyString());
        Faces.set(fc);

        // L1: the login page names the school
        login.setSchulName(schule.getName());
        // onload looks up the school by the name set just above; the assertion checks that the
        // lookup found the stored school.
        login.onload();
        assertEquals(schule, login.getSchule());
    }

    /**
     * Each call runs in its own transaction; after the commit the object is detached but carries
     * its generated id.
     */
    void persist(Object o) throws Exception {
        utx.begin();
        em.persist(o);
        utx.commit();
    }

    void global(String key, String text, boolean editable, Schule s) {
        GlobalConfig g = new GlobalConfig(key, text);
        g.setEditable(editable);
        g.setSchule(s);
        app.put(g);
    }

    /**
     * The name prefix gets a nanoTime suffix to stay unique, and the password is stored as
     * ENCRYPT.md5 of the plain text, the same form later assertions compare against.
     */
    User user(String prefix, String pwd, boolean teacher, boolean student) throws Exception {
        User u = new User();
        u.setName(prefix + System.nanoTime());
        u.setPasswort(ENCRYPT.md5(pwd));
        u.setSchule(schule);
        u.setIsTeacher(teacher);
        u.setIsStudent(student);
        persist(u);
        return u;
    }

    /**
     * Clearing first makes doLogin read fresh rows; the return value is the navigation outcome,
     * for example "default" on success or "login.xhtml" on failure.
     */
    String login(String name, String pwd) {
        em.clear();
        login.setUserName(name);
        login.setPwd(pwd);
        return login.doLogin();
    }

    /**
     * Reloads the user from the database, bypassing any state held by the beans.
     */
    User stored(User u) {
        em.clear();
        return em.find(User.class, u.getId());
    }

    @Test
    void l2LocalPasswordWithBcryptCopyWrongPasswordAndEmptyName() throws Exception {
        User u = user("lehrer", "Geheim-1", true, false);
        // Surrounding spaces and upper case in the name still log the teacher in.
        assertEquals("default", login(" " + u.getName().toUpperCase() + " ", "Geheim-1"));
        assertEquals(u, login.getUser());
        assertEquals(Login.UserModes.Lehrer, login.getCurrentRole());
        assertTrue(login.isLicenceError(), "the school has no valid licence");
        User db = stored(u);
        // After a successful login the stored row also holds a BCrypt hash of the same password,
        // checked with Spring's encoder, and a non-empty svnPasswort.
        assertTrue(new BCryptPasswordEncoder().matches("Geheim-1", db.getPassword()), "BCrypt copy of the password");
        assertFalse(db.getSvnPasswort().isEmpty());

        // A wrong password returns to the login page, leaves no user and gives a message starting
        // with "Anmeldung von " and the name.
        assertEquals("login.xhtml", login(u.getName(), "falsch"));
        assertNull(login.getUser());
        assertTrue(login.getMsg().startsWith("Anmeldung von " + u.getName()), login.getMsg());

        assertEquals("login.xhtml", login("", "x"));
        // With an empty name the message has two spaces where the name would stand.
        assertEquals("Benutzer  konnte nicht gefunden werden!", login.getMsg());

        // a teacher named like a built-in account gets no global rights
        User b = user("b", "pw", true, false);
        // The persisted user is renamed to "userb" and merged; logging in still succeeds but the
        // stored row stays without the global flag.
        b.setName("userb");
        utx.begin();
        em.merge(b);
        utx.commit();
        assertEquals("default", login("userb", "pw"));
        assertFalse(stored(b).getIsGlobal());
    }

    @Test
    void l2LicenceGateStopsPupilsOnly() throws Exception {
        // The key is URL-safe Base64 of a properties text, followed by a dot and a suffix;
        // checkLicence rates it ungueltig, and rates an empty key undefiniert.
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString("automaticBill=true\nschueler=1000".getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXI";
        // Unlike setUp's lizenz, this entry belongs to the test's school.
        global("lizenz", key, false, schule);
        assertEquals(LicenceConfig.LICENCESTATUS.ungueltig, LicenceConfig.checkLicence(key, "localhost", "letto", schule, 1, em));
        assertEquals(LicenceConfig.LICENCESTATUS.undefiniert, LicenceConfig.checkLicence("", "localhost", "letto", schule, 1, em));

        User pupil = user("schueler", "pw-s", false, true);
        // The pupil is stopped: doLogin returns an empty outcome, no user is set and the only
        // redirect goes to the licence page.
        assertEquals("", login(pupil.getName(), "pw-s"));
        assertNull(login.getUser());
        assertEquals(List.of("/letto/letto/licence.jsf"), redirects);
        assertFalse(login.getLicence().isAutomaticBill());

        User teacher = user("lehrer", "pw-l", true, false);
        // The teacher under the same licence still gets in, with the licence error flag set.
        assertEquals("default", login(teacher.getName(), "pw-l"));
        assertTrue(login.isLicenceError());
    }

    @Test
    void l3DirectoryLoginTakesOverThePassword() throws Exception {
        int port;
        // Port 0 picks a free port, which is read and released before the directory stub binds to
        // it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        InMemoryDirectoryServer ds = LdapDirectoryStub.start(port, "stubs/directory/users.ldif");
        try {
            global("ADServer", "", false, null);
            // The LDAP URL points at the stub, with ADServer left empty.
            global("LDAPServer", "ldap://localhost:" + port + "/ou=people,dc=schule,dc=local", false, null);
            global("domain", "schule.local", false, null);
            User u = user("anna", "alt", true, false);
            // The local user is linked to the directory entry lehrer1 through its directory name.
            u.setActiveDirectoryName("lehrer1");
            utx.begin();
            em.merge(u);
            utx.commit();

            assertEquals("login.xhtml", login(u.getName(), "falsch"));
            // After a rejected password, msg1 to msg4 report the directory attempt: it starts with
            // "AD-Login", then NOT ACCEPTED, then PASSWORD_FAIL twice.
            assertTrue(login.getMsg1().startsWith("AD-Login"), login.getMsg1());
            assertTrue(login.getMsg2().contains("NOT ACCEPTED"), login.getMsg2());
            assertTrue(login.getMsg3().contains("PASSWORD_FAIL"), login.getMsg3());
            assertTrue(login.getMsg4().contains("PASSWORD_FAIL"), login.getMsg4());

            assertEquals("default", login(u.getName(), "Verz-Geheim1"));
            // A password the directory accepts replaces the local md5 hash.
            assertEquals(ENCRYPT.md5("Verz-Geheim1"), stored(u).getPasswort());
            // the password now works locally, without the directory
            ds.shutDown(true);
            // With the directory stopped, the taken-over password is checked locally.
            assertEquals("default", login(u.getName(), "Verz-Geheim1"));
        } finally {
            ds.shutDown(true);
        }
    }

    @Test
    void l4TemporaryPasswordThenNewPassword() throws Exception {
        User u = user("neu", "unbekannt", true, false);
        // Only the temporary password is known to the user; the permanent one was set to a value
        // never used again.
        u.setTempPasswort(ENCRYPT.md5("temp-1"));
        utx.begin();
        em.merge(u);
        utx.commit();

        // Logging in with the temporary password leads to the page for creating a new password.
        assertEquals("loginCreatePwd.xhtml", login(u.getName(), "temp-1"));
        login.setPwdOld("falsch");
        login.setPwd("Neu-1");
        login.setPwdRepeat("Neu-1");
        // A wrong old password keeps the page open with a message starting "FALSCHES KENNWORT".
        assertEquals("loginCreatePwd.xhtml", login.doLoginNewPwd());
        assertTrue(login.getMsg().startsWith("FALSCHES KENNWORT"));
        login.setPwdRepeat("Neu-2");
        login.setPwdOld("temp-1");
        // A repeat that differs from the new password also keeps the page open.
        assertEquals("loginCreatePwd.xhtml", login.doLoginNewPwd());
        login.setPwdRepeat("Neu-1");
        // With old, new and repeat all matching, the new hash is stored, the temporary password
        // becomes "" and the new password works for an ordinary login.
        assertEquals("default", login.doLoginNewPwd());
        User db = stored(u);
        assertEquals(ENCRYPT.md5("Neu-1"), db.getPasswort());
        assertEquals("", db.getTempPasswort());
        assertEquals("default", login(u.getName(), "Neu-1"));
    }

    @Test
    void l5ChangeOwnPassword() throws Exception {
        User u = user("lehrer", "Alt-1", true, false);
        assertEquals("default", login(u.getName(), "Alt-1"));
        login.setPwdOld("falsch");
        login.setPwd("Neu-1");
        login.setPwdRepeat("Neu-1");
        // changePwd with a wrong old password leaves the stored hash unchanged.
        login.changePwd();
        assertEquals(ENCRYPT.md5("Alt-1"), stored(u).getPasswort());
        login.setPwdOld("Alt-1");
        login.changePwd();
        assertEquals(ENCRYPT.md5("Neu-1"), stored(u).getPasswort());
    }

    @Test
    void l6LtiLaunchLogsAPupilIntoTheCourse() throws Exception {
        HttpServer lti = LtiServiceStandIn.start(0, "rest-key-1");
        try {
            // The public half of a fresh RSA pair goes to the service and the private half into
            // the global lti_private_key, so login can read what the service sends.
            KeyPair keys = ENCRYPT.generateRSAkeypair();
            LTIservice s = new LTIservice("rest-key-1", lti.getAddress().getPort());
            s.setLettoPublicKey(ENCRYPT.publicKeyBase64FromRSAkeypair(keys));
            s.setLettoServerLTIurl("http://localhost/letto/loginLti.jsf");
            inject(app, "ltiService", s);
            global("lti_private_key", ENCRYPT.privateKeyBase64FromRSAkeypair(keys), false, null);
            // The school's LTI config allows creating users and courses and adding pupils to
            // courses.
            global("lti_school_config", "{\"addStudentUser\":true,\"addStudentsToCourse\":true,\"addTeacherUser\":true,\"createNewCourse\":true,\"subscribeCourse\":true}", false, schule);
            Klasse k = new Klasse();
            k.setName("1A");
            persist(k);
            String name = "lti" + System.nanoTime();

            // launch returns the same map the request reports as its parameters, so later puts
            // into q change what doLtiLogin reads.
            Map<String, String> q = launch(lti, "username=" + name + "&vorname=Eva&familienname=Muster&kursname=kurs:" + k.getId());

            em.clear();
            // The first launch creates the pupil, logs them in, redirects to the load page of
            // class k and enrols the pupil in k.
            assertEquals("default", login.doLtiLogin());
            assertEquals(name, login.getUser().getName());
            assertTrue(login.isSchueler());
            assertEquals(List.of("/letto/load.jsf?klasseID=" + k.getId()), redirects);
            assertEquals(k, stored(login.getUser()).getSchuelerKlasses().get(0).getKlasse());
            // the next launch finds the pupil in the course
            em.clear();
            // A second launch with the same parameters finds the pupil already enrolled and adds
            // no second entry.
            assertEquals("default", login.doLtiLogin());
            assertEquals(1, stored(login.getUser()).getSchuelerKlasses().size());

            // With data replaced by a value that is not valid launch data, the login fails with an
            // empty outcome and a message starting "User-Info konnte".
            q.put("data", "eA");
            assertEquals("", login.doLtiLogin());
            assertTrue(login.getMsg().startsWith("User-Info konnte"), login.getMsg());
            // Adding test=0 does not change that result.
            q.put("test", "0");
            assertEquals("", login.doLtiLogin());
            assertTrue(login.getMsg().startsWith("User-Info konnte"), login.getMsg());

            // a name with an underscore is a name, not a pattern that matches the pupil
            String other = name.substring(0, name.length() - 1) + "_";
            launch(lti, "username=" + other + "&vorname=Max&familienname=Muster&kursname=kurs:" + k.getId());
            em.clear();
            assertEquals("default", login.doLtiLogin());
            assertEquals(other, login.getUser().getName());
            // a teacher with a course id but no course name, the course unknown: the new (disabled) teacher is told so
            redirects.clear();
            // An instructor launch with an unknown moodlekursId returns an empty outcome, and the
            // redirect tells the newly created teacher the account is DEAKTIVIERT.
            launch(lti, "username=t" + name + "&roles=instructor&moodlekursId=" + System.nanoTime());
            assertEquals("", login.doLtiLogin());
            assertTrue(redirects.get(0).contains("DEAKTIVIERT"), redirects.toString());
        } finally {
            lti.stop(0);
        }
    }

    Map<String, String> launch(HttpServer lti, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create("http://localhost:" + lti.getAddress().getPort() + "/letto/launch?" + query).toURL().openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        Map<String, String> q = new HashMap<>();
        for (String kv : location.substring(location.indexOf('?') + 1).split("&"))
            q.put(kv.split("=")[0], URLDecoder.decode(kv.split("=")[1], StandardCharsets.UTF_8));
        when(ec.getRequestParameterMap()).thenReturn(q);
        return q;
    }

    @Test
    void l11PersonalOverridesOfEditableKeys() throws Exception {
        User u = user("lehrer", "pw", true, false);
        assertEquals("default", login(u.getName(), "pw"));
        // After login the configuration shows the only editable key, texParameter.
        assertEquals(List.of("texParameter"), conf.getKeys());

        // A value differing from the school's "a" creates one personal ConfigUser row.
        conf.setTexParameter("b");
        assertEquals("b", conf.getTexParameter());
        assertEquals(1, rows(u).size());

        // the page edits the user's own row in the table and saves it through onEdit
        conf.getEdit().get("texParameter").setText("c");
        CellEditEvent ev = mock(CellEditEvent.class);
        DataTable table = mock(DataTable.class);
        when(ev.getComponent()).thenReturn(table);
        // onEdit takes the key from the table's current row data, here texParameter, and saves the
        // text edited for it.
        when(table.getRowData()).thenReturn("texParameter");
        conf.onEdit(ev);
        assertEquals("c", rows(u).get(0).getText());
        assertEquals("c", conf.getTexParameter());

        // back to the school's value: the personal row goes
        conf.getEdit().get("texParameter").setText("a");
        conf.onEdit(ev);
        // A value equal to the school's deletes the personal row, and the getter falls back to
        // "a".
        assertTrue(rows(u).isEmpty());
        assertEquals("a", conf.getTexParameter());

        // a key users may not change
        conf.set("lizenz", "x", u);
        assertTrue(rows(u).isEmpty());
        assertEquals("", conf.get("lizenz"));

        // a setting stored as boolean in its string form; the photos' web folder below the images
        GlobalConfig b = new GlobalConfig("maximaForSave", "1");
        // With typ BOOLEAN the stored "1" is read back as "true".
        b.setTyp(ConfigTyp.BOOLEAN);
        app.put(b);
        global("webPathImages", "/images/", false, null);
        assertEquals("true", conf.getMaximaForSaveParameter());
        // The photo path is webPathImages with "photos/" appended.
        assertEquals("/images/photos/", conf.getPhotoWebPath());
    }

    @Test
    void l7ActAsAPupilAndBack() throws Exception {
        User t = user("lehrer", "pw", true, false);
        User p = user("schueler", "pw", false, true);
        assertEquals("default", login(t.getName(), "pw"));
        login.setCurrentRole(Login.UserModes.Admin);
        // Asking for Admin as a teacher keeps the role Lehrer and redirects to the login page.
        login.changeRole();
        assertEquals(Login.UserModes.Lehrer, login.getCurrentRole(), "a higher role is refused");
        assertEquals("/letto/letto/login.jsf", redirects.get(0));

        login.setCurrentRole(Login.UserModes.Schueler);
        // In pupil mode the role lists the school's pupils; choosing p by id makes p the current
        // user while getLoggedUser stays the teacher.
        login.changeRole();
        assertTrue(login.getRole().getUsers().contains(p));
        login.getRole().setCurUserId(p.getId());
        login.changeUserRole();
        assertEquals(p, login.getUser());
        assertEquals(t, login.getLoggedUser());
        assertEquals(p.getVorname() + " " + p.getNachname(), login.getUserRole());

        login.setCurrentRole(Login.UserModes.Lehrer);
        // Returning to Lehrer drops the role, restores the teacher and redirects to main.jsf.
        login.changeRole();
        assertNull(login.getRole());
        assertEquals(t, login.getUser());
        assertEquals("/letto/main.jsf", redirects.get(redirects.size() - 1));
    }

    @Test
    void l8GlobalAdminBecomesAdminOfTheSchool() throws Exception {
        // A global user with no school and no teacher or pupil flag.
        User g = user("root", "pw", false, false);
        g.setIsGlobal(true);
        g.setSchule(null);
        utx.begin();
        em.merge(g);
        utx.commit();
        assertEquals("default", login(g.getName(), "pw"));
        // saveRootAsAdmin stores the school and the admin flag on the user, logs out and redirects
        // to the login page of that school.
        login.saveRootAsAdmin(schule);
        User db = stored(g);
        assertEquals(schule, db.getSchule());
        assertTrue(db.getIsAdmin());
        assertNull(login.getUser());
        assertEquals("/letto/letto/login.jsf?msg=&schule=" + schule.getName(), redirects.get(0));
    }

    @Test
    void l9GradingTypesReloadAndLogout() throws Exception {
        // userBewertungen must exist as an editable global key before a personal value can be
        // stored.
        global("userBewertungen", "", true, null);
        User u = user("lehrer", "pw", true, false);
        assertEquals("default", login(u.getName(), "pw"));
        // The grading types are stored as a personal row with exactly this text.
        login.storeUserBeurteilungen("3,5");
        assertEquals("3,5", rows(u).get(0).getText());
        assertEquals("3,5", conf.get("userBewertungen"));
        // Reloading the user data keeps the user and the personal value.
        login.reloadUserData();
        assertEquals(u, login.getUser());
        assertEquals("3,5", conf.get("userBewertungen"));
        // logout ends the login and redirects to the login page with a msg parameter.
        login.logout();
        assertFalse(login.isLoggedIn());
        assertTrue(redirects.get(0).startsWith("/letto/letto/login.jsf?msg="));
    }

    @Test
    void l10DeepLinksToAClassAndATest() throws Exception {
        Klasse k = new Klasse();
        k.setName("2B");
        persist(k);
        daten.database.Test test = new daten.database.Test();
        Activity a = new Activity();
        a.setName("Schularbeit");
        a.setTest(test);
        utx.begin();
        em.persist(test);
        em.persist(a);
        utx.commit();

        // LoadDetail gets the logged-in Login bean and a mocked moodle, so navigation calls can be
        // verified instead of run.
        LoadDetail ld = new LoadDetail();
        moodle m = mock(moodle.class);
        inject(ld, "l", login);
        inject(ld, "m", m);
        inject(ld, "em", em);
        inject(ld, "utx", utx);
        inject(ld, "tests", new TestHandler());
        Map<String, String> q = new HashMap<>();
        when(ec.getRequestParameterMap()).thenReturn(q);

        // A klasseID parameter makes getRedirect navigate to a TreeLink named after the class and
        // redirect to main.jsf.
        q.put("klasseID", "" + k.getId());
        ld.getRedirect();
        ArgumentCaptor<TreeLink> link = ArgumentCaptor.forClass(TreeLink.class);
        verify(m).navigateTo(link.capture(), eq(true));
        assertEquals("2B", link.getValue().getName());
        assertEquals(List.of("/letto/main.jsf"), redirects);

        q.clear();
        q.put("activityID", "" + a.getId());
        // An activityID parameter returns "Test: " plus the id and selects that activity in
        // moodle.
        assertEquals("Test: " + a.getId(), ld.getRedirect());
        verify(m).selectActivity(argThat(x -> x.getId() == a.getId()));
    }

    /**
     * The personal ConfigUser rows of the user, read fresh through the named query.
     */
    List<ConfigUser> rows(User u) {
        em.clear();
        return em.createNamedQuery("ConfigUser.find", ConfigUser.class).setParameter("user", u).getResultList();
    }
}
