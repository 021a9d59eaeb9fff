/*
 * Session-scoped JSF bean that holds the login state of one browser session: the chosen school,
 * the authenticated user (loggedUser), the user the pages currently work with (user, which can
 * differ after a role switch), and the roles the session may pick from. A form login through
 * doLogin finds the account, checks the school licence, compares an MD5 hash of the typed
 * password, falls back to directory-server checks via getUserAuthentication, and ends in
 * initUserData, which builds the role list, registers the HTTP session and picks the next view.
 * doLtiLogin handles LTI launches that carry token and data parameters and, as far as the
 * per-school LTI configuration allows, creates users, course memberships or whole courses before
 * it logs the user in. Each database write runs in its own begin/commit on the injected
 * UserTransaction and is rolled back when it fails. Temporary passwords are replaced through
 * doLoginNewPwd; logged-in users change their password with changePwd.
 */
package letto.login;

import at.letto.ServerConfiguration;
import at.letto.dto.enums.Selectable;
import at.letto.lti.dto.LTIconfigDTO;
import at.letto.lti.dto.LTIconnectionDTO;
import at.letto.lti.dto.LoginDataDTO;
import at.letto.lti.service.LTIservice;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.LicenseKey;

import daten.database.Abteilung;
import daten.database.Activity;
import daten.database.Gegenstand;
import daten.database.KatalogFremdlehrer;
import daten.database.Klasse;
import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.pam.AuthenticationResult;
import letto.login.pam.AuthenticationResult.RESULT;
import letto.login.pam.PAMActiveDirectory;
import letto.login.pam.PAMLDAP;
import letto.login.pam.PAMLDAPKL;
import letto.login.pam.PamConnector;
import letto.moodle;

import melnoRa.dialoge.ConfigBean;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Named
@SessionScoped
public class Login implements Serializable {

    private static final long serialVersionUID = 1L;
    @Inject
    private ConfigBean conf;
    /**
     * School the session is bound to. init sets it to the first school found, and onload or
     * searchSchule can replace it. User lookups, LTI lookups and the role filter in initUserData
     * all compare against it.
     */
    private Schule schule;

    /**
     * Number of schools found in init. checkLicence runs the licence check only when this is above
     * zero.
     */
    private int schulAnzahl = 0;
    private String schulName = "";
    /**
     * Stays null when init finds no school or cannot read a key. loadText checks for null;
     * loadRoleText catches the resulting exception instead.
     */
    LicenseKey licence;
    /**
     * Set by checkLicence when the licence is not valid and the user is not a student. Such users
     * still log in, and the flag is exposed to the pages.
     */
    boolean licenceError = false;
    private String KursInfo;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;
    @Inject
    private UserAgentProcessor ua;
    @Inject
    private moodle m;
    @Inject
    private ConfigApplication configApplication;

    /**
     * User the pages work with. changeUserRole can point it at another user while loggedUser keeps
     * the authenticated account, and it is null after a failed login or logout.
     */
    private User user = new User();
    /**
     * Account that actually authenticated in this session. changeRole and resetTeacherRole restore
     * user from it.
     */
    private User loggedUser = new User();
    /**
     * Pending role switch. It is non-null while a ChangeRole selection is open and is cleared by
     * changeUserRole or abortUserRole.
     */
    private ChangeRole role;
    private String userName;
    private String pwd;
    private String pwdRepeat;
    private String pwdOld;
    /**
     * msg is shown on the login pages. msg1 to msg4 receive the text of the first four directory
     * authentication results from getUserAuthentication.
     */
    private String msg = "";
    private String msg1 = "";
    private String msg2 = "";
    private String msg3 = "";
    private String msg4 = "";
    /**
     * Roles the session may switch between, rebuilt on each initUserData call.
     */
    private List<UserModes> roles;
    /**
     * Role in effect before the user opened a role switch. abortUserRole falls back to it.
     */
    private UserModes currentRoleBackup;
    private UserModes currentRole;
    private String backurl;
    /**
     * Page to open right after login. initUserData clears it before redirecting, so it is used
     * only once.
     */
    private String url;
    /**
     * Account that logged in with its temporary password. It is kept here while user stays null,
     * until doLoginNewPwd sets the new password.
     */
    private User userTemp;

    /**
     * The declaration order is meaningful: changeRole compares ordinals, where Global is 0 and
     * Schueler is 4, so a lower ordinal means more rights. getId also returns the ordinal, so
     * reordering the constants changes the ids.
     */
    public enum UserModes implements Selectable {
        Global, Admin, Lehrer, Extern, Schueler;

        public String getText() {
            return toString();
        }

        @Override
        public int getId() {
            return ordinal();
        }
    }

    public UserModes[] getUserModesList() {
        return UserModes.values();
    }

    /**
     * Later checks override earlier ones, which gives the precedence Extern over Global over Admin
     * over Lehrer over Schueler. For example, a teacher who is also an admin maps to Admin, and
     * becomes Extern if the extern flag is also set. Null input returns null.
     */
    public static UserModes getUserRole(User u) {
        if (u == null) {
            return null;
        }
        UserModes userRole = UserModes.Schueler;
        if (u.getIsTeacher()) {
            userRole = UserModes.Lehrer;
        }
        if (u.getIsAdmin()) {
            userRole = UserModes.Admin;
        }
        if (u.getIsGlobal()) {
            userRole = UserModes.Global;
        }
        if (u.isExtern()) {
            userRole = UserModes.Extern;
        }
        return userRole;
    }

    /**
     * Builds a redirecting navigation outcome that remembers the current view. For example,
     * "x.xhtml" called from view "/main.xhtml" gives
     * "x.xhtml?faces-redirect=true&backurl=/main.xhtml".
     */
    public static String gotoView(String viewID) {
        String url = FacesContext.getCurrentInstance().getViewRoot().getViewId();
        return viewID + "?faces-redirect=true&backurl=" + url;
    }

    /**
     * Students are shown by first and last name; every other role is shown by login name. A null
     * user gives an empty string.
     */
    private String userInfo(User u) {
        if (u == null) {
            return "";
        }
        return getUserRole(u) == UserModes.Schueler ? u.getVorname() + " " + u.getNachname() : u.getName();
    }

    public String getUserInfo() {
        return loggedUser != null ? userInfo(loggedUser) : "";
    }

    /**
     * Returns text only when the displayed user differs from the logged-in account, that is, after
     * a switch through changeUserRole. It then names the user being viewed.
     */
    public String getUserRole() {
        return user != null && user != loggedUser && !user.equals(loggedUser) ? userInfo(user) : "";
    }

    /**
     * user becomes null after logout or a failed login. Otherwise an empty name counts as not
     * logged in.
     */
    public boolean isLoggedIn() {
        if (user == null) {
            return false;
        }
        return !user.getName().isEmpty();
    }

    /**
     * Runs once per session. It evicts the second-level cache so that the user count and the
     * school list come fresh from the database. If there are no users, it redirects to the
     * configuration page but still runs to the end.
     */
    @PostConstruct
    public void init() {
        Conf.setServer();
        em.getEntityManagerFactory().getCache().evictAll();
        // The count is read as a Number and narrowed with intValue before it is stored in a long.
        long anzUser = ((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue();
        if (anzUser == 0) redirect("config.jsf");

        configApplication.updateSql();
        List<Schule> schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
        if (schulen.size() > 0) {
            schule = schulen.get(0);
            try {
                // A missing or unreadable key is swallowed, which leaves licence null; later text
                // lookups then use the plain resource keys.
                String licenceKey = em.createQuery("select x.text from GlobalConfig x where x.name like 'lizenz' and x.schule =:schule", String.class).setParameter("schule", schulen.get(0)).getSingleResult();
                licence = new LicenseKey(licenceKey);
            } catch (Exception e) {
            }
        }
        schulAnzahl = schulen.size();
    }

    /**
     * Turns the enum name into a resource key by replacing "ue" with "ü", so Schueler becomes
     * "Schüler". When the licence uses automatic billing it asks for the "_uni" variant. A null
     * licence throws inside the try, and the plain key is used instead.
     */
    public String loadRoleText(UserModes mode) {
        String key = mode.toString().replaceAll("ue", "ü");
        try {
            return licence.isAutomaticBill() ? ServerConfiguration.service.Res(key + "_uni") : ServerConfiguration.service.Res(key);
        } catch (Exception ex) {
            return ServerConfiguration.service.Res(key);
        }
    }

    /**
     * For example, the key "Klasse" resolves through "Klasse_uni" when the licence uses automatic
     * billing, and through "Klasse" otherwise. Without a licence the key itself is returned, not a
     * resource text.
     */
    public String loadText(String key) {
        if (licence == null) return key;
        return licence.isAutomaticBill() ? ServerConfiguration.service.Res(key + "_uni") : ServerConfiguration.service.Res(key);
    }

    /**
     * Replaces the session licence with the key stored in the configuration of the given school.
     */
    public void setLicenceSchule(Schule schule){
        String licenceKey = conf.get("lizenz",schule );
        licence = new LicenseKey(licenceKey);
    }

    /**
     * Checks the licence of the current user's school against the requesting host name and the
     * context path without its leading slash; for example, "/letto" becomes "letto". For an
     * invalid, expired, undefined or overused licence, or a wrong application name, a student is
     * logged out, sent to the licence page and false is returned. Other roles only get
     * licenceError set and continue with true.
     */
    public boolean checkLicence(ExternalContext context) {
        String server = context.getRequestServerName();
        String application = context.getRequestContextPath().replaceAll("^/", "");

        String licenceKey = conf.get("lizenz", this.user.getSchule());
        licence = new LicenseKey(licenceKey);
        if (schulAnzahl > 0) {
            switch (LicenceConfig.checkLicence(licenceKey, server, application, user.getSchule(), schulAnzahl, em)) {
                case abgelaufen, undefiniert, ungueltig, wrongApplicationName, zu_viele_Schueler -> {
                    if (user.getIsStudent()) {
                        user = null;
                        redirect("letto/licence.jsf");
                        return false;
                    } else
                        licenceError = true;
                }
                default -> {
                }
            }
        }
        return true;
    }

    /**
     * currentRole holds the role picked in the page. If it has a lower ordinal than the real role,
     * the pick is above the user's rights; for example, a Lehrer (2) picking Admin (1) is reset to
     * Lehrer and sent back to login. A different, permitted role opens a ChangeRole selection.
     * Picking the own role, or a Global user picking Admin, restores the authenticated user
     * directly.
     */
    public void changeRole() {
        UserModes userRole = getUserRole(loggedUser);
        if (userRole.ordinal() > currentRole.ordinal()) {
            currentRole = userRole;
            currentRoleBackup = userRole;
            redirect("letto/login.jsf");
            return;
        }

        // Remembered here so that abortUserRole can undo the pick if the selection is cancelled.
        currentRoleBackup = currentRole;

        if (currentRole != userRole && !(userRole == UserModes.Global && currentRole == UserModes.Admin))
            role = new ChangeRole(em, currentRole, this, m);
        else {
            role = null;
            user = loggedUser;
            m.init();
        }

        redirect("main.jsf");


    }

    /**
     * Opens a new ChangeRole selection for the current role without the checks in changeRole.
     */
    public void changeTeacher() {
        role = new ChangeRole(em, currentRole, this, m);
    }

    public void resetTeacherRole() {
        user = loggedUser;
    }

    /**
     * path is taken as relative to the context root, so "main.jsf" becomes "<context>/main.jsf".
     * responseComplete stops the rest of the JSF lifecycle once the redirect is sent. An
     * IOException is only printed, and the request then goes on normally.
     */
    public static void redirect(String path) {

        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        String base = ec.getRequestContextPath();  // e. g. /context

        String url = base + "/" + path;
        try {
            ec.redirect(url);
            FacesContext.getCurrentInstance().responseComplete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redirects to the current request URI. The servlet API leaves the query string out of that
     * URI, so request parameters are not kept.
     */
    public static void reloadPage() {
        try {
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
            ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
        } catch (IOException e) {
            Msg.err("Fehler beim Neu-Laden der Seite", "");
        }
    }

    /**
     * Does nothing once someone is logged in. Otherwise it picks the school named in schulName,
     * but only when exactly one school matches; the query uses LIKE, so wildcards in the name can
     * match several.
     */
    public void onload() {
        if (user != null && user.getName() != null && !user.getName().isEmpty()) return;
        if (schulName != null && !schulName.isEmpty()) {
            List<Schule> schulen = em.createQuery("SELECT s FROM Schule s where s.name like :name", Schule.class)
                    .setParameter("name", schulName).getResultList();

            if (schulen.size() == 1) {
                schule = schulen.get(0);
                m.refreshImage();
            }
        }
    }

    /**
     * Cancels a pending ChangeRole selection and restores the role saved in changeRole.
     */
    public void abortUserRole() {
        role = null;
        currentRole = currentRoleBackup;
    }

    /**
     * Takes the user chosen in the ChangeRole selection. If none has been chosen yet, the
     * selection stays open and nothing changes.
     */
    public void changeUserRole() {
        if (role == null) {
            return;
        }
        User u = role.getCurUser();
        if (u != null) {
            user = u;
            role = null;
            m.init();
        }

    }

    // Benutzer über AD/LDAP prüfen und bei Erfolg das lokale Passwort abgleichen
    private User getUserAuthentication(User user, String pwd) {
        // Prefers the stored Active Directory name over the login name when one is set.
        String userName = user.getActiveDirectoryName() != null && !user.getActiveDirectoryName().isEmpty() ? user.getActiveDirectoryName() : user.getName();
        Vector<AuthenticationResult> results = new Vector<>();
        // With checkAll false the directory checks stop at the first success, and results holds
        // every attempt up to that one.
        if (checkAuthentication(userName, pwd, false, results)) {
            try {
                // After the directory accepts the password, the local MD5 hash is brought in line
                // with it, so the next login can succeed through the local comparison in doLogin.
                if (!user.checkPasswort(pwd)) {
                    user.setPasswort(ENCRYPT.md5(pwd));
                    utx.begin();
                    user = em.merge(user);
                    utx.commit();
                }
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                Msg.err(e.getMessage(), e.getStackTrace().toString());
                e.printStackTrace();
            }
            // The user is returned as authenticated even if saving the new hash failed; the
            // failure is only reported through Msg.
            return user;
        } else {
            msg = "Anmeldung von " + user.getName() + " als " + userName + " fehlerhaft, bitte Benutzer und Passwort kontrollieren!";
            // Copies up to four attempt descriptions into msg1 to msg4 so that the login page can
            // show why each method failed.
            if (results.size() > 0) msg1 = results.get(0).toString();
            if (results.size() > 1) msg2 = results.get(1).toString();
            if (results.size() > 2) msg3 = results.get(2).toString();
            if (results.size() > 3) msg4 = results.get(3).toString();
            return null;
        }
    }


    public boolean checkAuthenticationParams(String user, String password, boolean checkAll, Vector<AuthenticationResult> results, String ADServer, String LDAPServer, String domain, String LDAPparams) {
        boolean ok = false;
        PamConnector c;

        c = new PAMActiveDirectory(ADServer);
        results.add(c.checkPassword(user, password));
        if (results.get(results.size() - 1).ok()) if (!checkAll) return true;
        else ok = true;

        c = new PAMLDAP(LDAPServer);
        results.add(checkLdapUser(user, password, LDAPServer));
        if (results.get(results.size() - 1).ok()) if (!checkAll) return true;
        else ok = true;


        results.add(checkLdap(user, password, LDAPServer, domain));
        if (results.get(results.size() - 1).ok()) if (!checkAll) return true;
        else ok = true;

        c = new PAMLDAPKL(domain, LDAPServer);
        results.add(c.checkPassword(user, password));
        if (results.get(results.size() - 1).ok()) if (!checkAll) return true;
        else ok = true;

        return ok;
    }

    /**
     * Reads the server addresses and the domain from the session ConfigBean and delegates to
     * checkAuthenticationParams.
     */
    public boolean checkAuthentication(String user, String password, boolean checkAll, Vector<AuthenticationResult> results) {
        return checkAuthenticationParams(user, password, checkAll, results, (String) conf.get("ADServer"), (String) conf.get("LDAPServer"), (String) conf.get("domain"), (String) conf.get("LDAPparams"));
    }

    public static AuthenticationResult checkLdap(String user, String password, String url, String domain) {
        AuthenticationResult ret = new AuthenticationResult();
        ret.info = "LDAP-Login(old):  url:" + url + "  principal:" + domain + "\\" + user + "  AUTH:simple";
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, domain + "\\" + user);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.PROVIDER_URL, url);
            DirContext ctx = new InitialDirContext(env);
            ctx.getAttributes("", null);
            ctx.close();
            ret.msg = "ACCEPTED";
            ret.result = RESULT.OK;
        } catch (Exception ex) {
            if (ex instanceof AuthenticationException) {
                ret.msg = "Authentication error: " + ex.getLocalizedMessage();
                ret.result = RESULT.PASSWORD_FAIL;
            } else {
                ret.msg = "unknown Authentication error:" + ex.toString();
                ret.result = RESULT.PASSWORD_FAIL;
            }
        }
        return ret;
    }

    /**
     * A missing server returns SERVER_NOT_FOUND without contacting anything. Otherwise
     * LoginLDAP.checkLDAP is tried first and LoginLDAP.checkUser second, and the message records
     * which one accepted. Any exception becomes PASSWORD_FAIL.
     */
    public static AuthenticationResult checkLdapUser(String user, String password, String LdapServer) {
        AuthenticationResult ret = new AuthenticationResult();

        try {
            ret.info = "LDAP-Login(KS): server:" + LdapServer + "  user:" + user;
            if (LdapServer == null || LdapServer.isEmpty()) {
                ret.msg = "Server fehlt";
                ret.result = RESULT.SERVER_NOT_FOUND;
                return ret;
            }
            if (LoginLDAP.checkLDAP(LdapServer, user, password)) {
                ret.msg = "ACCEPTED checkLDAP";
                ret.result = RESULT.OK;
            } else if (LoginLDAP.checkUser(LdapServer, user, password)) {
                ret.msg = "ACCEPTED checkUser";
                ret.result = RESULT.OK;
            } else {
                ret.msg = "NOT ACCEPTED";
                ret.result = RESULT.PASSWORD_FAIL;
            }
        } catch (Exception ex) {
            try {
                    ret.msg = "Authentication error: " + ex.getLocalizedMessage();
            } catch (Exception ex1) {
                ret.msg = "unknown Authentication error: " + ex.toString();
            }
            ret.result = RESULT.PASSWORD_FAIL;
        }
        return ret;
    }


    /**
     * Only returns the index view outcome; the declared transaction exceptions are never thrown
     * here.
     */
    public String createAdmin() throws NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {
        return "/letto/index.xhtml";
    }

    /**
     * Checks in this order: the new password must differ from the old one, it must match the
     * repeat field, and the MD5 hash of the old password must equal the stored hash. The first
     * failing check reports through Msg and stops. On success the temporary password is cleared
     * along with storing the new hash.
     */
    public void changePwd() {
        if (pwd.equals(pwdOld)) {
            Msg.err("Sie dürfen nicht das gleiche Passwort wiederverwenden.", "Bitte wiederholen Sie den Vorgang und definieren Sie bitte ein neues Passwort!");
            return;
        }
        if (!pwd.equals(pwdRepeat)) {
            Msg.err("Die Passwortbestätigung passt nicht mit dem Passwort zusammen! ", "Bitte wiederholen Sie den Vorgang!");
            return;
        }
        String encPwdOld = ENCRYPT.md5(pwdOld);
        if (!user.getPasswort().equals(encPwdOld)) {
            Msg.err("Sie können nicht das bestehende Passwort gleich lassen!", "Bitte wiederhoen Sie den Login-Vorgang!");
            return;
        }
        user.setTempPasswort("");
        user.setPasswort(ENCRYPT.md5(pwd));
        try {
            utx.begin();
            user = em.merge(user);
            utx.commit();
            Msg.info("Benutzerpasswort wurde geändert!", "");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
    }

    /**
     * Second step of the temporary-password login, started by doLogin through userTemp. user and
     * loggedUser are cleared first, so any failed check leaves the session logged out with msg
     * set. pwdOld is compared against the stored temporary hash, not the regular one. On success
     * the new hash is saved and initUserData finishes the login as an existing session.
     */
    public String doLoginNewPwd() {
        msg1 = "";
        msg2 = "";
        msg3 = "";
        msg4 = "";
        msg = "Anmeldung fehlerhaft, bitte Benutzer und Passwort kontrollieren!";
        user = null;
        loggedUser = null;

        if (userTemp == null) {
            return "login.xhtml";
        }

        if (pwd.equals(pwdOld)) {
            msg = "Sie dürfen nicht das gleiche Passwort wiederverwenden.<br/>! Bitte wiederhoen Sie den Login-Vorgang und definieren Sie bitte ein neues Passwort!";
            return "loginCreatePwd.xhtml";
        }

        if (!pwd.equals(pwdRepeat)) {
            msg = "Die Passwortbestätigung passt nicht mit dem Passwort zusammen! Bitte wiederhoen Sie den Login-Vorgang!";
            return "loginCreatePwd.xhtml";
        }

        String encPwdOld = ENCRYPT.md5(pwdOld);
        if (!userTemp.getTempPasswort().equals(encPwdOld)) {
            msg = "FALSCHES KENNWORT! Bitte wiederhoen Sie den Login-Vorgang!";
            return "loginCreatePwd.xhtml";
        }

        user = userTemp;
        loggedUser = user;
        user.setTempPasswort("");
        user.setPasswort(ENCRYPT.md5(pwd));
        try {
            utx.begin();
            user = em.merge(user);
            Msg.info("Benutzerpasswort wurde geändert!", "");
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

        return initUserData(false);
    }


    /**
     * Makes sure the teacher u has a LehrerKlasse for the LMS course. The class is reused by LTI
     * course id and the subject by name, and each is created only when missing. On a save failure
     * msg is set, but the unsaved LehrerKlasse is still returned.
     */
    public LehrerKlasse neuerKurs(String kursName, long moodleId, User u, Abteilung a, Schuljahr sj) {
        // "\\\\" is the regex for a single backslash, so both separators become " - "; for
        // example, "Math/2A" becomes "Math - 2A".
        kursName = kursName.replaceAll("\\\\", " - ").replaceAll("/", " - ");

        Klasse k = em.createQuery("select k from Klasse k where k.idKursLti = :moodleId", Klasse.class).setParameter("moodleId", moodleId).getResultList().stream().findFirst().orElse(null);
        if (k == null) {
            k = new Klasse();
            k.setName(kursName);
            k.setIdKursLti(moodleId);
            k.setSchuljahr(sj);
            k.setAbteilung(a);
        }

        Gegenstand g = em.createQuery("select g from Gegenstand g where g.name like :name ", Gegenstand.class).setParameter("name", kursName).getResultList().stream().findFirst().orElse(null);
        if (g == null) {
            g = new Gegenstand();
            g.setName(kursName);
            // The short name is cut only above 20 characters, and then to the first 19; for
            // example, a 25-character name yields 19 characters, while a 20-character name stays
            // whole.
            g.setKuerzel(kursName.length() > 20 ? kursName.substring(0, 19) : kursName);
        }  // Pruefen ob Kurs schon angelegt ist

        List<LehrerKlasse> lks = em.createQuery("select lk from LehrerKlasse lk where lk.gegenstand =:geg and lk.klasse =:klasse and lk.user =:user ", LehrerKlasse.class).setParameter("geg", g).setParameter("klasse", k).setParameter("user", u).getResultList();
        LehrerKlasse lk = lks.size() > 0 ? lks.get(0) : new LehrerKlasse(u, k, g);

        try {
            utx.begin();
            // An id above zero marks an entity that is already stored, so it is merged; new ones
            // are persisted.
            if (g.getId() > 0) g = em.merge(g);
            else em.persist(g);
            if (k.getId() > 0) k = em.merge(k);
            else em.persist(k);
            em.persist(lk);

            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            msg = "Fehler beim Speichern des Kurses";
        }
        return lk;
    }

    /**
     * The login name is taken from the field that the school's LTI configuration names as the
     * unique identifier; this switch must match the lookup key in doLtiLogin, or created users are
     * not found again. Teachers are created disabled, so the disabled check in doLtiLogin stops
     * their login. A failed save is swallowed, and the unsaved user is still returned.
     */
    private User defineNewLtiUser(LoginDataDTO loginData, LTIconfigDTO ltiConfigDTO) {
        // User in DB anlegen
        User u = new User(); // User fuer den Kurs anlegen
        switch (ltiConfigDTO.getEindeutigerBezeichner()) {
            case "moodleName" -> u.setName(loginData.getUsername());
            case "email" -> u.setName(loginData.getEmail());
            case "name" -> u.setName(loginData.getName());
            default -> u.setName(loginData.getUsername());
        }

        u.setNachname(loginData.getFamilienname());
        u.setVorname(loginData.getVorname());
        u.setEmail(loginData.getEmail());
        u.setSokratesID(u.getName());
        u.setSchule(schule); // Schule ist die aktuell ausgewaehlte Schule
        if (loginData.hasAdminRole() || loginData.hasInstructorRole()) {
            u.setIsTeacher(true);
            u.setDisabled(true);
        } else
            u.setIsStudent(true);
        try {
            utx.begin();
            em.persist(u);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
        }
        return u;
    }

    /**
     * Logs in from an LTI launch. It parses the token, loads the school's LTI configuration and
     * finds the user and the target course or test. Teachers may then be created, added to the
     * course or given a new course, and students may be created and enrolled, each only if the
     * configuration allows it. On success it redirects to the test, the course or the main page.
     * Every refusal sets msg and returns an empty outcome.
     */
    public String doLtiLogin() {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, String> params = context.getRequestParameterMap();
        msg = "";

        // если параметры содержат токен LTI
        if (params.containsKey("token") && params.containsKey("data")) {
            String tokenLti = params.get("token");
            String dataLti = params.get("data");

            // Получение данных из токена LTI
            LTIservice ltiService = configApplication.getLtiService();
            if (ltiService == null) {
                msg = "LTI-Service ist nicht gestartet<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            // A null result means the token and data could not be turned into connection data with
            // the configured private key.
            LTIconnectionDTO ltiConnection = ltiService.parseLTItoken(tokenLti, dataLti, configApplication.getLtiPrivateKey());
            if (ltiConnection == null) {
                msg = "User-Info konnte über LTI nicht korrekt bezogen werden.<br>Anmeldung über LTI nicht möglich.";
                return "";
            }

            LoginDataDTO loginData = ltiConnection != null ? ltiConnection.getLoginData() : null;

            // Provisorischer Test für lokales Testen ohne LMS-Verbindung (nur mit gültigem LTI-Token)
            if (params.containsKey("test")) {
                // The test parameter picks one of eleven fixed scenarios, 0 to 10, that replace
                // the parsed login data. Any other number leaves the parsed data unchanged.
                int id = Integer.parseInt(params.get("test"));
                List<String> teacherRole = new ArrayList<>();
                teacherRole.add("instructor");
                LoginDataDTO teacher = new LoginDataDTO();
                teacher.setRoles(teacherRole);
                teacher.setUsername("lehrerLTI");
                teacher.setVorname("lehrer");
                teacher.setFamilienname("LTI-Lehrer");
                teacher.setEmail("a@b.c");

                LoginDataDTO student = new LoginDataDTO();
                student.setUsername("studentTest");
                student.setVorname("student");
                student.setFamilienname("LTI-Student");
                student.setEmail("a@b.c");

                switch (id) {
                    case 0 -> { // existierender Test
                        loginData = student;
                        loginData.setKursname("test:27178745");
                    }
                    case 1 -> { // existierender Kurs
                        loginData = student;
                        loginData.setKursname("kurs:638495");
                    }
                    case 2 -> { // id=555555527152391 nicht existierender Kurs
                        loginData = student;
                        loginData.setKursname("kurs:555555527152391");
                    }
                    case 3 -> { // Kursanmeldung.
                        loginData = student;
                        loginData.setMoodlekursId(123456);
                    }
                    case 4 -> {
                        loginData = teacher;
                        loginData.setMoodlekurs("Mein neuer Kurs");
                        loginData.setMoodlekursId(123456789);
                    }
                    case 5 -> {
                        loginData = teacher;
                        loginData.setMoodlekursId(123456789);
                    }
                    case 6 -> { // Kurs on id=27152391
                        loginData = teacher;
                        loginData.setKursname("kurs:27152391");
                    }
                    case 7 -> { // Test on id=27178745
                        loginData = teacher;
                        loginData.setKursname("test:27178745");
                    }
                    case 8 -> { // neuer Kurs über _self in der ersten Abteilung der Schule
                        // Neuer User YYYY
                        teacher.setUsername("YYYY");
                        teacher.setVorname("yyyy");
                        teacher.setFamilienname("YYY-TEST-LTI");
                        teacher.setEmail("yyy@test.at");
                        loginData = teacher;
                        loginData.setKursname("_self");
                        loginData.setMoodlekurs("Mein neuer ET-Kurs");
                        loginData.setMoodlekursId(456789012);
                    }
                    case 9 -> { // neuer Kurs über _self:ABTNAME in der angegebenen Abteilung
                        teacher.setUsername("lehrerTest2");
                        teacher.setVorname("lehrer2");
                        teacher.setFamilienname("TEST-LTI");
                        teacher.setEmail("test@test.at");
                        loginData = teacher;
                        loginData.setKursname("_self:E370-02");
                        loginData.setMoodlekurs("Mein neuer ET-Kurs");
                        loginData.setMoodlekursId(456789012);
                    }
                    case 10 -> { // neuer Kurs über _self:ABTNAME mit nicht existierender Abteilung
                        loginData = teacher;
                        loginData.setKursname("_self:XXX");
                        loginData.setMoodlekurs("Mein neuer ET-Kurs");
                        loginData.setMoodlekursId(456789012);
                    }
                }
            }

            if (loginData == null) {
                msg = "User-Info konnte über LTI nicht korrekt bezogen werden.<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            // The user name must be present even when the configuration identifies users by email
            // or full name.
            if (loginData.getUsername() == null || loginData.getUsername().isEmpty()) {
                msg = "User-Name darf nicht leer sein!<br>Anmeldung über LTI nicht möglich.";
                return "";
            }
            // Konfigurations-Objekt für die Konfiguration pro Schule laden
            LTIconfigDTO ltiConfigDTO = new LTIconfigDTO();
            try {
                String data = configApplication.get("lti_school_config", schule).getText();
                ltiConfigDTO = JSON.jsonToObj(data, LTIconfigDTO.class);

            } catch (Exception e) {

            }

            // Nachsehen, ob der User bereits vorhanden ist
            String nameKey = "";
            switch (ltiConfigDTO.getEindeutigerBezeichner()) {
                case "moodleName" -> nameKey = loginData.getUsername();
                case "email" -> nameKey = loginData.getEmail();
                case "name" -> nameKey = loginData.getName();
                default -> nameKey = loginData.getUsername();
            }
            // The user is looked up only within the session's current school.
            User u = em.createQuery("select u from User u where u.name = :name and u.schule = :schule", User.class)
                    .setParameter("name", nameKey).setParameter("schule", schule).getResultList().stream().findFirst().orElse(null);

            Klasse k = null;
            Activity a = null;
            // The course name selects the target. "kurs:<id>" is a class id, for example
            // "kurs:638495" gives class 638495. "test:<id>" is an activity whose class is used.
            // Anything else is matched against the LMS course id. A non-numeric id or a failed
            // query leaves k null.
            String kursInfo = loginData.getKursname();
            kursInfo = kursInfo == null ? "" : kursInfo;
            if (kursInfo.startsWith("kurs:")) {
                try {
                    kursInfo = kursInfo.replaceFirst("kurs:", "");
                    k = em.createQuery("select k from Klasse k where k.id = :id", Klasse.class).setParameter("id", Integer.parseInt(kursInfo)).getResultList().stream().findFirst().orElse(null);
                } catch (Exception e) {
                    // lassen wie k ist null
                }
            } else if (kursInfo.startsWith("test:")) {
                try {
                    kursInfo = kursInfo.replaceFirst("test:", "");
                    int idAct = Integer.parseInt(kursInfo);
                    a = em.createQuery("select a from Activity a where a.id = :id", Activity.class).setParameter("id", idAct).getResultList().stream().findFirst().orElse(null);
                        if (a != null) {
                            // An invisible test ends the launch for teachers as well as students,
                            // because this check runs before the roles are told apart.
                            if (!a.isVisible()) {
                                msg = "Der Test ist für Studenten noch nicht sichtbar.";
                                return "";
                            }
                            k = a.getLehrerKlasse().getKlasse();
                        }
                } catch (Exception e) {
                    // lassen wie k ist null
                }
            } else {
                try { // Kurs über die LTI-Kurs-ID suchen
                    k = em.createQuery("select k from Klasse k where k.idKursLti = :idKursLti", Klasse.class).setParameter("idKursLti", loginData.getMoodlekursId()).getResultList().stream().findFirst().orElse(null);
                } catch (Exception e) {
                    // lassen wie k ist null
                }
            }

            if (loginData.hasAdminRole() || loginData.hasInstructorRole()) { // => LEHRER soll sich einloggen oder ein Kurs soll über LTI geöffnet werden
                // The configuration gates are checked before any user is created, so a refused
                // launch writes nothing.
                if (!ltiConfigDTO.isAddTeacherUser() && u == null) {
                    msg = "Laut LTI-Konfiguration kann kein neuer Vortragender über LTI angelegt werden!<br>Anmeldung über LTI nicht möglich.";
                    return "";
                }
                if (!ltiConfigDTO.isCreateNewCourse() && k == null) {
                    msg = "Laut LTI-Konfiguration kann kein neuer Kurs über LTI angelegt werden!<br>Anmeldung über LTI und Kurserzeugung nicht möglich.";
                    return "";
                }

                if (u == null) u = defineNewLtiUser(loginData, ltiConfigDTO);

                Klasse finalK = k;
                // Compares against the class that was found; with k null no membership matches.
                boolean teacherInCourse = u.getLehrerKlasses().stream().anyMatch(lk -> lk.getKlasse().equals(finalK));
                if (!ltiConfigDTO.isSubscribeCourse() && !ltiConfigDTO.isAddToCourse() && !teacherInCourse) {
                    msg = "Laut LTI-Konfiguration kann sich kein Lehrer über LTI in einen Kurs einschreiben!<br>Anmeldung über LTI und Kursanmeldung nicht möglich.";
                    return "";
                }
                // Lehrer in den Kurs eintragen, direkt oder als Fremdlehrer

                if ( !teacherInCourse && k != null) {
                    LehrerKlasse lk = null;
                    KatalogFremdlehrer f = null;
                    if (ltiConfigDTO.isAddToCourse()) {
                        lk = k.getLehrerKlasses().stream().findFirst().orElse(null);
                        int uId = u.getId();
                        if (lk != null)
                            teacherInCourse = lk.getFremdLehrer().stream().anyMatch(fr -> fr.getUser().getId() == uId);
                    }

                    if (!teacherInCourse) {
                        if (lk != null) {
                            f = new KatalogFremdlehrer(u, lk);
                            lk.getFremdLehrer().add(f);
                        } else {
                            lk = new LehrerKlasse();
                            lk.setKlasse(k);
                            lk.setUser(u);
                            u.getLehrerKlasses().add(lk);
                            k.getLehrerKlasses().add(lk);
                            if (a != null)
                                lk.setGegenstand(a.getLehrerKlasse().getGegenstand());
                            else {
                                Gegenstand g = em.createQuery("select g from Gegenstand g where g.name like :name", Gegenstand.class).setParameter("name", k.getName()).getResultList().stream().findFirst().orElse(null);
                                if (g == null) {
                                    msg = "Es konnte kein passender Kurs gefunden werden (Klasse und Gegenstand müssen gleich heissen!)<br>Anmeldung über LTI und Kursanmeldung nicht möglich.";
                                    return "";
                                }
                                lk.setGegenstand(g);
                            }
                        }
                        try {
                            utx.begin();
                            // An id of 0 marks a LehrerKlasse that is not yet stored, so it is
                            // persisted; a stored one is merged.
                            if (lk.getId() == 0) em.persist(lk);
                            else lk = em.merge(lk);
                            if (f != null) em.persist(f);
                            utx.commit();
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (Exception e1) {
                            }
                        }
                    }
                }

                // A course name starting with "_self" creates a new course when none was found.
                // "_self:<abbrev>" picks the department by short name, for example "_self:E370-02"
                // looks for "E370-02". Plain "_self" takes the school's first department.
                if (k == null && loginData.getKursname() != null && loginData.getKursname().startsWith("_self")) {
                    // kursname ist _self
                    Abteilung abt;
                    if (loginData.getKursname().startsWith("_self:")) {
                        // Abteilung zum Kurs finden
                        String abtAbk = loginData.getKursname().replace("_self:", "");
                        abt = em.createQuery("select a from Abteilung a where a.kurzBezeichnung like :abt", Abteilung.class).setParameter("abt", abtAbk).getResultList().stream().findFirst().orElse(null);
                        // The refusal also lists the short names of every department of the school
                        // so the caller can correct the launch.
                        if (abt == null || abtAbk.isEmpty()){
                            msg = "Geforderte Abteilung <b>"+abtAbk+"</b> existiert nicht!<br>Anmeldung über LTI nicht möglich.";
                            msg += "Mögliche Abteilungen: "+schule.getAbteilungs().stream().map(ab -> ab.getKurzBezeichnung()).collect(Collectors.joining(", "));
                            return "";
                        }
                    } else
                        abt = schule.getAbteilungs().get(0);
                    LehrerKlasse lk = neuerKurs(loginData.getMoodlekurs(), loginData.getMoodlekursId(), u, abt, Schuljahr.current(em));
                    k = lk.getKlasse();
                }
            } else { // => Log in for STUDENT

                // Students are never given a new course; the class must already exist.
                if (!ltiConfigDTO.isAddStudentUser() && u == null) {
                    msg = "Laut LTI-Konfiguration kann kein neuer Student/Schüler über LTI angelegt werden!<br>Anmeldung über LTI nicht möglich.";
                    return "";
                }
                if (k == null) {
                    msg = "Geforderter Kurs konnte nicht gefunden werden<br>Anmeldung über LTI nicht möglich.";
                    return "";
                }

                if (u == null) u = defineNewLtiUser(loginData, ltiConfigDTO);

                Klasse finalK = k;
                boolean studentInCourse = u.getSchuelerKlasses().stream().anyMatch(sk -> sk.getKlasse().equals(finalK));
                if (!ltiConfigDTO.isAddStudentsToCourse() && !studentInCourse) {
                    msg = "Laut LTI-Konfiguration können Studenten nicht in einen Kurs eingeschrieben werden!<br>Anmeldung über LTI und Kurserzeugung nicht möglich.";
                    return "";
                }
                // Enrolment adds the SchuelerKlasse to both sides of the relation in memory before
                // persisting it, so the loaded user and class see it at once.
                if (!studentInCourse) {
                    SchuelerKlasse sk = new SchuelerKlasse();
                    sk.setKlasse(k);
                    sk.setUser(u);
                    u.getSchuelerKlasses().add(sk);
                    k.getSchuelerKlasses().add(sk);
                    try {
                        utx.begin();
                        em.persist(sk);
                        utx.commit();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (Exception e1) {
                        }
                    }
                }
            }
            // Applies to teachers created through this launch as well, because defineNewLtiUser
            // creates them disabled.
            if (u.isDisabled()) {
                redirect("letto/login.jsf?msg=Dieser Users ist DEAKTIVIERT, bitte wenden Sie sich an den Administrator!");
                return "";
            }
            // Benutzer an aktuelle Session anmelden
            loggedUser = u;
            user = u;

            // Redirect priority: the test if one was given, else the course, else the main page.
            if (a != null)
                redirect("load.jsf?activityID=" + a.getId());
            else if (k != null)
                redirect("load.jsf?klasseID=" + k.getId());
            else
                redirect("main.jsf");

            // initUserData runs after the redirect has been issued; its own redirect happens only
            // if url is set.
            return initUserData(true);
        } else {
            // Token is missing in the query parameters  - Ausgabe der Fehlermeldung
            msg = "Link enthält nicht die geforderten Request-Parameter<br>Anmeldung über LTI nicht möglich.";
            return "";
        }
    }

    /**
     * Form login. It finds the account, checks the licence, verifies the password locally or
     * through the directory servers, and stores a BCrypt hash of the password. The result is a
     * navigation outcome: "login.xhtml" on failure, "loginCreatePwd.xhtml" for a temporary
     * password, "" when the licence check refuses, otherwise whatever initUserData returns.
     */
    public String doLogin() {
        msg1 = "";
        msg2 = "";
        msg3 = "";
        msg4 = "";
        msg = "Anmeldung fehlerhaft, bitte Benutzer und Passwort kontrollieren!";
        // Names are compared lower-cased and trimmed, so "  ABC " is looked up as "abc".
        userName = userName.toLowerCase().trim();

        user = null;
        loggedUser = null;

        String encPwd = ENCRYPT.md5(pwd);

        // Lookup order: the Active Directory name in this school, then the login name in this
        // school, then a global account whose name matches and whose stored hash equals the typed
        // one.
        if (user == null) user = User.findADUser(userName, schule, em);
        if (user == null) user = User.findUser(userName, schule, em);
        if (user == null) { // globalen User mit passendem Passwort suchen
            List<User> userlist = em.createQuery("SELECT u FROM User u where u.name like :name and u.isGlobal = true ", User.class).setParameter("name", userName.trim()).getResultList();
            for (User u : userlist) {
                if (u != null && u.getPasswort().equals(encPwd)) {
                    user = u;
                    break;
                }
            }
        }

        if (user == null) {
            msg = "Benutzer " + userName + " konnte nicht gefunden werden!";
            return "login.xhtml";
        }

        // && binds tighter than ||, so a global account without admin, teacher or student flags
        // skips checkLicence entirely; every other account must pass it.
        if (user.getIsGlobal() && !user.getIsAdmin() && !user.getIsTeacher() && !user.getIsStudent() || checkLicence(FacesContext.getCurrentInstance().getExternalContext())) {
            loggedUser = user;

            // A temporary password leads to one of three cases. If the regular password still
            // works, the temporary one is dropped and the login continues. If the typed password
            // is the temporary one, the user must set a new password. Otherwise the directory
            // servers decide.
            if (user.getTempPasswort() != null && user.getTempPasswort().trim().length() > 0) {
                if (!user.getTempPasswort().equals(user.getPasswort()) && encPwd.equals(user.getPasswort())) { // altes Passwort funktioniert aber tempPasswort noch da -> Passwort übernehmen!
                    user.setTempPasswort("");
                    try {
                        utx.begin();
                        user = em.merge(user);
                        utx.commit();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (IllegalStateException | SecurityException | SystemException e1) {
                        }
                        Msg.err(e.getMessage(), e.getStackTrace().toString());
                        e.printStackTrace();
                    }
                    return initUserData(false);
                } else if (user.getTempPasswort().equals(encPwd)) { // Temporary Passwort wird verwendet!!! -> neuen Benutzer setzen!
                    // Nur wenn ein neues temporäres Passwort vorgesehen ist, muss das Passwort neu gesetzt werden
                    userTemp = user;
                    user = null;
                    msg = "";
                    return "loginCreatePwd.xhtml";
                } else { // AD Username
                    User userAD = getUserAuthentication(user, pwd);
                    if (userAD == null) {
                        user = null;
                        return "login.xhtml";
                    } else {
                        user.setTempPasswort("");
                        try {
                            utx.begin();
                            user = em.merge(user);
                            utx.commit();
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (IllegalStateException | SecurityException | SystemException e1) {
                            }
                            Msg.err(e.getMessage(), e.getStackTrace().toString());
                            e.printStackTrace();
                        }
                    }
                }
            } else if (!user.getPasswort().equals(encPwd)) { // Falsches Passwort ist gegeben
                User userAD = getUserAuthentication(user, pwd);
                if (userAD == null) {
                    user = null;
                    return "login.xhtml";
                }
            }

            // Disabled accounts are refused only after their password has been verified.
            if (user.isDisabled()) {
                user = null;
                msg = "Benutzer " + userName + " wurde deaktiviert! Bitte wenden Sie sich an den Administrator.";
                return "login.xhtml";
            }

            user.setPassword(null);
            if (user.getPassword() == null || user.getPasswort().isEmpty()) {
                // BCryptPasswordEncoder salts every call, so the stored hash differs on each login
                // even for the same password.
                String encrytPwd = passwordEncoder().encode(pwd);
                // The hash is written to a freshly loaded entity instead of the session copy; the
                // existing comment on the next line explains why the session copy gets it too.
                User u = User.findUser(user.getId(), em);
                u.setPassword(encrytPwd);
                user.setPassword(encrytPwd); // the session copy is merged later (initUserData) and must not clear the hash
                try {
                    utx.begin();
                    u = em.merge(u);
                    utx.commit();
                } catch (Exception ex1) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e) {
                    }
                    Msg.err(ex1.getMessage(), ex1.getStackTrace().toString());
                    ex1.printStackTrace();
                }
            }

            return initUserData(false);
        } else
            return "";
    }

    /**
     * Creates a new encoder with default strength on each call.
     */
    private static PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Keeps the current school if any user with the typed name belongs to it. Otherwise it
     * switches to the school of the first matching user; for example, a name that exists only in
     * school B switches the session from A to B.
     */
    public void searchSchule() {

        List<User> users = em.createQuery("select u from User u where u.name like :name", User.class).setParameter("name", userName).getResultList();
        for (User u : users) {
            if (u.getSchule() != null && u.getSchule().equals(schule)) return;
        }
        if (users.size() > 0) {
            schule = users.get(0).getSchule();
            m.refreshImage();
        }
    }

    /**
     * Only a global user who has no school yet can be made admin of the given school. logout runs
     * on every path that reaches the save, even when the save failed.
     */
    public void saveRootAsAdmin(Schule schule) {


        if (!user.getIsGlobal()) {
            Msg.err("Angemeldeter Benutzer ist kein Globaler Admin!", "");
            return;
        }
        if (user.getSchule() != null) {
            Msg.err("Angemeldeter Benutzer ist bereits einer Schule zugeteilt!", "");
            return;
        }
        user.setSchule(schule);
        user.setIsAdmin(true);
        try {
            utx.begin();
            user = em.merge(user);
            utx.commit();
            Msg.info("Globaler Admin wurde als Administratur für die Schule " + schule.getName() + " gespeichert", "");
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        logout();
    }

    /**
     * Completes every login path. It loads licence data for external users, creates a missing SVN
     * password, grants admin, global and teacher rights to three fixed global account names,
     * builds the role list, sets the starting role and registers the HTTP session. It then
     * redirects to the stored url, or returns "mobile" or "default" depending on the device.
     */
    private String initUserData(boolean neuAnmeldung) {
        if (user == null) user = getUserAuthentication(user, pwd);
        if (user.isExtern()) {
            LicenceStudent.loadLicence(user.getLicence(), user, em);
            try {
                utx.begin();
                user = em.merge(user);
                utx.commit();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                Msg.err(e.getMessage(), e.getStackTrace().toString());
                e.printStackTrace();
            }
        }
        try {  //Neues SVN Passwort für Benutzer erzeugen
            if (user.getSvnPasswort() == null || user.getSvnPasswort().isEmpty()) {
                user.setSvnPasswort(User.createPassword());
                utx.begin();
                user = em.merge(user);
                utx.commit();
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }
        try {  //bestimmte globale Benutzer erhalten automatisch Admin- und Lehrerrechte
            // Names are compared lower-cased. The update runs only while admin or teacher rights
            // are still missing, so later logins write nothing.
            if ((user.getName().toLowerCase().equals("l-usera") || user.getName().toLowerCase().equals("l-userb") || user.getName().toLowerCase().equals("userb"))
                    && user.getIsGlobal() && (!user.getIsAdmin() || !user.getIsTeacher())) {
                user.setIsAdmin(true);
                user.setIsGlobal(true);
                user.setIsTeacher(true);
                utx.begin();
                user = em.merge(user);
                utx.commit();
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

        if (user == null) return "login.xhtml";

        msg = "";
        conf.init();
        roles = new ArrayList<>();
        if (user.isExtern()) {
            roles.add(UserModes.Extern);
        } else {
            System.out.printf("adm = %s", user.getIsAdmin());
            // Admin, Lehrer and Schueler are offered only when the user's school is the session's
            // school, and teachers also get Schueler. For example, a non-global admin who teaches
            // in this school gets [Admin, Lehrer, Schueler].
            if (user.getIsGlobal()) roles.add(UserModes.Global);
            if (user.getIsAdmin() && user.getSchule() != null && user.getSchule().equals(schule))
                roles.add(UserModes.Admin);
            if (user.getIsTeacher() && user.getSchule() != null && user.getSchule().equals(schule))
                roles.add(UserModes.Lehrer);
            if ((user.getIsStudent() || user.getIsTeacher()) && user.getSchule() != null && user.getSchule().equals(schule))
                roles.add(UserModes.Schueler);
        }

        // Admins and global users who also teach start in the Lehrer role.
        currentRole = getUserRole(user);
        if ((currentRole == UserModes.Admin || currentRole == UserModes.Global) && user.getIsTeacher())
            currentRole = UserModes.Lehrer;

        m.init();

        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        // false means no session is created here; if none exists, null is passed on to the session
        // registry.
        HttpSession session = (HttpSession) context.getSession(false);

        ConfigApplication.sessionManagement.addUserSession(user, session, neuAnmeldung);

        // Nach der Anmeldung direkt auf die gewuenschte URL springen
        if (url != null && url.length() > 0) {
            String redirect = url;
            url = "";
            try {
                context.redirect(redirect);
            } catch (IOException e) {
            }
            return "";
        }
        if (ua.isMobile()) return "mobile";
        else return "default";
    }

    /**
     * Saves the ids in the user's configuration, then rebuilds the session data so that the change
     * takes effect.
     */
    public void storeUserBeurteilungen(String ids){

        conf.set("userBewertungen", ids, user);
        initUserData(false);
    }

    /**
     * Reloads the displayed user by name from the database. If the user no longer exists, user
     * becomes null and the method stops before loggedUser or the roles change.
     */
    public void reloadUserData() {
        userName = user.getName();
        user = User.findUser(userName.trim(), schule, em);
        if (user == null) return;
        loggedUser = user;
        initUserData(false);
    }

    public void clearSession() {
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
    }


    public String logout() {
        return logout("");
    }

    /**
     * The message and the school name are appended to the login URL so the login page can show the
     * message and preselect the school. The session is invalidated before the redirect.
     */
    public String logout(String msg) {
        user = null;
        userName = "";
        pwd = "";
        this.msg = msg;
        String params = "?msg=" + msg;
        params += schule != null ? "&schule=" + schule.getName() : "";
        clearSession();
        redirect("letto/login.jsf" + params);
        return "";
    }

    /**
     * Combines the servlet container's info with the title and version that the JSF
     * implementation's package manifest declares. Package returns null for entries the manifest
     * lacks, and those appear as "null".
     */
    public String getVersionInfo() throws UnknownHostException {

        Package p = FacesContext.class.getPackage();
        ServletContext servletContext = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
        return servletContext.getServerInfo() + " " + p.getImplementationTitle() + " " + p.getImplementationVersion();
    }


    /**
     * These role checks use the active role, not the stored flags; for example, an admin working
     * as Lehrer gets false here and true from isLehrer.
     */
    public boolean isAdmin() {
        if (currentRole == UserModes.Admin) return true;
        return false;
    }

    public boolean isLehrer() {
        if (currentRole == UserModes.Lehrer) return true;
        return false;
    }

    public boolean isSchueler() {
        if (currentRole == UserModes.Schueler) return true;
        return false;
    }

    /**
     * Refers to the displayed user, which after a role switch is not the logged-in account.
     */
    public int getIdUser() {
        return user.getId();
    }

    public String getNameUser() {
        return user.getName();
    }

    public ConfigBean getConf() {
        return conf;
    }

    public Schule getSchule() {
        return schule;
    }

    public int getSchulAnzahl() {
        return schulAnzahl;
    }

    public String getSchulName() {
        return schulName;
    }

    public String getKursInfo() {
        return KursInfo;
    }

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public UserAgentProcessor getUa() {
        return ua;
    }

    public moodle getM() {
        return m;
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public User getUser() {
        return user;
    }

    /**
     * Unlike getUser, this stays on the authenticated account during a role switch.
     */
    public User getLoggedUser() {
        return loggedUser;
    }

    public ChangeRole getRole() {
        return role;
    }

    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return pwd;
    }

    public String getPwdRepeat() {
        return pwdRepeat;
    }

    public String getPwdOld() {
        return pwdOld;
    }

    public String getMsg1() {
        return msg1;
    }

    public String getMsg2() {
        return msg2;
    }

    public String getMsg3() {
        return msg3;
    }

    public String getMsg4() {
        return msg4;
    }

    public List<UserModes> getRoles() {
        return roles;
    }

    public UserModes getCurrentRoleBackup() {
        return currentRoleBackup;
    }

    public UserModes getCurrentRole() {
        return currentRole;
    }

    public String getBackurl() {
        return backurl;
    }

    public String getUrl() {
        return url;
    }

    public User getUserTemp() {
        return userTemp;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public void setSchulAnzahl(int schulAnzahl) {
        this.schulAnzahl = schulAnzahl;
    }

    public void setSchulName(String schulName) {
        this.schulName = schulName;
    }

    public void setKursInfo(String KursInfo) {
        this.KursInfo = KursInfo;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setUa(UserAgentProcessor ua) {
        this.ua = ua;
    }

    public void setM(moodle m) {
        this.m = m;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
    }

    public void setRole(ChangeRole role) {
        this.role = role;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setPwdRepeat(String pwdRepeat) {
        this.pwdRepeat = pwdRepeat;
    }

    public void setPwdOld(String pwdOld) {
        this.pwdOld = pwdOld;
    }

    public void setMsg1(String msg1) {
        this.msg1 = msg1;
    }

    public void setMsg2(String msg2) {
        this.msg2 = msg2;
    }

    public void setMsg3(String msg3) {
        this.msg3 = msg3;
    }

    public void setMsg4(String msg4) {
        this.msg4 = msg4;
    }

    public void setRoles(List<UserModes> roles) {
        this.roles = roles;
    }

    public void setCurrentRoleBackup(UserModes currentRoleBackup) {
        this.currentRoleBackup = currentRoleBackup;
    }

    public void setCurrentRole(UserModes currentRole) {
        this.currentRole = currentRole;
    }

    public void setBackurl(String backurl) {
        this.backurl = backurl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserTemp(User userTemp) {
        this.userTemp = userTemp;
    }

    /**
     * May be null when no licence key was found for the school.
     */
    public LicenseKey getLicence() {
        return licence;
    }

    public void setLicence(LicenseKey licence) {
        this.licence = licence;
    }

    /**
     * True after checkLicence found the licence invalid for a non-student who was still allowed
     * in.
     */
    public boolean isLicenceError() {
        return licenceError;
    }

    public void setLicenceError(boolean licenceError) {
        this.licenceError = licenceError;
    }

    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }

}
