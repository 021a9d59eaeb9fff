/*
 * Application-scoped JSF bean that starts the server and then backs the administration pages. On
 * startup, init runs SQL update scripts, cleans and seeds configuration entries, and fills the
 * shared conf cache, keyed by school id (-1 for global) and then by entry name. It then sets up
 * the image stores and migrates stored data by the version number in the Info row db_change. After
 * that it loads schools and starts the LTI service, the watchdog, plugins and a CPU sampler that
 * runs every second. Later calls edit schools, admins, configuration entries and LTI settings,
 * writing through save or set, which keep database and cache in step.
 */
package letto.config.application;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Schwierigkeit;
import at.letto.lti.service.LTIservice;
import at.letto.tools.service.ConfigService;
import at.letto.tools.service.ImageService;
import daten.database.Activity;
import daten.database.Answer;
import daten.database.BeurteilungsartGlobal;
import daten.database.Category;
import daten.database.FragenGruppe;
import daten.database.GlobalConfig;
import daten.database.Image;
import daten.database.Info;
import daten.database.Question;
import daten.database.QuestionTextHistory;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.SubQuestion;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.User;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import letto.Log;
import letto.components.Msg;
import letto.config.SessionManagement;
import at.letto.ServerConfiguration;
import at.letto.lettolicense.dto.licensecheck.SchuleLizenzDTO;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.math.calculate.CalcDoubleEinheit;
import at.letto.math.einheiten.Einheit;
import at.letto.tools.ENCRYPT;
import at.letto.tools.JSON;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.service.implementation.BaseImageService;
import at.letto.tools.threads.CallAdapter;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;
import daten.database.LoadedPlugin;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import letto.Conf;
import letto.ServerConfigurationLettoserver;
import plugins.QuestionPlugin;
import at.letto.dto.enums.ConfigTyp;
import at.letto.lettolicense.dto.data.MitarbeiterDTO;
import at.letto.lettolicense.dto.data.PersonDTO;
import at.letto.lettolicense.dto.letto.MitarbeiterDTOL;
import at.letto.lettolicense.dto.letto.SchuleDTOL;
import at.letto.lettoserver.licenseservice.impl.BaseAdminService;
import daten.database.Cpu;
import daten.database.TestDetail;
import java.io.BufferedWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.ServletContext;
import lombok.Getter;
import lombok.Setter;
import org.primefaces.PrimeFaces;
import at.letto.lti.dto.LTIplatformDTO;
import at.letto.lti.dto.LtiRsaKeyDTO;
import daten.database.TestVersuch;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import javax.persistence.Query;
import org.primefaces.event.FileUploadEvent;



/**
 * Exposed to pages under the name configGlobal, with one instance for the whole application. Its
 * static fields are read by other code as well, so they hold values only after init has reached
 * the step that sets them.
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {
	
	private static final long serialVersionUID = 8158853096779322861L;

	/**
	 * Main image store, built by initImagesFromWeb from the pathImages and webPathImages entries.
	 * It stays null if that constructor threw. The schema step below 27 in updateDatabase writes
	 * every stored image through it, which is why init builds it before migrating.
	 */
	public static ImageService imageService;
	/**
	 * Image store for plugins, rooted at the main image path and web path, each extended by
	 * /plugins. It is set together with tempWebPath and tempFilePath.
	 */
	public static ImageService pluginImageService;
	/**
	 * Store for pupil photos under the /photos subfolder of the image path. Unlike the other two
	 * stores, it is built with false as the third constructor argument.
	 */
	public static ImageService fotoImageService;
	/**
	 * Created in init from getScriptPath, so it picks up the script_path entry only because the
	 * conf cache is loaded before that step. getConfigService hands this shared instance to pages.
	 */
	public static ConfigService configService;
	/**
	 * Set by initImagesFromWeb as the request server name, then webPathImages, then /plugins/temp,
	 * with no scheme in front. For example, server srv and path /img give srv/img/plugins/temp.
	 */
	public static String tempWebPath; // Temp-Verzeichnis im ROOT der WEB-Virtualisierung des Servers
	/**
	 * Set alongside tempWebPath as the pathImages entry plus /plugins/temp, so both name the same
	 * folder, one from the web side and one from the disk side.
	 */
	public static String tempFilePath; // Temp-Verzeichnis im File-Bereich des Servers
	/**
	 * Name-to-text copy of the global entries, built in init right after the cache reload and not
	 * refreshed when entries change later. The toMap collector throws on a null text, so every
	 * global entry needs text at that moment.
	 */
	public static Map<String,String> globalParams;

	/**
	 * Decrypted key that init loads from the restKey entry. Any failure there, including a missing
	 * entry, leaves the empty string and records an error line.
	 */
	public static String restKey="";
	/**
	 * One shared instance for the whole application, created when the class loads rather than in
	 * init.
	 */
	public static SessionManagement sessionManagement = new SessionManagement();
	
	public ConfigService getConfigService() { return configService; }
	public SessionManagement getSessionManagement() { return sessionManagement; }
    /**
     * Filled in init from Conf.getRevision right after the online tests load. It stays null if
     * that query throws first.
     */
    private String version;

    /**
     * LOGGER
     */
    private Log log;

    /**
     * Die Datenbank steht hier zur Verfügung
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * DATABASE-TRANSACTION
     */
    @Resource
    private UserTransaction utx;
    
    /**
     * FILES IMPORT KEY in der Tabelle Files und Configuration
     */
    private String key = "";
    
    /***
     * Administration Konfig-Key-Bearbeiten
     */
    private GlobalConfig selConf;
    /**
     * Holds the name of a new entry in insert. In changeHelp it serves instead as the help text
     * written onto the entry named by key.
     */
    private String insKey;

    /***
     * Administration Schulen bearbeiten
     */
    private List<Schule> schulen = new ArrayList<>();
    /**
     * initSchulen keeps this selection by list position across reloads. changeSchule loads the
     * admin and image for whichever school is held here.
     */
    private Schule selSchule; // die ausgewählte Schule zur Bearbeitung

    /**
     * Loads all school types lazily. An empty result counts as no cache, so with no types stored
     * every call queries again. initSchulTypen replaces the list unconditionally.
     */
    public List<SchulTyp> getSchultypen() {
        if (schultypen==null || schultypen.size()==0)
            schultypen = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();
        return schultypen;
    }
    /**
     * First admin user of selSchule as found by changeSchule, or a new unsaved User when the
     * school has none. saveAdmin and saveSchule merge it and store the managed copy back here.
     */
    private User adminSelSchule; // Admin der ausgewählten Schule
    private List<SchulTyp> schultypen;
    /**
     * Parameter signature of URLClassLoader.addURL, used by init to find that method by reflection
     * when adding plugin archives to the class path.
     */
    private static final Class<?>[] parameters = new Class[]{URL.class};
    /**
     * Sliding window of CPU samples written by the timer thread through saveCPU. After each call
     * it holds at most 60 values, the oldest being dropped first. Vector methods are synchronized,
     * so page reads through the getter see a consistent list while the timer writes.
     */
    private Vector<Double> cpuTimeCurrent = new Vector<>();
    /**
     * Online assessment modes from the named query run in init. getUebungsMode and getNonTest
     * iterate it directly and throw NullPointerException if that query has not run or failed.
     */
    private List<BeurteilungsartGlobal> onlineTests;
    /**
     * Platform management bean fetched in init. saveCPU invokes the reflected load method on it.
     */
    private OperatingSystemMXBean osBean;
    private transient Timer cpuTimer; // Timer des CPU-Monitorings, beendet beim nächsten init und mit der Anwendung
    /**
     * Load method found in init on the com.sun.management interface. If none matched it stays
     * null, and then every saveCPU call fails its invoke, catches the error and returns null.
     */
    private static Method sytemCPU;
    /**
     * Static copy of the injected entity manager, made in init for code that has no bean instance
     * and calls getEntityManager.
     */
    private static EntityManager entityManager;

    /***
     * Der Urspruengliche Name als TOMCAT gestartet wurde
     */
    private  int count = 0;
    /**
     * Context path of the request seen by init, without its leading slash: /letto becomes letto.
     * It stays empty when init runs without a JSF request. It is stored with each CPU mean and
     * used as the suffix of the watchdog file name.
     */
    private String applicationName="";
    /**
     * Base64 text of the selected school's image. changeSchule loads it from the school's image
     * entry, uploadTempImage replaces it, newSchule clears it, and saveSchule writes it back as
     * the school's image parameter.
     */
    private String schulImage="";
    /**
     * In saveSchule a true value also keeps the new hashed password as temporary password, while
     * false empties that field. changeSchule and newSchule reset the flag to false.
     */
    private boolean tempPasswort; // es wird fuer einen User ein temporaeres Passowrt eingetragen


    /**
     * Watchdog Configuration
     */
    private WatchdogConfig watchdogConfig;
    /**
     * True only after activateLettoWatchdog reported success. stopWatchdog clears it when
     * deactivation succeeds, and nothing else resets it.
     */
    private boolean watchdogStarted;
    /**
     * In-memory copy of the lizenzAutomatic entry, where the text 1 means true. init defaults it
     * to true and creates the entry when it is missing.
     */
    private boolean automaticLicence = false;

    /**
     * First line of revision.txt as read by setRevision. It is empty when the resource is missing
     * or unreadable, and null when the file exists but is empty.
     */
    private String revNr;

    /**
     * Run-once guard for updateSql. It is set before the script is read, so a missing script or a
     * failed read is not retried by a later call on the same instance.
     */
    private boolean sqlUpdate = false;

    /**
     * HTML status text assembled from ok and err results. init clears it first, several actions
     * append to it, and getMsg shows it.
     */
    String msg = "";
    
    /**
     * Script location handed to pages through getMathjaxDir. It is static, so all users share it,
     * and initJavascriptLibraries assigns the same value again on every init.
     */
    public static String mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
    /**
     * Client for the separate LTI service. It is null until startLtiService succeeds and again
     * after stopLtiService; some methods below check for null, others require a started service.
     */
    LTIservice ltiService = null;

    /**
     * liefert den Online-Test-Modus mit 0 erlaubten Versuchen, sonst den ersten Modus oder null
     */
    public BeurteilungsartGlobal getUebungsMode() {
        // Example: modes with 3 and 0 allowed attempts give the second one, modes with 3 and 5
        // fall through to the first, and an empty list gives null. Only the attempt count is
        // checked, not the online flag that getNonTest also requires.
        for (BeurteilungsartGlobal mode : onlineTests) {
            if (mode.getErlaubteVersuche()==0)
                return mode;
        }
        return onlineTests.size()>0 ? onlineTests.get(0) : null;
    }

    /**
     * Executes sql/dbChanges.sql from the class path line by line. Every non-empty line is sent as
     * one native statement in its own transaction, and a failing statement is rolled back and
     * skipped without a message. Each statement must fit on one line and must tolerate running
     * again at every start, since nothing here records which lines already ran.
     */
    public void updateSql() {
        if (sqlUpdate)
            return;

        sqlUpdate = true;
        ClassLoader classLoader = getClass().getClassLoader();
        // Looked up through the class loader, so the name is resolved from the class path root.
        URL resource = classLoader.getResource("sql/dbChanges.sql");
        if (resource == null) {
            // Thrown to the caller, which in init goes through TimerCall. sqlUpdate is already
            // true at this point, so this instance never reads the script again.
            throw new IllegalArgumentException("file is not found!");
        } else {
            try {
                Scanner fr = new Scanner(resource.openStream());
                while (fr.hasNextLine()) {
                    String sql = fr.nextLine();
                    // Only a truly empty line is skipped. A line of spaces is still sent to the
                    // database as a statement.
                    if (!sql.isEmpty()) {
                        try {
                            // With one transaction per line, a failing statement undoes only
                            // itself; the statements before it stay committed.
                            utx.begin();
                            em.createNativeQuery(sql).executeUpdate();
                            utx.commit();
                            System.out.println("DONE - " + sql);
                        } catch (Exception e) {
                            try {
                                utx.rollback();
                            } catch (IllegalStateException | SecurityException | SystemException e1) {
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A read error stops processing at that point. Lines already executed stay
                // committed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first line of revision.txt from the class path root into revNr. An IOException is
     * ignored and leaves the empty string.
     */
    public void setRevision() {
        String s = "";
        try {
            InputStream res = getResourceAsStream("revision.txt");
            if (res!=null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(res));
                // readLine returns null for an empty file, so revNr can end up null rather than
                // empty.
                s = br.readLine();
                br.close();
            }
        } catch (IOException e) {
        }
        revNr = s;
    }
    
    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the class path root
     * instead of relative to this class's package. The result is null when the resource is
     * missing.
     */
    public static InputStream getResourceAsStream(String Resource) {
        return ConfigApplication.class.getResourceAsStream("/"+Resource);
    }

    /**
     * Brings stored data up to the current schema. A fixed repair block runs on every call. Then
     * the number in the Info row db_change is read once, and every step whose threshold lies above
     * it runs in ascending order in this same call. Most steps write their own number in the
     * transaction that holds their changes, so an interrupted step repeats on the next start. A
     * few write the number in a separate transaction, and some failures return at once, leaving
     * later steps for the next start.
     */
    public void updateDatabase() {

        /******** 1. prüfen ob das Testgruppen Feld gefüllt ist, wenn nicht, macht der Test keinen Sinn !!!! *******/
        try {
            // Runs unconditionally on every start. It clears the parent of the category with that
            // fixed id, gives every test without a gruppierung a new one and marks that test's
            // attempts. Everything shares one transaction, so one failing test rolls back all the
            // others too.
            utx.begin();
            em.createQuery("UPDATE Category SET parent = null WHERE id = 2651").executeUpdate();
            List<Test> open = em.createQuery("select t from Test t where t.gruppierung is null",Test.class).getResultList();
            for(Test t : open) {
                t.neueGruppierung();
                em.merge(t);
                t.markTestVersuche(em,false);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            e.printStackTrace();
        }

        // die Version der Datenbank
        Info i = em.createQuery("select i from Info i where i.name like 'db_change'",Info.class).getResultStream().findFirst().orElse(null);
        // Without a db_change row none of the numbered steps run; only the repair block above has
        // taken effect.
        if (i!=null) {
            // A non-numeric value throws NumberFormatException out of updateDatabase; init prints
            // it and carries on. verNr is read once, so later steps compare against the starting
            // number, not against numbers written along the way.
            Integer verNr = Integer.parseInt(i.getWert());
            // Step 13 lets UpdateBewertung.doUpdate work with the same entity manager and
            // transaction object, and only afterwards records 13 in a transaction of its own. If
            // anything throws, the stored number stays below 13 and the step runs again on the
            // next start.
            if (verNr<13) {
                try {
                    UpdateBewertung.doUpdate(em,utx);
                    utx.begin();
                    i.setWert("13");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    Msg.err(e.getMessage() ,e.getStackTrace().toString());
                    e.printStackTrace();
                }
            }
            // Same pattern as step 13, using doUpdate14. A failure is printed and the later steps
            // still run.
            if (verNr<14) {
                try {
                    UpdateBewertung.doUpdate14(em,utx);
                    utx.begin();
                    i.setWert("14");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // Same pattern, using doUpdate15, which steps 30, 31 and 32 call again before their
            // own changes.
            if (verNr<15) {
                try {
                    UpdateBewertung.doUpdate15(em,utx);
                    utx.begin();
                    i.setWert("15");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // Gives every user whose svnPasswort is null or empty a generated one. The users are
            // loaded inside the transaction, so they are managed, and the new values are written
            // at commit together with the number 18.
            if (verNr<18) {
                try {
                    utx.begin();
                    List<User> users = em.createQuery("select u from User u",User.class).getResultList();
                    for(User user : users) {
                        if (user.getSvnPasswort()==null || user.getSvnPasswort().isEmpty()) {
                            user.setSvnPasswort(User.createPassword());
                        }
                    }
                    i.setWert("18");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            if (verNr<19) {
                try {
                    // The setting under key -1 must exist. If it is missing, the
                    // NullPointerException is printed by the outer catch, and the version stays
                    // below 19 until a later block raises it.
                    String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
                    // listFiles returns null when the path is not a readable directory, and
                    // updateFilesToTestDetail returns at once for null, so the step then only
                    // records 19.
                    File [] files = new File(pfad).listFiles();
                    // Each matched file is attached and committed on its own inside this walk. The
                    // number 19 is written afterwards in a separate transaction.
                    updateFilesToTestDetail(files);
                    try {
                        utx.begin();
                        i.setWert("19");
                        em.merge(i);
                        utx.commit();
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (IllegalStateException | SecurityException | SystemException e1) {
                        }
                        e.printStackTrace();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            if (verNr<20) {
                try {
                    try {
                        utx.begin();
                        System.out.println("Question Update start");
                        for (Category category : em.createNamedQuery("Category.findAll",Category.class).getResultList()) {
                        }

                        System.out.println("Question Update before commit");
                        i.setWert("20");
                        em.merge(i);
                        utx.commit();
                        System.out.println("Question Update DONE");
                    } catch (Exception e) {
                        try {
                            utx.rollback();
                        } catch (IllegalStateException | SecurityException | SystemException e1) {
                        }
                        e.printStackTrace();
                        // A failure here leaves updateDatabase at once, so steps 21 and above wait
                        // for the next start.
                        return;
                    }
                } catch (Exception e) { }
            }

            // Copies each question's shuffleAnswers value onto all its subquestions, for questions
            // where it is set; the changes on the managed questions are written at commit. The
            // number 21 is then written in its own transaction, whether or not the copy committed.
            if (verNr<21) {
                try {
                    utx.begin();
                    System.out.println("Question Update Subqu. start");
                    for (Question q : em.createQuery("select q from Question q where q.shuffleAnswers is not null",Question.class).getResultList()) {
                        for(SubQuestion sq : q.getSubQuestions()) {
                            sq.setShuffleAnswers(q.getShuffleAnswers());
                        }
                    };
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }

                try {
                    utx.begin();
                    i.setWert("21");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

            // For multiple choice questions, the first subquestion gets mode MULTICHOICE,
            // shuffling Mischen and a difficulty from the question's shuffleAnswers. Mild, Normal
            // and Streng map to the difficulty of the same name and anything else to Normal, so
            // Streng becomes Schwierigkeit.Streng. Matching questions get ZUORDNUNG with Mild. A
            // null shuffleAnswers makes the switch throw, which rolls back the whole conversion;
            // 22 is still written afterwards.
            if (verNr<22) {
                try {
                    utx.begin();
                    List<Question> questions = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
                            .setParameter("qTyp",QuestionType.MoodleMultichoice).getResultList();
                    for (Question q : questions) {
                        SubQuestion sq = q.getFirstSubquestion();
                        Schwierigkeit schwierigkeit = null;
                        switch (q.getShuffleAnswers()) {
                            case Mild: schwierigkeit = Schwierigkeit.Mild; break;
                            case Normal: schwierigkeit = Schwierigkeit.Normal; break;
                            case Streng: schwierigkeit = Schwierigkeit.Streng; break;
                            default: schwierigkeit = Schwierigkeit.Normal;
                        }
                        sq.setMode(SQMODE.MULTICHOICE);
                        sq.setSchwierigkeit(schwierigkeit);
                        sq.setShuffleAnswers(AntwortenMischen.Mischen);
                    }

                    questions = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
                            .setParameter("qTyp",QuestionType.MoodleMatching).getResultList();
                    for (Question q : questions) {
                        SubQuestion sq = q.getFirstSubquestion();
                        sq.setMode(SQMODE.ZUORDNUNG);
                        sq.setSchwierigkeit(Schwierigkeit.Mild);
                    }

                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }

                try {
                    utx.begin();
                    i.setWert("22");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

            // For each question with two or more old categories, persists one clone for each old
            // category other than its current one. A question in category 5 with old categories 5,
            // 7 and 9 gets clones in 7 and 9. The clones and the number 23 share one transaction,
            // and a failure returns from updateDatabase; the stored number keeps the cloning from
            // running twice.
            if (verNr<23) {
                try {
                    utx.begin();
                    System.out.println("Question Update start");
                    for (Question q : em.createNamedQuery("Question.findAll",Question.class).getResultList()) {
                        if (q.getId()==7613911L)
                            System.out.println();
                        // ist jede Frage fuer jedes Topic anzulegen
                        if (q.getCategoriesOld().size()>=2) {
                            for(Category c : q.getCategoriesOld()) {
                                // die eigentliche Topic ueberspringen
                                if (q.getCategory().getId()!=c.getId()) {
                                    Question qx = q.clone();
                                    qx.setCategory(c);
                                    em.persist(qx);

                                }
                            }
                        }

                    }

                    System.out.println("Question Update before commit");
                    i.setWert("23");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Each essay question with exactly one subquestion gets a second one: mode IMAGE, name
            // Qimg, grade 0. Questions that already have more than one subquestion are left
            // untouched by the size check.
            if (verNr<24) {
                try {
                    utx.begin();
                    for (Question q : em.createQuery("select q from Question q where q.questionType = :typ",Question.class)
                            .setParameter("typ",QuestionType.MoodleEssay).getResultList()) {
                        if (q.getSubQuestions().size()==1) {
                            SubQuestion sq = new SubQuestion(q,new Answer());
                            sq.setMode(SQMODE.IMAGE);
                            sq.setName("Qimg");
                            sq.setGrade(0.0);
                            q.getSubQuestions().add(sq);
                        }
                    }
                    System.out.println("Question Update before commit");
                    i.setWert("24");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Question Update DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Turns old integer group numbers of test questions into FragenGruppe objects, one per
            // number within each test group. The query orders by test group id, so the map starts
            // over whenever that id changes. In one test group, questions with old numbers 1, 1
            // and 2 get two groups, the first two sharing one. Each new group starts with anzahl 1
            // and nr set to the old number.
            if (verNr<25) {
                try {
                    utx.begin();
                    List<TestFrage> fragen = em.createQuery("select f from TestFrage f join f.testGruppe g where f.fragenGruppe is not null order by g.id, f.fragenGruppe",TestFrage.class).getResultList();
                    int id = 0;
                    HashMap<Integer,FragenGruppe> gruppen = new HashMap<>();
                    for(TestFrage f : fragen) {
                        if (id != f.getTestGruppe().getId()) {
                            gruppen = new HashMap<>();
                            id = f.getTestGruppe().getId();
                        }
                        if (!gruppen.containsKey(f.getFragenGruppeOld())) {
                            FragenGruppe g = new FragenGruppe();
                            g.setAnzahl(1);
                            g.setNr(f.getFragenGruppeOld());
                            gruppen.put(f.getFragenGruppeOld(), g);
                        }
                        f.setGruppeVonFragen(gruppen.get(f.getFragenGruppeOld()));
                    }
                    System.out.println("Update FragenGruppen before commit");
                    i.setWert("25");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Update FragenGruppen DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Writes every stored Image's content to the image store under its file name, outside
            // any transaction. This needs imageService, which init builds before calling
            // updateDatabase. Only the number 27 is written in a transaction, and a failure there
            // returns.
            if (verNr<27) {
                List<Image> imgs = em.createNamedQuery("Image.findAll",Image.class).getResultList();
                for(Image img : imgs) {
                    imageService.saveImage(img.getInhalt(), img.getFileName());
                }
                try {
                    utx.begin();
                    i.setWert("27");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            // Copies each subquestion's non-empty name into the matching testAnswerSubQuestion
            // rows, then clears every idSubQuestion link. The copy must come first because it
            // joins over the links the second statement removes. Both statements share one
            // transaction with the number 28.
            if (verNr<28) {
                try {
                    utx.begin();

                    em.createNativeQuery(
                            "update testAnswerSubQuestion tas join subquestion sq on tas.idSubQuestion = sq.id set tas.subQuest = sq.name where sq.name not like ''").executeUpdate();
                    em.createNativeQuery("update testAnswerSubQuestion tas set tas.idSubQuestion = null").executeUpdate();

                    i.setWert("28");
                    em.merge(i);
                    utx.commit();
                    System.out.println("Update FragenGruppen DONE");
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                    return;
                }
            }

            if (verNr < 29) {
            }
            // Runs doUpdate15 again, then sets useSchoolLicence to true for every SchuelerKlasse
            // in a bulk update, writing 30 in the same transaction.
            if (verNr < 30) {
                try {
                UpdateBewertung.doUpdate15(em,utx);
                utx.begin();
                    em.createQuery("update SchuelerKlasse sk set sk.useSchoolLicence = true ").executeUpdate();

                i.setWert("30");
                em.merge(i);
                utx.commit();
            } catch (Exception e) {
                try {
                    utx.rollback();
                } catch (IllegalStateException | SecurityException | SystemException e1) {
                }
                e.printStackTrace();
            }
        }

        // Empties the feedback of every answer whose parent subquestion is in CALCULATED mode. The
        // condition sits in a subselect because a JPQL bulk update cannot join other entities.
        if (verNr < 31) {
            try {
                UpdateBewertung.doUpdate15(em,utx);
                utx.begin();
                    em.createQuery("update Answer a set a.feedback = '' where a.id in ( select a1.id from Answer a1 where  a1.parent.mode = at.letto.dto.enums.SQMODE.CALCULATED) ").executeUpdate();
                    i.setWert("31");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

            // Sets the same flag as step 30 once more, this time through native SQL on the table
            // and column names.
            if (verNr < 32) {
                try {
                    UpdateBewertung.doUpdate15(em,utx);
                    utx.begin();
                    String sql = "update schuelerKlasse sk set sk.USESCHOOLLICENCE = true";
                    em.createNativeQuery(sql).executeUpdate();

                    i.setWert("32");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

            // Creates one QuestionTextHistory per question from the text at list position 0 of its
            // moodleTexte, using a constructor expression; INDEX picks by position in the ordered
            // list. Each result is persisted before 33 is written in the same transaction.
            if (verNr < 33) {
                try {
                    utx.begin();
                    String sql = "select new daten.database.QuestionTextHistory(q.id, t.text) from Question q join q.moodleTexte t where INDEX(t) = 0 ";
                    em.createQuery(sql,QuestionTextHistory.class).getResultList().forEach(qt -> em.persist(qt));
                    i.setWert("33");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }


            // Sets the gewichtung of every LehrerKlasse to 1.0 in one bulk update, together with
            // the number 35.
            if (verNr < 35) {
                System.out.println("LehrerKlasse: Gewichtung auf 1 setzen");
                try {
                    utx.begin();
                    String sql = "update LehrerKlasse lk set lk.gewichtung = 1.0";
                    em.createQuery(sql).executeUpdate();

                    i.setWert("35");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }

            // Activities without idLk get their path recomputed by definePath and are merged in
            // one transaction with the number 36.
            if (verNr < 36) {
                System.out.println("Tests anpassen an ID des LK-Objekts");
                try {
                    utx.begin();
                    String sql = "select a from Activity a where a.idLk is null";
                    List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
                    for (Activity a : empt_act) {
                        a.definePath();
                        em.merge(a);
                    }
                    i.setWert("36");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
            // Recomputes the path of the single activity with that fixed id, if it exists, and of
            // every activity whose path is the empty string.
            if (verNr<37) {
                System.out.println("Activity-Path setzen");
                try {
                    utx.begin();
                    em.createQuery("select a from Activity a where a.id = 94596113",Activity.class).getResultStream().findFirst().ifPresent(a -> {
                        a.definePath();
                        em.merge(a);
                    });
                    String sql = "select a from Activity a where a.path = ''";
                    List<Activity> empt_act = em.createQuery(sql, Activity.class).getResultList();
                    for (Activity a : empt_act) {
                        a.definePath();
                        em.merge(a);
                    }
                    i.setWert("37");
                    em.merge(i);
                    utx.commit();
                } catch (Exception e) {
                    try {
                        utx.rollback();
                    } catch (IllegalStateException | SecurityException | SystemException e1) {
                    }
                    e.printStackTrace();
                }
            }
        }
    }




	/**
	 * Prints the message to standard output and returns it inside a div with class err, after
	 * passing it through HTMLtool.StringToXML. Callers that only want the console line drop the
	 * return value.
	 */
	private String err(String msg) {
		System.out.println(msg);
		return "<div class='err'>" + HTMLtool.StringToXML(msg) + "</div>";
	}
	/**
	 * Counterpart of err that wraps the message in a div with class ok.
	 */
	private String ok(String msg) {
		System.out.println(msg);
		return "<div class='ok'>" + HTMLtool.StringToXML(msg) + "</div>";
	}


	/**
	 * Startup sequence, where order matters. Category order and revision come first, then the SQL
	 * scripts, setup and the cache reload, because every later step reads configuration. Images
	 * must exist before updateDatabase, schools before changeSchule, and the LTI service before
	 * the watchdog. Each TimerCall.exec runs the named method of this bean with the given timer
	 * and appends an error line when the status is not OK. deleteSchule and saveSchule call init
	 * again, which repeats everything.
	 */
	@PostConstruct
	public void init() {

		correctCategoryOrder();
		setRevision();

		entityManager = em;
		System.out.println("Start Init Application LETTO");
		
		ServerConfiguration.service = new ServerConfigurationLettoserver();
		
		
		try {
			// Guarded because without a current JSF request FacesContext is null; the exception is
			// ignored and applicationName stays empty.
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			applicationName = ec.getRequestContextPath().replaceAll("^/", "");
		} catch (Exception e) {}

		// Cleared so that a repeated init, as run after deleting or saving a school, starts with
		// fresh status text.
		msg = "";
		TimerCall.CallResult ret;
		
		// Runs first, so schema changes from the script exist before setup and later steps query
		// entities.
		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"updateSql");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler beim Ausführen der SQL-Update-Scripts (Timer-Abbruch)");
		else msg += ok("SQL-Update-Scripts OK");

		// initSetup merges duplicate global entries, drops empty ones and seeds defaults. The
		// reload right after picks up its result.
		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initSetup");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler beim Aufruf von Setup (Timer-Abbruch)");
		else msg += ok("Setup OK");

		// Lade alle Globalen Configurationsparameter
		conf = GlobalConfig.load(em);
		globalParams = conf.get(-1).values().stream().collect(Collectors.toMap(c -> c.getName(), c -> c.getText()));

		// Lade ConfigFile
		try {
			// Overrides global entries from the JSON file named by configFile. Only the cached
			// entries change: nothing is saved, and globalParams has already been built without
			// these values. A key with no matching global entry leaves x null; the resulting
			// exception ends the loop, and the remaining keys are skipped silently.
			String configFile = conf.get(-1).get("configFile").getText();
			File f = new File(configFile);
			if (f.exists()) {
				Map<String, String> template = new HashMap<>();
				Path path = Paths.get(f.toURI());
				String confContent = Files.readAllLines(path, StandardCharsets.UTF_8).stream().collect(Collectors.joining("\n"));
				// template is used only for its class, so the JSON is read into a HashMap of names
				// and texts.
				Map<String,String> confHash = JSON.jsonToObj(confContent,template.getClass());
				confHash.keySet().forEach( k -> {
					GlobalConfig x = conf.get(-1).get(k);
					x.setText(confHash.get(k));
				});
			}
		} catch (Exception e) {}

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initJavascriptLibraries");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Javascript-Initialisierung (Timer-Abbruch)");
		else msg += ok("Javascript-Initialisierung OK");

		// Unlike the applicationName lookup above, this call is not guarded, so init needs a
		// current JSF request to run to the end.
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		// Uses the request's server name to build the image web paths. It runs before
		// updateDatabase because the schema step below 27 writes through imageService.
		ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initImagesFromWeb",server);
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
		else msg += ok("Initialisierung der Bildverwaltung OK");

		try {
				// Any exception from the migration, such as a non-numeric version, is printed and
				// startup continues.
				updateDatabase(); // Datenbankänderungen nachziehen
		} catch (Exception e) {
			e.printStackTrace();
		}

		// initSchulen must come before changeSchule, which loads admin and image for the school
		// that initSchulen selects.
		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"initSchulen");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Schul-Initialisierung (Timer-Abbruch)");
		else msg += ok("Schul-Initialisierung OK");

		ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"changeSchule");
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei EventHandler Schulwechsel (Timer-Abbruch)");
		else msg += ok("EventHandler Schulwechsel OK");

		// Config-Service initialisieren
		configService = new ConfigService(getScriptPath());
		msg += ok("Config-Service OK");


		try {
			// startLtiService returns quietly when the rest key or port is missing. The watchdog
			// is started only if a service object exists afterwards.
			ret = TimerCall.exec(this, LettoTimer.getInterruptTimer(),"startLtiService");
			if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung des LTI-Service (Timer-Abbruch)");
			else msg += ok("LTI-Service OK");

			// Watchdog starten
			if( ltiService != null ) startWatchdog();
		} catch (Exception e) {
			msg += err("Fehler : LTI-Service konnte nicht gestartet werden!");
		}


		try {
			// Everything from here to the plugin commit shares one catch. The first failure skips
			// the rest of the block, and the error line names all parts because the failing one is
			// not singled out.
			onlineTests = em.createNamedQuery("BeurteilungsartGlobal.findOnlineTests",BeurteilungsartGlobal.class).getResultList();
			msg += ok("Online-Tests geladen");


			// Systemrevision laden:
			version = Conf.getRevision();

			Log.setDatabaseLogMode(em, utx);

			// Maxima initialisieren
			ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initMaxima");
			if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung von Maxima (Timer-Abbruch)");
			else msg += ok("Maxima OK");

			utx.begin(); // jetzt in der Transaktion gespeicherte Plugins laden
			List<LoadedPlugin> plugins = em.createNamedQuery("LoadedPlugin.findAll",LoadedPlugin.class).getResultList();
			msg += ok("Laden von Plugins:");
			// Each stored plugin's archive is appended to this bean's class loader through the
			// reflected addURL, then registered by name and class path. The status set on the
			// managed LoadedPlugin is written at the commit below. A reflection failure is
			// printed, and registration is still tried.
			for (LoadedPlugin pi : plugins) {
				File f = new File(pi.getFullPath());
				URL link = f.toURI().toURL();
				// zum Java-Classpath hinzufügen
				URLClassLoader sysloader = (URLClassLoader) getClass().getClassLoader();
				Class<?> sysclass = URLClassLoader.class;

				try {
					Method method = sysclass.getDeclaredMethod("addURL", parameters);
					method.setAccessible(true);
					method.invoke(sysloader, new Object[] { link });
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Plugin in die Verwaltung aufnehmen
				if( QuestionPlugin.registerPlugin(pi.getName(), pi.getClasspath()) ) {
					pi.setStatus(LoadedPlugin.PluginStatus.geladen);
					msg += ok(pi.getName()+" wurde geladen");
				} else {
					msg += err(pi.getName()+" konnte nicht geladen werden");
					pi.setStatus(LoadedPlugin.PluginStatus.Fehler);
				}
			}
			utx.commit();

			// dummy Aufruf für Einheitenparser
			msg += ok("Start Einheitenparser");
			// Parses one unit and builds one value so the unit parser is loaded at startup. A
			// failure here reaches the catch after the commit; the rollback then throws
			// IllegalStateException, which is ignored.
			new CalcDoubleEinheit(1d, Einheit.parseEinheit("Vs/Am"));
			msg += ok("Einheitenparser geladen");

		} catch (Exception e) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			msg += err("Fehler beim Laden der Online-Tests, von Maxima, der Plugins oder des Einheitenparsers: " + e);
			e.printStackTrace();
		}


		osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // Methode für die System-CPU-Last suchen
        // Searched on the public interface: on newer Java the implementing class no longer declares it.
        for(Method method : com.sun.management.OperatingSystemMXBean.class.getMethods()) {
            method.setAccessible(true);
            // Keeps the first public method whose name starts with getSystemCpuLoad. getMethods
            // returns methods in no fixed order, so if several match, which one is kept is not
            // defined.
            if (method.getName().startsWith("getSystemCpuLoad")
                    && Modifier.isPublic(method.getModifiers())) {
                sytemCPU = method;
                break;
            }
        }
		msg += ok("CPU Monitoring gestartet");

		// Alle 1000ms CPU Daten sichern
		if (cpuTimer != null) cpuTimer.cancel();
		// The previous timer is cancelled just before this, so repeated init calls never leave two
		// samplers running. The new Timer runs saveCPU every 1000 ms from the start, each run
		// limited by TimerCall to 2000 ms. destroy cancels it when the application stops.
		cpuTimer = new Timer();
		cpuTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				TimerCall.callMethode(new CallAdapter() {
					@Override
					public Object callMethode(Object... objects) {
						return saveCPU();
					};
				}, 2000);
			}
		}, 0, 1000);

		msg += ok("CPU Load-Monitoring-Thread gestartet");


		// RestKey aus der Konfiguration laden
		try {
			// A missing restKey entry makes get return null and getText throw. The catch then
			// empties restKey and adds an error line.
			restKey = get("restKey",null).getText();
			restKey = ENCRYPT.dec(restKey);
			msg += ok("REST-Keys geladen");
		} catch (Exception e) {
			restKey = "";
			msg += err("REST-Keys geladen");
		}

		// Lizenzgeschichten:
		try {
			// Defaults to true. When the entry is missing, it is created from that default as the
			// text 1, marked global-only; otherwise only the exact text 1 counts as true.
			automaticLicence = true;
			GlobalConfig autLiz = get("lizenzAutomatic", null);
			if (autLiz == null) {
				set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server", false, null, true);
			} else {
				automaticLicence = autLiz.getText().equals("1");
			}
			// A false result or an exception only produces a status line; startup continues either
			// way.
			BaseLizenzCheck lizenzCheckBase = new BaseLizenzCheck();
			if (lizenzCheckBase.updateServerInfo()) {
				msg += ok("Lizenzserver erreichbar!");
			} else {
				msg += err("Fehler beim Lizenzserver!");
			}
		} catch (Exception e) {
			msg += err("Lizenzserver ist nicht erreichbar!");
		}

		// SchulTypen
		initSchulTypen();

		// Added last, so the status text shows whether init reached its end.
		msg += ok("Konfiguration ABGESCHLOSSEN");

	}
	/**
	 * Stops the CPU sampler's timer thread when the container discards the bean.
	 */
	@PreDestroy
	public void destroy() {
		if (cpuTimer != null) cpuTimer.cancel();
	}
	/**
	 * Writes the current automaticLicence field into the global-only lizenzAutomatic entry as 1 or
	 * 0, overwriting the stored text. The boolean-argument setter below only changes the field, so
	 * a change is stored only once this method runs.
	 */
	public void setAutomaticLicence() {
		set("lizenzAutomatic", automaticLicence, false, false, "Automatisches Lizenzupdate für ganzen Server",false,null,true);
	}
	/**
	 * Lädt die Schullizenzen vom Lizenzserver und setzt sie bei den Schulen,
	 * wenn das automatische Lizenzupdate aktiv ist.
	 */
	public String aktualisiereSchullizenzen(BaseLizenzCheck lizenzCheckBase) {

		// Returns the empty string on success, otherwise a reason. The flag is read fresh from the
		// lizenzAutomatic entry, which init creates when missing, and it overwrites the field.
		// Each license's school is looked up by id with getSingleResult, which throws if no such
		// school exists; that exception is not caught here and reaches the caller.
		String msg = "";
		 if(lizenzCheckBase != null){

			List<SchuleLizenzDTO> schulelizenzen = lizenzCheckBase.getSchullizenzen();
			automaticLicence = get("lizenzAutomatic", null).getText().equals("1");
			if (schulelizenzen != null && automaticLicence) {
				for (SchuleLizenzDTO schullizenz : schulelizenzen) {
					Schule schule = em.createQuery("select s from Schule s where s.id = :id", Schule.class).setParameter("id", schullizenz.getIdschuleletto()).getSingleResult();
					Conf.setGlobal("lizenz", schullizenz.getLizenz(), schule, "Lizenz-Code");
				}
			} else {
				msg += "Schullizenzen können nicht vom Lizenzserver geladen werden!";
			}

		 }
		 else{
			  msg += "Lizenzserver nicht verbunden!";
		 }

		return msg;
	}

	/** Aktion der Administrationsseite: lädt die Schullizenzen vom Lizenzserver und zeigt die Antwort als Meldung. */
	public void aktualisiereSchullizenzen() {
		// An empty result counts as success and shows an info message; any text is shown as an
		// error.
		String ret = aktualisiereSchullizenzen(new BaseLizenzCheck());
		if (ret.isEmpty()) Msg.info("Schullizenzen aktualisiert", "");
		else Msg.err(ret, "");
	}

	/**
	 * Checks the given URL through the LTI service first, and only then stores time and URL as
	 * JSON in lti_watchdog_info. The no-argument variant reads that JSON back, checks the URL
	 * again and activates. The local watchdogConfig shadows the field, which only the no-argument
	 * variant sets.
	 */
	public void startWatchdog( int timeSeconds, String checkUrl ) {
		if( ltiService == null ) {
			Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
			return;
		}
		// Test Watchdog-Url mit watchdog-Anfrage
		if( !ltiService.testLettoWatchdog(checkUrl) ) {
			Msg.err("Watchdog bekam vom angeforderten Testlink keine Antwort!"
						,"Watchdog-Parameter wurden nicht gespeichert und Watchdog konnte nicht gestartet werden.");
			return;
		}
		// speichere Watchdog-Parameter
		WatchdogConfig watchdogConfig = new WatchdogConfig(timeSeconds, checkUrl);
		setWatchdogInfo(JSON.objToJson(watchdogConfig));

		// starte Watchdog
		startWatchdog();
	}
	/**
	 * Starts the watchdog from the stored JSON. Time and URL are handed to configService before
	 * the URL test, so they are set even when the test fails. If the parse yields null, nothing is
	 * activated and watchdogStarted keeps its earlier value.
	 */
	public void startWatchdog() {
		if( ltiService == null ) {
			Msg.err("LTI-Service nicht gestartet!","Watchdog konnte nicht gesetzt werden!");
			return;
		}
		watchdogConfig = JSON.jsonToObj(getWatchdogInfo(), WatchdogConfig.class);
		if( watchdogConfig != null ) {
			getConfigService().setWatchdogTime(watchdogConfig.getTimeSeconds());
			getConfigService().setWatchdogURL(watchdogConfig.getCheckurl());
			if( !ltiService.testLettoWatchdog(watchdogConfig.getCheckurl()) ) {
				Msg.err("Watchdog URL ist nicht erreichbar!!"
						,"Watchdog konnte nicht gesetzt werden!");
				return;
			}
			watchdogStarted = ltiService.activateLettoWatchdog(
					watchdogConfig.getTimeSeconds(),
					watchdogConfig.getCheckurl() );
		}
		// The ok line goes into msg, which pages show through getMsg.
		if( watchdogStarted ) msg += ok("Watchdog gestartet");
	}
	/**
	 * Deactivates only a watchdog that this bean reports as started; once the service has
	 * deactivated it, it no longer counts as started.
	 */
	public void stopWatchdog() {
		if( watchdogStarted ) {
			if( ltiService != null )
				watchdogStarted = !ltiService.deactivateLettoWatchdog();
		}
	}
	/**
	 * Script locations served to pages through the getters below. They are static and shared by
	 * everybody, and initJavascriptLibraries assigns them again.
	 */
	public static String codePrettify   		= "https://files.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.min.js";
	public static String literallycanvas		= "https://files.example/download/public/javascript/literallycanvas/";
	public static String srcNoconflict  		= "https://files.example/download/public/javascript/src-noconflict/";

	public String getMathjaxDir() {
		return mathjaxDir;
	}
	public String getCodePrettifyDir() {
		return codePrettify;
	}
	public String getLiterallycanvasDir() {
		return literallycanvas;
	}
	public String getSrcNoconflictDir() {
		return srcNoconflict;
	}

	/**
	 * Initialisierung der JavaScript-Bibliotheken als Links zum Cloud-Speicher
	 */
	public void initJavascriptLibraries() {
		// Restores the four shared locations to their fixed values. init and a successful
		// downloadJsLibs both call this.
		mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
		codePrettify = "https://files.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.min.js";
		literallycanvas = "https://files.example/download/public/javascript/literallycanvas/";
		srcNoconflict = "https://files.example/download/public/javascript/src-noconflict/";
	}




	/**
	 * Checks and fills the local script folder. The folder comes from javascriptFilesystemPath;
	 * the check URL comes from https, the request's server name and javascriptWebPath. A trailing
	 * slash is added to each, so /opt/js becomes /opt/js/. If the folder is missing it is only
	 * created, or an error goes into Download.state; the test write and download then wait for
	 * another call. Otherwise an empty test.txt is written and fetched, and a non-null checkUrl
	 * result counts as failure and ends the call.
	 */
	public void downloadJsLibs() {
		String filepath = get("javascriptFilesystemPath", null).getText();
		filepath += filepath.endsWith("/") ? "" : "/";
		String jsPath = get("javascriptWebPath", null).getText();
		// Needs a current JSF request, and the cast assumes it is a servlet request.
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
		String webpath = "https://" + request.getServerName() + jsPath;
		webpath += webpath.endsWith("/") ? "" : "/";
		File f = new File(filepath);
		if (!f.isDirectory()) {
			if (!f.mkdirs()) {
				Download.state = "Der Pfad '" + filepath + "' ist nicht verfügbar! <br/>Bitte kontrollieren Sie die entsprechenden Einstellungen und das Filesystem.";
			}
		} else { 
			try {
				new FileWriter(filepath + "test.txt").close();
				if (Download.checkUrl(webpath + "test.txt", Protokoll.HTTP_or_HTTPS) != null) {
					Download.state = "Testdaten wurden erfolgreich auf '" + filepath + "test.txt' geschrieben <br/>Die Testdatei konnten aber nicht nicht korrekt gelesen werden von: <b>" + webpath + "test.txt </b>";
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Download.state = "Der Pfad '" + webpath + "' ist nicht korrekt verfügbar! <br/>Die Testdatei konnte nicht korrekt geschrieben werden: " + filepath + "test.txt";
				return;
			}
			if (Download.downloadJsLibs(filepath)) {
				// Download erfolgreich,  ==> Javascript-Libs auf neue Bibliotheken setzen
				initJavascriptLibraries();
			}
		}

	}

	/**
	 * Download.state is static, so all users see the same status text.
	 */
	public String getStatus() {
		return Download.state;
	}

	public void setStatus(String msg) {
		Download.state = msg;
	}

	/**
	 * Javascript-Files Dateisystem-Pfad und Web-Path
	 */

	public String getJavascriptFilePath() {
		// Throws NullPointerException when the entry is missing. initSetup seeds it.
		return get("javascriptFilesystemPath", null).getText();
	}

	public void setJavascriptFilePath(String path) {
		// kein set, die Methode gibt es nur, weil Java Beans sie erwartet
	}

	public String getJavascriptWebPath() {
		// Same rule as the file path getter: the entry must exist.
		return get("javascriptWebPath", null).getText();
	}

	public void setJavascriptWebPath(String path) {
		// kein set, die Methode gibt es nur, weil Java Beans sie erwartet
	}



	/**
	 * Images initialisieren, erzeugt image-Service
	 */
	public void initImageService() {
		// Clears msg so the status shows only this run. The rest repeats the image step of init
		// and needs a current JSF request for the server name.
		msg = "";
		ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
		String server = context.getRequestServerName();
		TimerCall.CallResult ret = TimerCall.exec(this, LettoTimer.getOnMaximaTimer(),"initImagesFromWeb",server);
		if (ret.status != TimerCall.RESULT.OK) msg += err("Fehler bei der Initialisierung der Bildverwaltung (Timer-Abbruch)");
		else msg += ok("Initialisierung der Bildverwaltung OK");
	}
	/**
	 * Builds the three image stores from pathImages and webPathImages. Each constructor failure is
	 * recorded on its own and leaves that store as it was. The result, also kept in
	 * Messages.msgImages, is a fixed green text only when msg is empty; otherwise it is the
	 * accumulated msg in a red div.
	 */
	public String initImagesFromWeb(String server) {

		// Both entries must exist. A missing one throws here, before any store is built.
		String imgPath = get("pathImages", null).getText();
		String webPath = get("webPathImages", null).getText();
		msg += ok(String.format("Request-Server-Name: %s", server));
		// The server name is followed directly by the web path, with no scheme: srv and /images/
		// give srv/images/.
		String imgWeb = server + webPath;

		msg += ok(String.format("Pfad am Filesystem: %s, Web-Path: %s", imgPath, imgWeb));
		try {
			imageService = new BaseImageService(imgPath,imgWeb,true);
			msg += ok("Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service: Fehler: "+e.getMessage());
		}
		try {
			pluginImageService = new BaseImageService(imgPath+"/plugins",imgWeb+"/plugins",true);
			msg += ok("Plugin-Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service für Plugins: Fehler: "+e.getMessage());
		}
		try {
			fotoImageService = new BaseImageService(imgPath+"/photos",imgWeb+"/photos",false);
			msg += ok("Schülerfotos-Image-Service: OK");
		} catch (Exception e) {
			msg += err("Image-Service für Schülerfotos: Fehler: "+e.getMessage());
		}

		tempWebPath = server + webPath + "/plugins/temp";
		tempFilePath = imgPath + "/plugins/temp"; 

		Messages.msgImages = msg.isEmpty() ? "<div style='color:green'>Image-Test-File konnte vom Web-Server geladen werden.</div>"
				+ "<div style='color:green'>Bildverwaltung OK</div>" : "<div style='color:red'> " + msg + "</div>";

		return Messages.msgImages;
	}
	/**
	 * Static, so the text of the last image check is shared by all users.
	 */
	public String getMsgImages() {
		return Messages.msgImages;
	}

	public void setMsgImages(String msg) {
		Messages.msgImages = msg;
	}




	/**
	 * Script-Pfad aus der Konfiguration, sonst /opt/letto
	 */
	public String getScriptPath() {
		// Any exception, such as a missing cache map or entry, falls back to the default path.
		try {
			return conf.get(-1).get("script_path").getText();
		}catch(Exception e) {
			return "/opt/letto";
		}
	}

	
	
	/**
	 * Watchdogs im Filesystem löschen
	 */
	public void watchDog() {
		try {
			// The file name is the WatchdogFile entry plus a dot and the lower-cased application
			// name, so lettowatchdog and Letto give lettowatchdog.letto. saveCPU calls this after
			// each stored CPU mean, so while that works the file is removed about once a minute.
			String filename = conf.get(-1).get("WatchdogFile").getText().trim();
			String app = applicationName.trim().toLowerCase();
			// An empty file name, or an empty application name as when init ran without a request,
			// skips the delete. A missing entry or null text throws before this point and is
			// ignored by the catch.
			if(filename == null || filename.length()<=0 || app.length()<=0 ) return;
			filename += "."+app;
			File f = new File(filename);
			if(f.exists()) f.delete();
		}catch(Exception e) {}
	}




	/**
	 * Configuration cache. The outer key is the school id (-1 for global entries), the inner key
	 * the entry name. GlobalConfig.load replaces it as a whole in initSetup and init, while put
	 * and remove update it entry by entry. ConcurrentHashMap returns null for a missing school,
	 * which get handles through its catch.
	 */
	@Getter @Setter private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();

	// Liest die CPU-Zeit aus, bildet einen Durchschnitt über 60 Messwerte und speichert diesen in die Datenbank
	// gibt die CPU-Zeit zurück
	public Double saveCPU() {
		Double load;
		try {
			// Reflected call on the platform bean. It lands in the catch when sytemCPU is null or
			// the result is not a Double.
			load = (Double) sytemCPU.invoke(osBean);
		} catch (Exception e1) {
			return null;
		}
		try {
			cpuTimeCurrent.add(load);
			while (cpuTimeCurrent.size()>60) cpuTimeCurrent.remove(0);
			if (++count < 60) return load;
			count = 0;
			double mean = 0;
			for (Double x:cpuTimeCurrent)
				mean += x;
			Cpu cpu = new Cpu(new Date(), mean/cpuTimeCurrent.size(), applicationName);
			try {
				utx.begin();
				em.persist(cpu);
				utx.commit();
				watchDog();
				return load;
			} catch (Exception e) {
				// The watchdog file is deleted only after a successful write, so a failing
				// database leaves it in place.
				try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { System.out.println("CPU kann nicht geschrieben werden!"); }
			}
			return null;
		} catch (Exception e1) {
			return null;
		}
	}

	// Ordnet Dateien über die TestDetail-ID im Dateinamen den TestDetails zu und schreibt diese in die Datenbank
	// Tut folgendes:
	// - rekursiver Aufruf für alle Verzeichnisse
	public void updateFilesToTestDetail(File[] files) {
		if (files == null) return;
		for (File file : files) {
			if (!file.isDirectory()) {
				String filename = file.getName();
				// Each _digits_ group in the name is tried in turn as a TestDetail id. The first
				// one whose attempt's user name appears in the file name wins. Because find
				// consumes the closing underscore, in a_12_34_b only 12 is tried: the next search
				// starts at 34_, which has no underscore before it. Failed lookups, including
				// numbers too large for int, are skipped silently.
				Pattern r = Pattern.compile("\\_(\\d+)\\_");
				Matcher m = r.matcher(filename);
				boolean found = false;
				while (m.find()) {
					try {
						int idTestDetail = Integer.parseInt(m.group(1));
						TestDetail td = em.createNamedQuery("TestDetail.find", TestDetail.class).setParameter("id", idTestDetail).getSingleResult();
						String user = td.getTestVersuch().getUser().getName();
						if (filename.contains(user)) {
							System.out.println(idTestDetail + " - " + filename);
							found = true;
							try {
								// The path is added before the transaction and written by the
								// merge. Each file commits on its own, so one failure does not
								// affect the others.
								td.getFiles().add(file.getAbsolutePath());
								utx.begin();
								td = em.merge(td);
								utx.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					} catch (Exception e1) {
					}
				}
				if (!found) System.out.println("NOT FOUND: "+file.getAbsolutePath());
			} else {
				// Subfolders are walked recursively. listFiles may return null for them, which the
				// null check at the top handles.
				updateFilesToTestDetail(file.listFiles());
			}
		}
	}

	// Liest den Beurteilungsart mit NonTest aus dem Cache
	public BeurteilungsartGlobal getNonTest() {
		// Needs both zero attempts and the online flag. Unlike getUebungsMode there is no
		// fallback, so it returns null when no mode matches.
		for (BeurteilungsartGlobal bew:onlineTests)
			if (bew.getErlaubteVersuche()==0 && bew.isOnline()) return bew;
		return null;
	}

	// init der Schultypen
	public void initSchulTypen() {
		// Replaces the cached list unconditionally, unlike the lazy getSchultypen.
		setSchultypen(em.createNamedQuery("SchulTyp.findAll", SchulTyp.class).getResultList());
	}

	// init der Schulen
	public void initSchulen() {
		// Keeps the selection by position: the old index of selSchule is found before reloading,
		// and the school at that index in the new list is selected. If the list order changes,
		// another school is selected. With no previous selection the first school is chosen, and
		// with no schools a new unsaved one.
		int pos = -1;
		try { pos = schulen.indexOf(selSchule); } catch (Exception e) {}
		schulen = em.createNamedQuery("Schule.findAll", Schule.class).getResultList();
		selSchule = schulen.size()>0? schulen.get(0) : new Schule();
		if (pos >= 0 && schulen.size()>pos) selSchule = schulen.get(pos);
	}

	public void changeSchule() {
		// Picks the first admin of the selected school, or a new User when there is none, and
		// resets tempPasswort. The school image is the text of the school's own image entry, read
		// straight from the database, or the empty string.
		List<User> admins = em.createQuery("select u from User u where u.isAdmin = true and u.schule =:schule", User.class)
				.setParameter("schule",selSchule).getResultList();
		if (admins.size()==0) {
			adminSelSchule = new User();
		} else {
			adminSelSchule = admins.get(0);
		}
		tempPasswort = false;
		schulImage = em.createQuery("SELECT c.text FROM GlobalConfig c where c.schule = :schule and c.name = :name", String.class)
				.setParameter("name","image").setParameter("schule", selSchule)
				.getResultList()
				.stream().findFirst().orElse("");
	}

	public void saveAdmin() {
		try {
			utx.begin();
			// A new admin (id 0), or a password that differs from the stored one, is hashed with
			// md5 and set as both password and temporary password. The admin is then bound to
			// selSchule as admin and merged; on failure the transaction rolls back and the error
			// is shown.
			String pwd = adminSelSchule.getPasswort();
			// ein aus der Datenbank geladenes, schon verschlüsseltes Passwort bleibt, wie es ist
			if (adminSelSchule.getId()==0 || !pwd.equals(em.find(User.class, adminSelSchule.getId()).getPasswort())) {
				adminSelSchule.setPasswort(ENCRYPT.md5(pwd));
				adminSelSchule.setTempPasswort(ENCRYPT.md5(pwd));
			}
			adminSelSchule.setSchule(selSchule);
			adminSelSchule.setIsAdmin(true);
			adminSelSchule = em.merge(adminSelSchule);
			utx.commit();
			Msg.info("Administratordaten wurden gespeichert","");
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void newSchule() {
		// Starts a blank school and admin for the edit dialog. Nothing is saved until saveSchule.
		selSchule = new Schule();
		adminSelSchule = new User();
		schulImage = "";
		tempPasswort = false;
	}

	public void deleteSchule(Schule s) {
		// Reloads the school by id, removes it in one transaction, and then reruns the whole init
		// to rebuild lists, cache and timer.
		s = Schule.find(s.getId(), em);
		try {
			utx.begin();
			s = em.merge(s);
			em.remove(s);
			utx.commit();
			init();
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}


	public static boolean isEmpty(String txt) {
		// True for null or the empty string; a string of spaces counts as not empty.
		if (txt==null || txt.isEmpty()) return true;
		return false;
	}

	// Speichert ein Objekt in die Datenbank Tabelle GlobalConfig
	public void setParam(String key, String val, Schule schule) {
		// Looks for the school's own entry. Without one, the global entry of that name is cloned
		// with id 0 and bound to the school, so the merge inserts a new row; if neither exists,
		// nothing is saved. Only the database changes here, and the conf cache keeps its old
		// entries until it is reloaded.
		GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule = :schule and c.name = :name",GlobalConfig.class)
				.setParameter("name",key)
				.setParameter("schule", schule)
				.getResultList()
				.stream().findFirst().orElse(null);
		if (glob == null) {
			// globalen Eintrag als Vorlage für die Schule kopieren
			glob = em.createQuery("SELECT c FROM GlobalConfig c where c.schule is null and c.name = :name",GlobalConfig.class)
					.setParameter("name",key)
					.getResultList()
					.stream().findFirst().orElse(null);
			if (glob==null) return;
			glob = glob.clone();
			glob.setId(0);
			glob.setSchule(schule);
		}
		try {
			glob.setText(val);
			utx.begin();
			glob = em.merge(glob);
			utx.commit();
        } catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
            e.printStackTrace();
        }
	}

	/**
	 * Saves the edited school in this order: fetch its record from the license admin service; on
	 * OK or CREATED merge school and admin in one transaction; store image and name as school
	 * parameters; complete the staff list; send the record back; store the license code; name a
	 * new school; rerun init. Any other status only shows status and message. An exception rolls
	 * back what is still open, and steps already committed stay.
	 */
	public void saveSchule() {
		PrimeFaces.current().executeScript("PF('schulDialog').hide(); ");
		if (selSchule==null) return;
		try {
			BaseAdminService adminService = new BaseAdminService();
			SchuleDTOL ret = adminService.getSchule(selSchule, true);
			String e = "";
			switch (ret.getReststatus().getReststatus()) {
				case OK:
				case CREATED:
					// Taken before the merge, since the merge gives a new school its id.
					boolean newSchool = selSchule.getId()==0;
					String lizenz = ret.getCurrentLicense();
					utx.begin();
					selSchule = em.merge(selSchule);
					String pwd = adminSelSchule.getTempPasswort();
					// das Feld zeigt ein gespeichertes (schon verschlüsseltes) temporäres Passwort an; unverändert bleibt es
					if (!isEmpty(pwd) && (adminSelSchule.getId()==0 || !pwd.equals(em.find(User.class, adminSelSchule.getId()).getTempPasswort()))) {
						// A new or changed temporary password is hashed once and used as the login
						// password. With tempPasswort set it is also kept as temporary password,
						// otherwise that field is emptied. An empty field leaves both unchanged.
						pwd = ENCRYPT.md5(pwd);
						adminSelSchule.setPasswort(pwd);
						adminSelSchule.setTempPasswort(tempPasswort ? pwd : "");
					}
					adminSelSchule.setSchule(selSchule);
					adminSelSchule.setIsAdmin(true);
					adminSelSchule = em.merge(adminSelSchule);
					utx.commit();
					// Each parameter is written in its own transaction after the commit above.
					setParam("image", schulImage,selSchule);
					setParam("schulname",selSchule.getName(),selSchule);

					// Mitarbeiterliste überarbeiten
					boolean ap = false;
					boolean dir = false;
					// Entries whose position starts with letto, ignoring case, get email and last
					// name from the school's contact fields. Entries starting with direktor get
					// the director's name. Blank school fields keep the entry's existing values,
					// and a missing person object is created first.
					for (MitarbeiterDTOL ma : ret.getMitarbeiterList()) {
						if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("letto")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getEmail().trim().length()>0) person.setEmail(selSchule.getEmail());
							if (selSchule.getAnsprechpartner().trim().length()>0) person.setNachname(selSchule.getAnsprechpartner());
							ap=true;
						} else if (ma.getMitarbeiterDTO().getPosition().toLowerCase().startsWith("direktor")) {
							if (ma.getPersonDTO()==null) ma.setPersonDTO(new PersonDTO());
							PersonDTO person = ma.getPersonDTO();
							if (selSchule.getDirektor().trim().length()>0) person.setNachname(selSchule.getDirektor());
							dir=true;
						}
					}
					// When no matching entry existed and the field is filled, the array grows by
					// one and the new entry takes the last slot. A list of 2 without either entry
					// becomes 4 long when both names are filled.
					if (!ap&&selSchule.getAnsprechpartner().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(),new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Letto Verantwortlicher");
						ma.getPersonDTO().setNachname(selSchule.getAnsprechpartner());
						ma.getPersonDTO().setEmail(selSchule.getEmail());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}
					if (!dir&&selSchule.getDirektor().trim().length()>0) {
						ret.setMitarbeiterList(Arrays.copyOf(ret.getMitarbeiterList(), ret.getMitarbeiterList().length+1));
						MitarbeiterDTOL ma = new MitarbeiterDTOL(new MitarbeiterDTO(),new PersonDTO(), null);
						ma.getMitarbeiterDTO().setPosition("Direktor");
						ma.getPersonDTO().setNachname(selSchule.getDirektor());
						ret.getMitarbeiterList()[ret.getMitarbeiterList().length-1] = ma;
					}

					// Daten schreiben
					ret.getSchuleDTO().setIdschuleletto(selSchule.getId());
					ret.getSchuleDTO().setInfo(selSchule.getInfo());
					adminService.updateSchule(ret);
					Conf.setGlobal("lizenz",lizenz,selSchule,"Lizenz-Code");
					// Only a new school gets its own schulname entry here. For an existing school,
					// setParam above already wrote the name.
					if (newSchool) set("schulname", selSchule.getName(), false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true, selSchule, false);
					init();
					PrimeFaces.current().executeScript("PF('schulDialog').hide();");
					break;
				// Every status listed here, UPDATED included, is shown as an error with the
				// service's message, and nothing is saved.
				case NOTFOUND:
				case DELETED:
				case FORBIDDEN:
				case INKONSISTENT:
				case NOCONNECTION:
				case RESTKEYFAIL:
				case UNDEFINED:
				case UNIQUEFAIL:
				case UPDATED:
					e = ret.getReststatus().getReststatus()+": "+ret.getReststatus().getMessage();
					Msg.err(e,"");
					break;
			}
		} catch (Exception e) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e1) { }
			Msg.err(e.getMessage(),e.getStackTrace().toString());
			e.printStackTrace();
		}
	}


	/**
	 * Shorthand with init false, no school and not global-only.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help) {
		set(key,obj,edit,visible,help, false);
	}
	/**
	 * Shorthand with no school and not global-only.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible,String help, boolean init) {
		set(key,obj,edit,visible,help, init, null, false);
	}
	/**
	 * Creates or updates an entry. Double, Integer, String and Boolean become DOUBLE, INT, TEXT
	 * and BOOLEAN, booleans as 1 or 0; other types and null give no text. An existing entry gets
	 * new help, and unless init is true also new text, flags and type. With init true its value
	 * stays, so initSetup can reapply defaults without undoing edits: an existing startSchulstufe
	 * of 5 stays 5 when set to 9. A missing entry is always created, disableSchoolEdit always
	 * follows onlyGlobal, and save updates database and cache.
	 */
	public void set(String key, Object obj, boolean edit, boolean visible, String help, boolean init, Schule schule, boolean onlyGlobal) {
		// A school entry cannot also be global-only. This is rejected with a message and nothing
		// is saved.
		if (schule!=null && onlyGlobal) {
			Msg.err("Globale Parameter dürfen keiner Schule zugeordnet sein!","");
			return;
		}
		ConfigTyp typ = null;
		String data = null;
		if (obj != null) {
			switch (obj.getClass().getSimpleName()) {
				case "Double":
					typ = ConfigTyp.DOUBLE;
					data = Double.toString((Double)obj);
					break;
				case "Integer":
					typ = ConfigTyp.INT;
					data = Integer.toString((Integer)obj);
					break;
				case "String":
					typ = ConfigTyp.TEXT;
					data = (String)obj;
					break;
				case "Boolean":
					typ = ConfigTyp.BOOLEAN;
					data = ((Boolean)obj ? "1":"0");
					break;
			}
		}
		GlobalConfig toSave = get(key, schule);
		// get falls back to the global entry. When a school was given, that fallback is dropped,
		// so a school copy is created instead of changing the global entry.
		if (schule!=null && toSave!=null && toSave.getSchule()==null) toSave=null;
		if (toSave != null) {
			if (help != null) toSave.setHelp(help);
			if (data!=null && !init && toSave!=null) {
				toSave.setText(data);
				toSave.setEditable(edit);
				toSave.setVisible(visible);
				toSave.setTyp(typ);
			}
		} else {
			toSave = new GlobalConfig();
			toSave.setText(data);
			toSave.setName(key);
			toSave.setTyp(typ);
			toSave.setEditable(edit);
			toSave.setVisible(visible);
			toSave.setSchule(schule);
			if (help != null) toSave.setHelp(help);
		}
		toSave.setDisableSchoolEdit(onlyGlobal);
		save(toSave);
	}

	public void remove(String key) {
	}

	/**
	 * Compares with a fixed absolute tolerance: eq(1.0, 1.000009) is true and eq(1.0, 1.00002)
	 * false, whatever the size of the numbers.
	 */
	public static boolean eq(double z1, double z2) { return Math.abs(z1 - z2) < 1e-5; }


	// kopiert die im Konfigurationseintrag "moodle.mac" befindliche MAXIMA-Konfiguration in die Datei /resources/moodle.mac der Webanwendung
	public void initMaxima() {
		// Writes the text of the moodle.mac entry into the web application's resources folder on
		// disk. getRealPath maps the web path to a disk file; the container returns null when it
		// cannot, and new File then throws before anything is written.
		String relativeWebPath = "/resources/moodle.mac";
		FacesContext fc = FacesContext.getCurrentInstance();
		ServletContext servletContext = (ServletContext) fc.getExternalContext().getContext();
		String absoluteDiskPath = servletContext.getRealPath(relativeWebPath);
		File file = new File(absoluteDiskPath);
		// newBufferedWriter creates or truncates the file and writes UTF-8. The entry's text is
		// written as stored, including the quote doubling done in initSetup.
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()))) {
			writer.write(get("moodle.mac",null).getText());
		} catch (IOException e) {
			Msg.err("Fehler bem Erstellen der Datei moodle.mac\n"+e.getStackTrace(),"");
		}
	}

	// Konfiguration speichern
	public void save(GlobalConfig c) {
		if (c == null) {
			Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden","");
			return;
		}
		// The merged, managed copy goes into the cache, so the cached entry carries the id the
		// database gave a new row. On failure the cache keeps its old state.
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	// Konfiguration löschen
	public void delete (GlobalConfig c) {
		// The row is removed in the database first, and the cache entry is dropped only after the
		// commit, so on failure the cache stays unchanged.
		try {
			utx.begin();
			c = em.merge(c);
			em.remove(c);
            utx.commit();
            remove(c);
        } catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void changeHelp(Schule schule) {
		// Edits the entry named by key, not insKey; insKey supplies the new help text. get falls
		// back to the global entry, so for a school without its own entry the global entry's help
		// changes.
		GlobalConfig c = get(key,schule);
		if (c==null) {
			Msg.warn("Fehler beim Aktualisieren, Key konnte nicht gefunden werden","");
			return;
		}
		c.setHelp(insKey);
		try {
			utx.begin();
			c = em.merge(c);
			utx.commit();
			put(c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank","");
			ex.printStackTrace();
		}
	}


	public void insert(Schule schule) {
		String key = insKey;
		// A null school maps to -1. computeIfAbsent creates the school's map, so the put after the
		// commit always finds it. Duplicates are checked only against the cache, not the database,
		// and the new entry starts with empty text.
		Integer schuleId = schule==null? -1 : schule.getId();
		GlobalConfig c = conf.computeIfAbsent(schuleId, id -> new ConcurrentHashMap<>()).get(key);
		if (c != null) {
			Msg.err("Dieser Eintrag existiert schon!", "Bitte wählen Sie einen anderen Eintrag aus.");
			return;
		}
		c = new GlobalConfig(key, "");
		c.setSchule(schule);
		try {
			utx.begin();
			em.persist(c);
			utx.commit();
			conf.get(schuleId).put(key, c);
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) { e.printStackTrace(); }
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void addSchultyp(SchulTyp typ) {
		// Changes only the in-memory list; the type is stored when the school is merged later, for
		// example by saveSelSchule. contains uses equals, so a type already in the list is not
		// added twice.
		if (!selSchule.getSchulTypen().contains(typ)) selSchule.getSchulTypen().add(typ);
	}

	public void delSchultyp(SchulTyp typ) {
		// Removes the type from the school in one transaction, then drops the school from the
		// type's own list in memory and reloads the school list so pages show the change.
		try {
			utx.begin();
			selSchule = em.merge(selSchule);
			selSchule.getSchulTypen().remove(typ);
			selSchule = em.merge(selSchule);
			utx.commit();
			typ.getSchulen().remove(selSchule);
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void saveSelSchule() {
		try {
			utx.begin();
			// Merges the selected school, keeps the managed copy and reloads the list of schools.
			selSchule = em.merge(selSchule);
			utx.commit();
			schulen = em.createNamedQuery("Schule.findAll",Schule.class).getResultList();
		} catch (Exception ex) {
			try { utx.rollback(); } catch (IllegalStateException | SecurityException | SystemException e) {}
			Msg.err("Fehler beim Speichern in der Datenbank",ex.getMessage());
			ex.printStackTrace();
		}
	}

	public String getImage(String img) {
		// The Base64 text is placed into a data URI as given and shown at half width.
		return "<img alt='Embedded Image' width='50%' src='data:image/jpg+xml;charset=utf-8;base64,"+img+"'>";
	}

	// Eintrag der Schule, sonst der globale Eintrag
	public GlobalConfig get(String key, Schule schule) {
		// Never throws. For a school without its own map conf.get returns null; the inner catch
		// swallows the resulting exception and the global entry is used. Null comes back when
		// neither entry exists or the global map is missing.
		try {
			GlobalConfig ret = null;
			try {
				if (schule!=null) ret = conf.get(schule.getId()).get(key);
			} catch (Exception e) {}
			if (ret!=null) return ret;
			return conf.get(-1).get(key);
		} catch (Exception e) {
			return null;
		}
	}


	public void put(GlobalConfig c) {
		// Files the entry under its school id, or -1, replacing any entry of the same name there.
		// A missing school map is created first.
		Integer schulId = c.getSchule()==null? -1 : c.getSchule().getId();
		if (!conf.containsKey(schulId)) {
			conf.put(schulId, new ConcurrentHashMap<>());
		}
		conf.get(schulId).put(c.getName(), c);
	}


    
    public void remove(GlobalConfig c) {
    	// initSetup deletes entries before conf is loaded; there is then no map to remove them from.
    	Integer schulId = c.getSchule()==null ? -1 : c.getSchule().getId();
    	if (conf.containsKey(schulId)) conf.get(schulId).remove(c.getName());
    }
    
    	
	public String uploadTempImage(FileUploadEvent event) {
		  try {
		      // The array is sized from the reported upload size, and readNBytes fills it. The
		      // Base64 result replaces schulImage in memory only, and saveSchule stores it. Errors
		      // are printed and leave the previous image.
		      try (InputStream input = event.getFile().getInputStream()) {
		    	  byte[] fileContent = new byte[(int) event.getFile().getSize()];
		    	   input.readNBytes(fileContent, 0, fileContent.length);
		    	  schulImage = Base64.getEncoder().encodeToString(fileContent);
		    	  }
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		    }
		  	return "";
		}
	
	// alle bekannten Config-Config-Keys als sortierte Liste
	public List<String> getKeys() {
		// Names of global entries in natural String order, so upper-case names come first:
		// TempPath sorts before image.
		List<String> l= new ArrayList<String>(conf.get(-1).keySet());
		Collections.sort(l);
		return l;
	}

    public List<GlobalConfig> loadSchulConfig(int idSchule) {
		// Global entries sorted by name, the comparator answering -1 when a name is null. For -1
		// this list is returned as it is.
		List<GlobalConfig> cx = conf.get(-1).values().stream().sorted(new Comparator<GlobalConfig>() {
			@Override
			public int compare(GlobalConfig o1, GlobalConfig o2) {
				try {
					return o1.getName().compareTo(o2.getName());
					}
				catch (Exception e) { return -1;}
			}}).collect( Collectors.toList() );
		if (idSchule==-1) return cx;
		
		List<GlobalConfig> c = new ArrayList<GlobalConfig>();
		
		// For a school, each global name is looked up in the school's map, falling back to the
		// global entry when the school has no map or no entry of that name. Entries marked
		// disableSchoolEdit are left out. Entries that exist only for the school and not globally
		// do not appear.
		cx.stream().map(ca -> ca.getName()).collect(Collectors.toList()).forEach(k -> {
			GlobalConfig x = conf.getOrDefault(idSchule, conf.get(-1)).get(k);
			if (x==null) x=conf.get(-1).get(k);
			if (x!=null && !x.isDisableSchoolEdit()) c.add(x);
		});
		return  c;
    }
    
	// Löscht Cpu- und Log-Einträge sowie verwaiste Images, TestDetails und TestVersuche
	public void DatenbankBereinigen() {
		// Four independent cleanups, each in its own transaction so a failure in one does not undo
		// the others. First all Cpu and LogMsg rows go by bulk delete. Then come Image rows no
		// moodleFiles entry refers to, TestDetails without a TestVersuch, and TestVersuche lacking
		// user or test. Those last three are queried outside a transaction, and each entity is
		// merged before removal.
		try {
	        utx.begin();
			Query q1 = em.createQuery("DELETE FROM Cpu");
			Query q2 = em.createQuery("DELETE FROM LogMsg");
			q1.executeUpdate();
			q2.executeUpdate();
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		// The left join with the null check keeps only images that no moodleFiles row refers to.
		List<Image> img = em.createQuery("select i from Image i left join i.moodleFiles mf where mf.id is null",Image.class).getResultList();
		Iterator <Image> iterImg =  img.iterator();
		Image v;
		try {
	        utx.begin();
			while (iterImg.hasNext()) {
				v = em.merge(iterImg.next());
				em.remove(v);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		List<TestDetail> tds = em.createQuery("select td from TestDetail td where td.testVersuch is null",TestDetail.class).getResultList();
		Iterator <TestDetail> iterDetail =  tds.iterator();
		TestDetail v2;
		try {
	        utx.begin();
			while (iterDetail.hasNext()) {
				v2 = em.merge(iterDetail.next());
				em.remove(v2);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}

		
		List<TestVersuch> vl = em.createQuery("select v from TestVersuch v  where v.user = null or v.test = null",TestVersuch.class).getResultList();
		Iterator <TestVersuch> iter1 =  vl.iterator();
		TestVersuch v1;
		try {
	        utx.begin();
			while (iter1.hasNext()) {
				v1 = em.merge(iter1.next());
				em.remove(v1);
			}	
	        utx.commit();
		} catch ( Exception e ) {
			try {
				utx.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {}
			Msg.err(e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
		}
	}

	public void defineLtiKeys() {
		// Creates new LTI credentials: an RSA pair stored as Base64 public and private keys, and a
		// 40-character rest key only when none exists. The port is set to 9090, and the redirect,
		// tool and login-initiation URLs are built from the request's server name. The service is
		// started before setLtiLoginUrl, which writes into the service and does nothing without
		// one.
		KeyPair keys=null;
		try {
			keys = ENCRYPT.generateRSAkeypair();
			String publicKey = ENCRYPT.publicKeyBase64FromRSAkeypair(keys);
			String privateKey = ENCRYPT.privateKeyBase64FromRSAkeypair(keys);
			setLtiPublicKey(publicKey);
			setLtiPrivateKey(privateKey);
			String restKey = getLtiRestKey();
			if (restKey==null || restKey.isEmpty()) {
				restKey = ENCRYPT.generateKey(40);
				setLtiRestKey(restKey);
			}
			setLtiPort(9090);
			ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
			String umleitung = "https://"+context.getRequestServerName()+"/lti3";
			setLtiUmleitungsUrl(umleitung);
			setLtiToolUrl(umleitung);
			String anmeldung = "https://"+context.getRequestServerName()+"/oidc/login_initiations";
			setLtiAnmeldeUrl(anmeldung);
			startLtiService();
			setLtiLoginUrl("https://"+context.getRequestServerName() + context.getRequestContextPath() +"/loginLti.jsf");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	// Start des LTIServices
	public void startLtiService() {
		// Quietly does nothing without a rest key or with port 0. Otherwise a new service object
		// replaces the old one and is pinged, with the result only noted in msg. It then receives
		// public key, rest key and login URL, and it is kept even when the ping fails.
		if (getLtiRestKey()==null || getLtiRestKey().isEmpty()) {
			return;
		}
		if (getLtiPort()==0) {
			return;
		}
		
		String restKey = getLtiRestKey();
		if (restKey==null || restKey.isEmpty()) {
			Msg.err("LTI-Service konnte nicht korrekt gestartet werden.", "Die notwendigen Schlüssel wurden nicht korrekt erzeugt!");
			ltiService =null;
			return;

		}
		ltiService = new LTIservice(getLtiRestKey(),getLtiPort());
		if (!ltiService.ping()) {
			msg += err("Ping war nicht erfolgreich!");
		}
		else {
			msg += ok("Ping war erfolgreich!");
		}
		ltiService.setLettoPublicKey(getLtiPublicKey());
		ltiService.setRestKey(getLtiRestKey());
		ltiService.setLettoServerLTIurl(getLtiLoginUrl());
	}

	public void pingLtiService() {
		if (ltiService==null) {
			Msg.err("LTI-Service ist nicht gestartet!","Ping konnte nicht ausgeführt werden");
			return;
		}
		if (!ltiService.ping()) {
			Msg.err("Ping war nicht erfolgreich!","");
		}
		else {
			Msg.info("Ping war erfolgreich!", "");
		}
	}
	
	// Anlegen einer neuen Platform zum Bearbeiten
	public void createNewPlatform() {
		// Sets a blank platform as the selection being edited. Without a service nothing happens.
		if (ltiService==null) return;
		ltiService.setSelectedPlattform(new LTIplatformDTO());
	}

	// Die Config-Daten an das LTI-Service übergeben
	public void saveLtiBasisConfig() {
		// Requires a started service, since ltiService is used without a null check.
		ltiService.setRestKey(getLtiRestKey());
		ltiService.setLettoPublicKey(getLtiPublicKey());
	}
	
	// Speichert die Platform, die im Moment parametriert wird
	public void savePlatform(LTIplatformDTO ltIplatformDTO) {
		// Stores the edited platform in the service and clears the selection. Requires a started
		// service.
		ltiService.setPlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null, true);
	}

	// Speichert einen Key, der im Moment editiert wird
	public void saveRSA(String kid, boolean tool, String privKey, String publKey) {
		// Stores the key with its kid and tool flag, then clears the selected key. Requires a
		// started service.
		ltiService.setRSAkey(kid, tool, privKey, publKey);
		ltiService.setSelectedRSA(null,  true);
	}

	// Löscht eine Plattform aus der Liste
	public void deletePlatform(LTIplatformDTO ltIplatformDTO) {
		// Removes the platform in the service and clears the selection. Requires a started
		// service.
		ltiService.removePlatform(ltIplatformDTO);
		ltiService.setSelectedPlattform(null,true);
	}

	// Löscht einen RSA-Key aus der Liste
	public void deleteRSA(LtiRsaKeyDTO dto) {
		// Removes the key in the service and clears the selected key. Requires a started service.
		ltiService.removeRSAkey(dto);
		ltiService.setSelectedRSA(null,true);
	}
	
	// anlegen eines neuen RSA-Keys
	public void createNewRSA() {
		// Sets a blank key as the selection being edited. Without a service nothing happens.
		if (ltiService==null) return;
		ltiService.setSelectedRSA(new LtiRsaKeyDTO());
	}
	
	// setzt die Moodle-Endpunkte der gewählten Plattform anhand der ISS
	public void onChangeURL() {
		// Derives three endpoints from the selected platform's issuer by appending fixed paths: an
		// issuer X gives X/mod/lti/auth.php, X/mod/lti/certs.php and X/mod/lti/token.php. Needs a
		// service with a selected platform.
		LTIplatformDTO pf = ltiService.getSelectedPlattform();
		pf.setOidcEndpoint(pf.getIss()+"/mod/lti/auth.php");
		pf.setJwksEndpoint(pf.getIss()+"/mod/lti/certs.php");
		pf.setOauth2TokenUrl(pf.getIss()+ "/mod/lti/token.php");
	}
	    
	public void stopLtiService() {
		// Only drops the reference; the watchdog flag and the stored LTI settings stay as they
		// are.
		ltiService = null;
	}

	public String updateLetto() {
		// Updates only when a service exists and answers the ping. The revision from configService
		// is passed along, and the service's answer becomes the ok text in msg and in
		// configService.
		if (ltiService!=null && ltiService.ping()) {
			msg = ok(ltiService.updateLetto(configService.getRevNr()));
		} else {
			msg=err("Update kann nur über das TI-Service durchgeführt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	public String updateStable() {
		// Same call as updateLetto, but its answer is not kept. On success, msg and configService
		// keep their previous text.
		if (ltiService!=null && ltiService.ping()) {
			ltiService.updateLetto(configService.getRevNr());
		} else {
			msg=err("Update kann nur über das TI-Service durchgeführt werden!<br/>Installieren Sie bitte das LTI-Service!");
		}
		getConfigService().setMsg(msg);
		return msg;
	}

	public String getWatchdogInfo() {
		// Empty string when the entry is missing.
		String key="";
		try {
			key = conf.get(-1).get("lti_watchdog_info").getText();
		} catch (Exception e) { }
		return key;
	}

	/**
	 * Stored as a global-only, hidden, non-editable entry. init is false, so the text is
	 * overwritten each time.
	 */
	public void setWatchdogInfo(String ltiWatchdogInfo) {
		set("lti_watchdog_info", ltiWatchdogInfo,false,false,"Watchdog-Informationen für die Überwachung aus dem LTI-Service heraus", false, null, true);
	}


	public String executeLti() {
		// Needs a non-empty command. It passes through HTMLtool.XMLToString before the service
		// runs it, and the answer is stored as ok text in configService and returned as plain
		// text.
		String msg="";
		if (getConfigService().getCmd().isEmpty()) {
			msg = "Das Eingabefeld für den auszuführenden Befehl darf nicht leer sein!";
			err(msg);
			return msg;
		}
		if (ltiService==null) {
			msg = "LTI-Service ist nicht gestartet!";
			Msg.err(msg,"Befehl konnte nicht ausgeführt werden");
			return msg;
		}
		
		msg = ltiService.callCommand(HTMLtool.XMLToString(getConfigService().getCmd()));
		ok(msg);
		getConfigService().setMsg(ok(msg));
		return msg;
	}

	/**
	 * Like the other LTI getters here, reads the global entry straight from the cache and returns
	 * the empty string when the entry or the cache map is missing.
	 */
	public String getLtiPublicKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_public_key").getText();
		} catch (Exception e) { }
		return key;
	}

	/**
	 * The LTI setters below all store global-only, hidden, non-editable entries and overwrite
	 * existing text.
	 */
	public void setLtiPublicKey(String ltiPublicKey) {
		set("lti_public_key", ltiPublicKey,false,false,"Public-Key für Kommunikation mit LTI/Moodle", false, null, true);
	}

	public String getLtiPrivateKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_private_key").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiPrivateKey(String ltiPrivateKey) {
		set("lti_private_key", ltiPrivateKey,false,false,"Private-Key für Kommunikation mit LTI/Moodle", false, null, true);
	}

	/**
	 * 0 when the entry is missing or not a number. startLtiService treats 0 as not configured.
	 */
	public int getLtiPort() {
		int port=0;
		try {
			port = Integer.parseInt(conf.get(-1).get("lti_port").getText());
		} catch (Exception e) { }
		return port;
	}

	/**
	 * The int is stored as an INT entry, so 9090 becomes the text 9090.
	 */
	public void setLtiPort(int lti_port) {
		set("lti_port", lti_port,false,false,"Port des LTI-Services", false, null, true);
	}

	/**
	 * Read from the service, not from configuration, so it is empty when no service exists.
	 */
	public String getLtiLoginUrl() {
		if (ltiService==null) return "";
		return ltiService.getLettoServerLTIurl();
	}

	/**
	 * Public key of the service's RSA entry with kid OWNKEY, or empty when there is no service or
	 * no such key.
	 */
	public String getRsaPublicKey() {
		if (ltiService==null) return "";
		LtiRsaKeyDTO rsa = ltiService.getRSAkeys().stream().filter(r->r.getKid().equals("OWNKEY")).findFirst().orElse(null);
		return rsa==null ? "" : rsa.getPublicKey();
	}
	
	/**
	 * Without a service the value is dropped.
	 */
	public void setLtiLoginUrl(String ltiLoginUrl) {
		if (ltiService!=null)
			ltiService.setLettoServerLTIurl(ltiLoginUrl);
	}

	
	public String getLtiAnmeldeUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_anmelde_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiAnmeldeUrl(String ltiLoginUrl) {
		set("lti_anmelde_url", ltiLoginUrl,false,false,"Anmelde-URL für LTI", false, null, true);
	}

	public String getLtiToolUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_tool_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiToolUrl(String ltiToolUrl) {
		set("lti_tool_url", ltiToolUrl,false,false,"Tool-URL für LTI", false, null, true);
	}

	public String getLtiUmleitungsUrl() {
		String key="";
		try {
			key = conf.get(-1).get("lti_umleitungs_url").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiUmleitungsUrl(String ltiUmleitungsUrl) {
		set("lti_umleitungs_url", ltiUmleitungsUrl,false,false,"LTI-Umleitungs-URL", false, null, true);
	}

	/**
	 * startLtiService and defineLtiKeys both depend on this being non-empty.
	 */
	public String getLtiRestKey() {
		String key="";
		try {
			key = conf.get(-1).get("lti_rest_key").getText();
		} catch (Exception e) { }
		return key;
	}

	public void setLtiRestKey(String ltiRestKey) {
		set("lti_rest_key", ltiRestKey,false,false,"REST-Key für Kommunkation mit LTI-Service", false, null, true);
	}



    // ============================================================================================================================================
    //
    // setup
    //
    // ============================================================================================================================================

    /** Setup nach dem loslaufen */
    public void initSetup() {
        // Alte Einträge mit leerem Inhalt / leeren Schulen und auch doppelte Einteliungen korrigieren
        Map<String, List<GlobalConfig>> groups = em.createQuery("select c from GlobalConfig c where c.schule is null", GlobalConfig.class).getResultStream().collect(Collectors.groupingBy(GlobalConfig::getName));
        // Cleans the global entries before the cache is loaded. For each name, entries with null
        // or empty text are deleted; if several remain, the first from the query is kept and the
        // others deleted. For boolean duplicates, any text other than 0 sets the kept entry's text
        // to 1, so rows 0, 1, 0 leave a kept entry of 1. delete also touches the cache, which the
        // reload right after replaces.
        for (String name: groups.keySet()) {
            Iterator<GlobalConfig> iterator = groups.get(name).iterator();
            while (iterator.hasNext()) {
                GlobalConfig config = iterator.next();
                if (config.getText() == null || config.getText().isEmpty()) {
                    delete(config);
                    iterator.remove();
                }
            }
            List<GlobalConfig> list = groups.get(name);
            if (list.size()>1) {
                iterator = list.iterator();
                GlobalConfig main = iterator.next();
                while (iterator.hasNext()) {
                    GlobalConfig config = iterator.next();
                    if (config.getTyp().equals(ConfigTyp.BOOLEAN)) {
                        if (!config.getText().equals("0")) main.setText("1");
                    }
                    delete(config);
                    iterator.remove();
                }
            }

        }

        // alles neu laden
        conf = GlobalConfig.load(em);

        // Konstantenkonfiguration
        String moodleMac = new BufferedReader(new InputStreamReader(Conf.getResourceAsStream("moodle.mac"))).lines().collect(Collectors.joining("\n"));
        // Reads the moodle.mac resource and doubles each single quote before storing it as the
        // default text. With init true this applies only when the entry does not exist yet. The
        // defaults below follow the same rule, so edited values survive restarts while help texts
        // are refreshed.
        moodleMac = moodleMac.replaceAll("'", "''");

        set("moodle.mac", moodleMac, false, false, "Package-Daten, die für Maxima geladen werden sollen", true);
        set("pathProjektAbgaben", "/opt/letto/projekt/", false, false,"Pfad, unter dem Projekt-Abgaben von Schülern gespeichert werden", true);
        set("pathUserPhotos", "/opt/letto/images/photos/", false, false, "Pfad, unter dem Fotos von Schülern unter ihrer Sokrates-ID gespeichert sind",true);
        set("pathImages", "/opt/letto/images/", false, false, "Pfad, unter dem die Dateien der Testfragen gespeichert sind",true);
        set("webPathImages", "/images/", false, false, "Webpfad, unter dem die Dateien aufrufbr sind",true);
        set("pathDatabaseBackup", "/opt/letto/backup/", false, false, "Pfad, unter dem Datenbank-Backups gespeichert werden", true);
        set("schuelerPhoto", "SokratesID", false, false,"Import von Schüler-Bildern nach Sokrates-ID oder Voname.Nachname",true);
        set("configFile", "/opt/letto/config.json", false, false, "Konfigurationsdatei für globale Einstellungen", true, null, true);
        set("maximaPath", "maxima", false, false, "Anwendungspfad von Maxima", true, null, true);
        set("javascriptWebPath", "/js/", false, false, "Web-Pfad, unter dem die lokale Javascript-Library verfügbar ist", true, null, true);
        set("javascriptFilesystemPath", "/opt/letto/js/", false, false, "Pfad zu lokalem Javascript-Verzeichnis", true, null, true);
        set("BewertungsGruppen", "Prüfung;Hausübung;Mitarbeit;Referat", false, false, "Mögliche Gruppierungen von Beurteilungen", true);
        set("pluginpath", "/opt/letto/plugins", false, false,  "Pfad für Plugins am Server", true, null, true);

        set("userBewertungen", "", true, false,  "Beurteilungen für User, wird für jeden User überschrieben", true);

        set("addLehrerKuerzel", false, false, false,  "Lehrer beim Import mit l- am Beginn ergänzen", true);

        // Testverwaltung

        set("testBereiche", "*Reading-30-0, Listening-30-0, Writing-40-0*Typ1 Aufgaben-60-0, Typ2 Aufgaben-40-0", false, false, "Definition der möglichen Testbereiche wie Reading, Listening, ...", true);

        // Bild am Hauptschirm aus der Ressource letto.gif als Base64
        String lettoImg = "";
        // On a read error the default image stays the empty string.
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // The resource is read as a stream, so it is found in a packaged archive or under a
            // path with spaces as well.
            InputStream finput = classLoader.getResourceAsStream("letto.gif");
            // The whole resource is read into one array.
            byte[] imageBytes = finput.readAllBytes();
            finput.close();
            lettoImg =  Base64.getEncoder().encodeToString(imageBytes);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        set("image", lettoImg,  false, false, "Angezeigtes Bild am Hauptschirm, Typ muss auf Image gesetzt werden", true);
        set("schulname", "LeTTo", false, false, "Schulbezeichnung, die links oben im Hauptfenster angezeigt wird", true);
        set("startSchulstufe", 9, false, false, "Schulstufe, die in der ersten Klasse vorliegt. (HTL: 9, AHS, NMS: 5, Volksschule: 1)", true);

        set("EH_Fehler", 0.1, true, true, "Abzüge bei Einheitenfehler ", true);

        set("Toleranz", "1%", true, true, "Default-Wert für Toleranz", true);
        set("SQ_Prozent", "50%", true, true, "Prozentwert bei hinzugefügter Teilantwort ", true);

        set("AllowEmptyQuest", 1, true, true, "Definiert, ob Fragen unvollständig gespeichert werden dürfen (0:nein/1:ja) ", true);
        set("ShowWarningEmptyQuest", 0, true, true, "Definiert, ob bei unvollständigen Fragen eine Warnung angezeigt wird (0:nein/1:ja) ", true);

        // TEX-Anwendungsdokument
        set("DocEnd", "\n\\end{document}\n", true, true, "Definiert das Ende eines Tex-Documents", true);
        set("DocInit", "\\documentclass[11pt,german,a4paper]{report}\n\\def\\name{Prof. Max Mustermann\n}", true, true, "Definiert die Startseite eines TEX-Dokuments", true);
        set("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n\\def\\name{Prof. Max Mustermann}\n", true, true, "Beginn des Dokuments mit Definition der Dokumentklasse", true);
        set("DocInitTest", "\\documentclass[11pt,german,a4paper]{article}", true, true, "Testdefinition mit Definition der Dokumentklasse", true);
        set("DocStart", "\\PageNormal\n\\begin{document}", true, true, "TEX-Definitonen bis incl. \\begindocument", true);
        set("DocStartQuestion", "\\PageQuestion\n\\begin{document}", true, true, "TEX-Definitonen für eine Question bis inkl. \\begindocument", true);
        set("DocStartTest", "\\PageTest\n\\begin{document}", true, true, "TEX-Definitonen für einen Test bis inkl. \\begindocument", true);

        set("TEX_Parameter", "-interaction=nonstopmode -max-print-line=120 -output-directory=%d %f", false, false, "TEX-Paramter für LATEX", true);
        set("TEX_Compiler", "pdflatex", false, false, "Commandline-Aufruf der TEX-Compilers", true, null, true);
        set("TexDocs", "/opt/letto/tex", false, false, "Pfad für die Tex Dateien", true, null, true);
        set("PDFPfad", "/opt/letto/pdf", false, false, "Pfad für die PDF-Dateien", true, null, true);
        set("DefaultPfad", "/opt/letto/xml", false, false, "Pfad für die XML-Export-Dateien", true, null, true);
        set("ExportPfad", "/opt/letto/export", false, false, "Pfad für die Export-Dateien", true, null, true);
        set("ImagePfad", "/opt/letto/img", false, false, "Pfad für die Bild-Dateien beim Erzeugen von Tex-Dokumenten", true, null, true);
        set("TempPath", "/opt/letto/tmp", false, false, "Pfad für temporäre Dateien", true, null, true);

        set("script_path", "/opt/letto", false, false, "Pfad für alle Scripts zum Update/Starten/Stoppen/... des Servers", false, null, true);
        remove("restartServer");
        remove("updateServer");

     set("WatchdogFile", "/opt/letto/lettowatchdog", false, false, "Datei für den Watchdog vom Betriebssystem", true, null, true);

        // Active Directory
     set("LDAPServer", "", false, false, "Bezeichnung des LDAP-Servers", true, null, true);
     set("LDAPparams", "", false, false, "Parameter der LDAP Verbindung (Strichpunkt-getrennt: par1=wert1;par2=wert2", true, null, true);

     set("restKey", "", false, false, "Identification für Lizenz-Server", true, null, true);

     // Mail-System
     String mailParams = "";
     // gmail
     mailParams += "mail.smtp.host=smtp.gmail.com;" +  // SMTP Host
                   "mail.smtp.socketFactory.port=465;" + // SSL Port
                   "mail.smtp.socketFactory.class=javax.net.ssl.SSLSocketFactory;" +
                   "mail.smtp.auth=true;" + // smtp Authentication
                   "mail.smtp.port=465";
     set("mailParams", mailParams, false, false, "Parameter zur Konfiguration des Mail-Servers, Konfiguration bitte über Globale Mail-Einstellungen", true, null, true);

     set("exchange", false, false, false, "Daten-Austausch-Server", true, null, false);

     set("ADServer", "", false, false, "Name des Active-Directory-Servers", true, null, true);
     set("domain", "meineDomain.local", false, false, "Domain-Bezeichnung (zB.: schule-beispiel.example", true, null, true);

        set("maximaForSave", true, true, true, "1: Maxima wird vor dem Speichern der Frage aufgerufen; 0: Kein Maxima-Aufruf", true);

        set("questChangeTestSolved", 0, true, false, "Angabe, ob Fragen auch in bereits gespeicherten Tests verändert werden dürfen: 0:Ja, 1:Rückfrage, 2:Nein", true);

        // Default list of assessment types shown in the catalogue, in bracketed, comma-separated
        // form.
        String angezB = "[Hausuebung, Test, Rechenuebung, Stundenwiederholung, Schularbeit, Mahnung, Noten]";
        set("angezeigteBeurteilungen", angezB, true, false, "Angabe, welche Beurteilungsarten im Katalog angezeigt werden sollen. Einstellbar über den Katalog und den Setup-Button", true);
        set("lastSelectedCategory", "", true, false, "Zuletzt vom Benutzer ausgewählte Kategorie", true);
        set("defaultTestConfig", "", true, false,"Benutzerdefinierte Testeinstellungen", true);
        set("datasetDefault", "default;;0;I1-10\nR;Ohm;0;E12:1k-100k\nL;H;0;1m-100m\nC;F;0;E12:1n-100n\n", true, false,"Angaben, welche Werte und Einheiten Datensätze zugewiesen bekommen", true);
        set("dialogSize", "1000;600", true, true, "Größe des Fragen-Vorschau-Dialoges im Format Breite;Höhe", true);
        set("focusLostBySizeChange", false, false, false,"Fokus-Lost-Event bei Tests auch durch Größenänderung", true);
        set("showQuestionCount", false, true, true,"Anzeige der Anzahl an Fragen bei jeder Kategorie ", true);
        set("alleGegenstaende", false, false, false,"Anzeige aller Gegenstände bei Lehrer-Klassenzuteilung ", true);
        set("privateKategorien", false, false, false,"Benutzer können Kategorien für andere Benutzer unsichtbar machen (private Kategorien) ", true);

        set("exportFormat", "ISO", true, true, "Codierung von exportierten Dateien: UTF8 oder ISO", true);

        // Fehlermeldungen
        set("errTimerCalcErg", "Fehler beim Berechnen der Lösung für die Frage", false, false, "Fehlermeldung bei Lösungsberechnung", true, null, true);
        set("errTimerAngabe", "Fehler beim Rendern des Angabetextes", false, false, "Fehlermeldung bei AngabeMitZahlen", true, null, true);
        set("errTimerAntwort", "Fehler beim Rendern von Antworten", false, false, "Fehlermeldung beim Rendern von Antworten", true, null, true);

        // Style-Dateien
        final String moodleSty = "moodle.sty";
        // The two style entries below are long TeX texts stored as TEXT defaults with init true,
        // so an edited version in the database is kept on restart.
        final String optionSty = "rdpfragen.sty";
        set(optionSty,
                "% =============================================================================\n" +
                "% Maturafragen                                      DI Max Beispiel, 7.6.2016\n" +
                "% =============================================================================\n" +
                "%\\documentclass[11pt]{article}\n" +
                "\n" +
                "\\usepackage{amssymb}\n" +
                "\\usepackage[T1]{fontenc}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage[a4paper,width=186mm,height=276mm,hmargin=6.5mm,vmargin=10mm]{geometry}\n" +
                "\\usepackage{tikz}\n" +
                "\\usetikzlibrary{calc}\n" +
                "\\usepackage{amsmath}\n" +
                "\n" +
                "% Variable Textbausteine:\n" +
                "% -----------------------\n" +
                "\\def\\schule{~}\n" +
                "\\def\\Schule#1{\\def\\schule{#1}}\n" +
                "\\def\\pruefungsgebiet{~}\n" +
                "\\def\\Pruefungsgebiet#1{\\def\\pruefungsgebiet{#1}}\n" +
                "\\def\\pruefer{~}\n" +
                "\\def\\Pruefer#1{\\def\\pruefer{#1}}\n" +
                "\\def\\beisitzer{~}\n" +
                "\\def\\Beisitzer#1{\\def\\beisitzer{#1}}\n" +
                "\\def\\jahrgang{~}\n" +
                "\\def\\Jahrgang#1{\\def\\jahrgang{#1}}\n" +
                "\\def\\datum{~}\n" +
                "\\def\\Datum#1{\\def\\datum{#1}}\n" +
                "\\def\\themenbereich{~}\n" +
                "\\def\\Themenbereich#1{\\def\\themenbereich{#1}}\n" +
                "\\def\\kandidat{~}\n" +
                "\\def\\Kandidat#1{\\def\\kandidat{#1}}\n" +
                "\\def\\kategorie{~}\n" +
                "\\def\\Kategorie#1{\\def\\kategorie{#1}}\n" +
                "\\def\\katD{D}\n" +
                "\\def\\katE{E}\n" +
                "\\def\\katSF{SF}\n" +
                "\\def\\katWF{WF}\n" +
                "\\def\\katKP{KP}\n" +
                "\\def\\katLFS{LFS}\n" +
                "\\def\\termin{~}\n" +
                "\\def\\Termin#1{\\def\\termin{#1}}\n" +
                "\n" +
                "% Farben:\n" +
                "% -------\n" +
                "\\definecolor{colx}{RGB}{38,80,164}\n" +
                "\\definecolor{grau}{rgb}{0.8,0.8,0.8}\n" +
                "\n" +
                "% Schriftarten:\n" +
                "% -------------\n" +
                "\\newfont{\\fontbigbold}{phvb8t scaled 1200}\n" +
                "\\newfont{\\fontbold}{phvb8t scaled 1000}\n" +
                "\\newfont{\\fontnormal}{phvr8t scaled 1000}\n" +
                "\\newfont{\\fontsmall}{phvr8t scaled 900}\n" +
                "\\newfont{\\fontverysmall}{phvr8t scaled 750}\n" +
                "\\newfont{\\fonttiny}{phvr8t scaled 600}\n" +
                "\n" +
                "% Linienbreiten:\n" +
                "% --------------\n" +
                "\\tikzset{w1/.style={line width=0.2mm}}\n" +
                "\\tikzset{w2/.style={line width=0.45mm}}\n" +
                "\\tikzset{w3/.style={line width=0.9mm}}\n" +
                "\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\long\\def\\Aufgabenstellung#1{\\newpage\n" +
                "% ------------------------------------------------------------------------\n" +
                "\\begin{tikzpicture}[x=1mm,y=1mm]\n" +
                "\\def\\breite{185}\n" +
                "\\def\\hoehe{275}\n" +
                "\n" +
                "% Koordinaten:\n" +
                "% ------------\n" +
                "\\coordinate (lu) at (0,0);\n" +
                "\\coordinate (ru) at (\\breite,0);\n" +
                "\\coordinate (lo) at (0,\\hoehe);\n" +
                "\\coordinate (ro) at (\\breite,\\hoehe);\n" +
                "\\coordinate (l1) at (0,6);\n" +
                "\\coordinate (l2) at (0,18);\n" +
                "\\coordinate (l3) at (0,57);\n" +
                "\\coordinate (l4) at ($(l3)+(0,12.5)$);\n" +
                "\\coordinate (l5) at ($(l3)+(0,20)$);\n" +
                "\\coordinate (l6) at ($(l5)+(0,12.5)$);\n" +
                "\\coordinate (l7) at ($(l5)+(0,20)$);\n" +
                "\\coordinate (l8) at ($(l7)+(0,7.5)$);\n" +
                "\\coordinate (l9) at ($(l8)+(0,7.5)$);\n" +
                "\\coordinate (a7) at ($(l7)+0.167*(\\breite,0)$);\n" +
                "\\coordinate (b7) at ($(l7)+0.333*(\\breite,0)$);\n" +
                "\\coordinate (c7) at ($(l7)+0.5*(\\breite,0)$);\n" +
                "\\coordinate (d7) at ($(l7)+0.667*(\\breite,0)$);\n" +
                "\\coordinate (e7) at ($(l7)+0.833*(\\breite,0)$);\n" +
                "\\coordinate (a3) at ($(l3)+(54,0)$);\n" +
                "\\coordinate (l15) at ($(lo)-(0,15)$);\n" +
                "\\coordinate (l14) at ($(l15)-(0,6)$);\n" +
                "\\coordinate (l13) at ($(l14)-(0,7.5)$);\n" +
                "\\coordinate (l12) at ($(l13)-(0,7.5)$);\n" +
                "\\coordinate (l11) at ($(l12)-(0,7.5)$);\n" +
                "\\coordinate (l10) at ($(l11)-(0,12)$);\n" +
                "\\coordinate (a15) at ($(l15)+(36,0)$);\n" +
                "\\coordinate (d15) at ($(l15)+(\\breite,0)-(30,0)$);\n" +
                "\\coordinate (e15) at ($(l15)+(\\breite,0)-(15,0)$);\n" +
                "\\coordinate (b15) at ($(l15)!0.333!(e15)$);\n" +
                "\\coordinate (c15) at ($(l15)!0.667!(e15)$);\n" +
                "\\coordinate (b11) at (l11-|b15);\n" +
                "\\coordinate (c11) at (l11-|c15);\n" +
                "\\coordinate (e11) at (l11-|e15);\n" +
                "\\coordinate (l111) at ($(l11)!0.167!(b11)$);\n" +
                "\\coordinate (l112) at ($(l11)!0.333!(b11)$);\n" +
                "\\coordinate (l113) at ($(l11)!0.5!(b11)$);\n" +
                "\\coordinate (l114) at ($(l11)!0.667!(b11)$);\n" +
                "\\coordinate (l115) at ($(l11)!0.833!(b11)$);\n" +
                "\n" +
                "% Linien:\n" +
                "% -------\n" +
                "\\fill [grau] (l14) rectangle (e15) (l12-|b11) rectangle (l13-|c11)\n" +
                "             (l8) rectangle (ru|-l9) (l6) rectangle (ru|-l7);\n" +
                "\\draw [w3] (lu) rectangle (ro);\n" +
                "\\draw [w2] (l15)--+(\\breite,0) (l11)--+(\\breite,0) (a15)--(a15|-lo)\n" +
                "           (d15)--(d15|-lo) (b11)--(b15) (c11)--(c15);\n" +
                "\\draw [w1] (e11)--(e15) (l14)--(l14-|e15) (l13-|b15)--(l13-|e15)\n" +
                "           (l12)--(l12-|e15) (l10)--+(\\breite,0) (l111)--(l111|-l12)\n" +
                "           (l112)--(l112|-l12) (l113)--(l113|-l12) (l114)--(l114|-l12)\n" +
                "           (l115)--(l115|-l12);\n" +
                "\\draw [w2] (l2)--+(\\breite,0) (l7)--+(\\breite,0) (l9)--+(\\breite,0)\n" +
                "           (e7)--(e7|-l2) (l3)--(l3-|e7) (l5)--(l5-|e7);\n" +
                "\\draw [w1] (l8)--+(\\breite,0) (l6)--+(\\breite,0) (l4)--+(\\breite,0)\n" +
                "           (l3-|e7)--(l3-|ru) (a3)--(a3|-l4) (a7)--(a7|-l8) (b7)--(b7|-l8)\n" +
                "           (c7)--(c7|-l8) (d7)--(d7|-l8) (e7)--(e7|-l8) (l1)--+(\\breite,0);\n" +
                "\n" +
                "% HTL-Logo:\n" +
                "% ---------\n" +
                "\\begin{scope}[yshift=-10.5mm,xshift=-13mm,y=0.12pt,x=0.12pt]\n" +
                "\\path[fill=black,nonzero rule] (430.6450,6465.1800) -- (430.6450,6465.1800) -- (429.8400,6461.1600) -- (429.0310,6457.1400)\n" +
                "-- (428.2270,6453.9300) -- (425.8090,6451.5200) -- (424.1990,6449.1000) -- (420.9770,6447.5000) -- (418.5630,6446.6900)\n" +
                "-- (411.3130,6446.6900) -- (406.4800,6449.1000) -- (406.4800,6446.6900) -- (396.0080,6446.6900) -- (396.0080,6495.7200)\n" +
                "-- (406.4800,6495.7200) -- (406.4800,6478.8400) -- (412.1170,6482.0500) -- (414.5350,6482.8600) -- (417.7580,6483.6600)\n" +
                "-- (420.1720,6482.8600) -- (423.3950,6482.0500) -- (425.0080,6480.4500) -- (427.4220,6478.8400) -- (428.2270,6475.6300)\n" +
                "-- (429.8400,6472.4100) -- (430.6450,6465.1800) -- cycle(419.3670,6465.1800) -- (419.3670,6465.1800) -- (418.5630,6469.2000)\n" +
                "-- (417.7580,6472.4100) -- (415.3400,6474.0200) -- (412.9260,6474.8200) -- (409.7030,6474.0200) -- (406.4800,6473.2100)\n" +
                "-- (406.4800,6454.7300) -- (414.5350,6454.7300) -- (416.9490,6457.1400) -- (418.5630,6460.3600) -- (419.3670,6465.1800);\n" +
                "\\path[fill=black,nonzero rule] (450.7810,6487.6800) -- (439.5040,6487.6800) -- (439.5040,6495.7200) -- (450.7810,6495.7200)\n" +
                "-- (450.7810,6487.6800) -- cycle(450.7810,6446.6900) -- (439.5040,6446.6900) -- (439.5040,6482.0500) -- (450.7810,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (462.0550,6446.6900) -- (473.3323,6446.6900) -- (473.3323,6495.7173) -- (462.0550,6495.7173)\n" +
                "-- (462.0550,6446.6900) -- cycle;\n" +
                "\\path[fill=black,nonzero rule] (516.8280,6446.6900) -- (505.5510,6446.6900) -- (505.5510,6450.7100) -- (503.1330,6449.1000)\n" +
                "-- (500.7190,6447.5000) -- (498.3050,6445.8900) -- (492.6640,6445.8900) -- (489.4450,6447.5000) -- (487.8320,6449.1000)\n" +
                "-- (485.4140,6450.7100) -- (483.8050,6453.9300) -- (483.0000,6457.1400) -- (482.1950,6460.3600) -- (482.1950,6468.3900)\n" +
                "-- (483.0000,6472.4100) -- (484.6090,6475.6300) -- (486.2190,6478.0400) -- (488.6370,6480.4500) -- (491.0550,6482.0500)\n" +
                "-- (494.2730,6482.8600) -- (496.6910,6483.6600) -- (501.5230,6482.8600) -- (505.5510,6481.2500) -- (505.5510,6495.7200)\n" +
                "-- (516.8280,6495.7200) -- (516.8280,6446.6900) -- cycle(505.5510,6456.3400) -- (505.5510,6474.0200) -- (503.9410,6474.8200)\n" +
                "-- (497.4960,6474.8200) -- (495.0820,6472.4100) -- (493.4690,6469.2000) -- (493.4690,6459.5500) -- (495.0820,6457.1400)\n" +
                "-- (496.6910,6454.7300) -- (503.1330,6454.7300) -- (505.5510,6456.3400);\n" +
                "\\path[fill=black,nonzero rule] (561.1290,6446.6900) -- (549.8520,6446.6900) -- (549.8520,6450.7100) -- (545.0200,6447.5000)\n" +
                "-- (542.6020,6445.8900) -- (539.3790,6445.8900) -- (534.5470,6446.6900) -- (532.9380,6447.5000) -- (531.3280,6449.1000)\n" +
                "-- (529.7150,6450.7100) -- (528.9100,6453.1200) -- (528.1050,6459.5500) -- (528.1050,6482.0500) -- (539.3790,6482.0500)\n" +
                "-- (539.3790,6460.3600) -- (540.1880,6457.1400) -- (541.7970,6455.5300) -- (544.2150,6454.7300) -- (547.4340,6455.5300)\n" +
                "-- (549.8520,6457.1400) -- (549.8520,6482.0500) -- (561.1290,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (606.2340,6446.6900) -- (594.9570,6446.6900) -- (594.9570,6469.2000) -- (594.1520,6471.6100)\n" +
                "-- (592.5430,6474.0200) -- (586.9020,6474.0200) -- (583.6800,6472.4100) -- (583.6800,6446.6900) -- (572.4060,6446.6900)\n" +
                "-- (572.4060,6482.0500) -- (583.6800,6482.0500) -- (583.6800,6478.8400) -- (589.3160,6482.0500) -- (591.7340,6482.8600)\n" +
                "-- (594.9570,6483.6600) -- (599.7890,6482.8600) -- (601.4020,6481.2500) -- (603.0120,6479.6400) -- (604.6210,6478.0400)\n" +
                "-- (605.4300,6475.6300) -- (606.2340,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (648.9220,6450.7100) -- (648.9220,6446.6900) -- (648.1170,6442.6700) -- (646.5040,6439.4600)\n" +
                "-- (644.0900,6437.0500) -- (641.6720,6435.4400) -- (638.4530,6434.6400) -- (630.3980,6433.8300) -- (623.9570,6433.8300)\n" +
                "-- (618.3160,6435.4400) -- (618.3160,6444.2800) -- (619.9260,6444.2800) -- (621.5390,6443.4800) -- (623.9570,6442.6700)\n" +
                "-- (626.3670,6441.8700) -- (628.7850,6441.8700) -- (633.6170,6442.6700) -- (636.8440,6444.2800) -- (637.6450,6446.6900)\n" +
                "-- (638.4530,6450.7100) -- (638.4530,6451.5200) -- (633.6170,6448.3000) -- (631.2030,6447.5000) -- (625.5660,6447.5000)\n" +
                "-- (623.1480,6448.3000) -- (620.7300,6449.9100) -- (618.3160,6452.3200) -- (616.7070,6454.7300) -- (615.8980,6457.9500)\n" +
                "-- (615.0940,6461.1600) -- (614.2890,6465.9800) -- (615.0940,6469.2000) -- (615.8980,6473.2100) -- (616.7070,6476.4300)\n" +
                "-- (619.1210,6478.8400) -- (620.7300,6480.4500) -- (623.9570,6482.0500) -- (626.3670,6482.8600) -- (629.5940,6483.6600)\n" +
                "-- (634.4260,6482.8600) -- (638.4530,6480.4500) -- (638.4530,6482.0500) -- (648.9220,6482.0500) -- (648.9220,6450.7100)\n" +
                "-- cycle(638.4530,6457.9500) -- (638.4530,6474.0200) -- (636.0350,6474.8200) -- (630.3980,6474.8200) -- (627.9800,6472.4100)\n" +
                "-- (626.3670,6469.2000) -- (625.5660,6465.1800) -- (626.3670,6461.1600) -- (627.1760,6458.7500) -- (629.5940,6456.3400)\n" +
                "-- (635.2300,6456.3400) -- (638.4530,6457.9500);\n" +
                "\\path[fill=black,nonzero rule] (725.4450,6446.6900) -- (725.4450,6469.2000) -- (724.6450,6472.4100) -- (723.0350,6474.0200)\n" +
                "-- (718.1840,6474.0200) -- (714.9690,6472.4100) -- (714.9690,6446.6900) -- (703.6910,6446.6900) -- (703.6910,6472.4100)\n" +
                "-- (702.0820,6474.0200) -- (698.8630,6474.0200) -- (696.4450,6473.2100) -- (694.0310,6472.4100) -- (694.0310,6446.6900)\n" +
                "-- (682.7540,6446.6900) -- (682.7540,6482.0500) -- (694.0310,6482.0500) -- (694.0310,6478.8400) -- (698.8630,6482.0500)\n" +
                "-- (701.2770,6482.8600) -- (704.5000,6483.6600) -- (707.7190,6482.8600) -- (710.1370,6482.0500) -- (712.5550,6479.6400)\n" +
                "-- (714.1680,6477.2300) -- (719.7890,6482.0500) -- (723.0350,6482.8600) -- (725.4450,6483.6600) -- (730.2660,6482.8600)\n" +
                "-- (731.8750,6481.2500) -- (733.4800,6480.4500) -- (735.9220,6476.4300) -- (735.9220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (759.2850,6487.6800) -- (747.2030,6487.6800) -- (747.2030,6495.7200) -- (759.2850,6495.7200)\n" +
                "-- (759.2850,6487.6800) -- cycle(758.4490,6446.6900) -- (747.2030,6446.6900) -- (747.2030,6482.0500) -- (758.4490,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (783.4220,6446.6900) -- (777.7970,6446.6900) -- (775.3870,6447.5000) -- (773.7810,6449.1000)\n" +
                "-- (772.1720,6450.7100) -- (771.3400,6452.3200) -- (770.5350,6457.9500) -- (770.5350,6474.8200) -- (766.5160,6474.8200)\n" +
                "-- (766.5160,6482.0500) -- (770.5350,6482.0500) -- (770.5350,6492.5000) -- (781.8160,6492.5000) -- (781.8160,6482.0500)\n" +
                "-- (792.2930,6482.0500) -- (792.2930,6474.8200) -- (781.8160,6474.8200) -- (781.8160,6458.7500) -- (782.6170,6456.3400)\n" +
                "-- (784.2270,6454.7300) -- (787.4690,6453.9300) -- (789.0780,6453.9300) -- (791.4880,6454.7300) -- (792.2930,6454.7300)\n" +
                "-- (792.2930,6447.5000) -- (788.2730,6446.6900) -- (783.4220,6446.6900);\n" +
                "\\path[fill=black,nonzero rule] (850.3010,6446.6900) -- (819.6720,6446.6900) -- (819.6720,6453.9300) -- (836.6090,6474.0200)\n" +
                "-- (820.4770,6474.0200) -- (820.4770,6482.0500) -- (850.3010,6482.0500) -- (850.3010,6474.8200) -- (832.5590,6455.5300)\n" +
                "-- (850.3010,6455.5300);\n" +
                "\\path[fill=black,nonzero rule] (892.1760,6446.6900) -- (880.8910,6446.6900) -- (880.8910,6450.7100) -- (875.2660,6447.5000)\n" +
                "-- (872.8240,6445.8900) -- (869.6090,6445.8900) -- (864.7930,6446.6900) -- (863.1840,6447.5000) -- (861.5740,6449.1000)\n" +
                "-- (860.7420,6450.7100) -- (859.1330,6453.1200) -- (858.3320,6459.5500) -- (858.3320,6482.0500) -- (869.6090,6482.0500)\n" +
                "-- (869.6090,6460.3600) -- (870.4180,6457.1400) -- (872.0230,6455.5300) -- (875.2660,6454.7300) -- (877.6760,6455.5300)\n" +
                "-- (880.8910,6457.1400) -- (880.8910,6482.0500) -- (892.1760,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (938.8980,6446.6900) -- (925.2070,6446.6900) -- (916.3400,6461.9600) -- (914.7340,6460.3600)\n" +
                "-- (914.7340,6446.6900) -- (903.4490,6446.6900) -- (903.4490,6495.7200) -- (914.7340,6495.7200) -- (914.7340,6468.3900)\n" +
                "-- (925.2070,6482.0500) -- (938.0980,6482.0500) -- (925.2070,6466.7900);\n" +
                "\\path[fill=black,nonzero rule] (978.3670,6446.6900) -- (967.0820,6446.6900) -- (967.0820,6450.7100) -- (962.2340,6447.5000)\n" +
                "-- (959.0160,6445.8900) -- (956.6090,6445.8900) -- (951.7810,6446.6900) -- (949.3400,6447.5000) -- (947.7340,6449.1000)\n" +
                "-- (946.9340,6450.7100) -- (946.1330,6453.1200) -- (945.3240,6459.5500) -- (945.3240,6482.0500) -- (955.8010,6482.0500)\n" +
                "-- (955.8010,6464.3800) -- (956.6090,6460.3600) -- (956.6090,6457.1400) -- (958.2150,6455.5300) -- (961.4260,6454.7300)\n" +
                "-- (963.8670,6455.5300) -- (967.0820,6457.1400) -- (967.0820,6482.0500) -- (978.3670,6482.0500);\n" +
                "\\path[fill=black,nonzero rule] (1022.6500,6446.6900) -- (1012.1800,6446.6900) -- (1012.1800,6464.3800) -- (1011.3700,6469.2000)\n" +
                "-- (1011.3700,6471.6100) -- (1009.7600,6474.0200) -- (1004.1300,6474.0200) -- (1000.9300,6472.4100) -- (1000.9300,6446.6900)\n" +
                "-- (989.6410,6446.6900) -- (989.6410,6482.0500) -- (1000.9300,6482.0500) -- (1000.9300,6478.8400) -- (1005.7400,6482.0500)\n" +
                "-- (1008.9600,6482.8600) -- (1012.1800,6483.6600) -- (1016.2100,6482.8600) -- (1018.6300,6481.2500) -- (1020.2400,6479.6400)\n" +
                "-- (1021.0400,6478.0400) -- (1021.8400,6475.6300) -- (1022.6500,6470.0000);\n" +
                "\\path[fill=black,nonzero rule] (1056.4900,6487.6800) -- (1054.0700,6487.6800) -- (1051.6700,6488.4800) -- (1048.4300,6487.6800)\n" +
                "-- (1046.8200,6486.8800) -- (1046.0100,6485.2700) -- (1046.0100,6482.0500) -- (1054.0700,6482.0500) -- (1054.0700,6474.8200)\n" +
                "-- (1046.0100,6474.8200) -- (1046.0100,6446.6900) -- (1034.7300,6446.6900) -- (1034.7300,6474.8200) -- (1030.7100,6474.8200)\n" +
                "-- (1030.7100,6482.0500) -- (1034.7300,6482.0500) -- (1034.7300,6482.8600) -- (1035.5300,6489.2900) -- (1037.1400,6490.8900)\n" +
                "-- (1038.7800,6493.3100) -- (1040.3800,6494.1100) -- (1042.8000,6495.7200) -- (1048.4300,6496.5200) -- (1053.2700,6495.7200)\n" +
                "-- (1056.4900,6495.7200);\n" +
                "\\path[fill=black,nonzero rule] (1075.8000,6446.6900) -- (1069.3800,6446.6900) -- (1067.7700,6447.5000) -- (1065.3600,6449.1000)\n" +
                "-- (1064.5500,6450.7100) -- (1063.7100,6452.3200) -- (1062.9200,6457.9500) -- (1062.9200,6474.8200) -- (1058.0900,6474.8200)\n" +
                "-- (1058.0900,6482.0500) -- (1062.9200,6482.0500) -- (1062.9200,6492.5000) -- (1073.3900,6492.5000) -- (1073.3900,6482.0500)\n" +
                "-- (1083.8700,6482.0500) -- (1083.8700,6474.8200) -- (1073.3900,6474.8200) -- (1073.3900,6458.7500) -- (1074.1900,6456.3400)\n" +
                "-- (1075.8000,6454.7300) -- (1079.0500,6453.9300) -- (1081.4600,6453.9300) -- (1083.0700,6454.7300) -- (1083.8700,6454.7300)\n" +
                "-- (1083.8700,6447.5000) -- (1080.6600,6446.6900) -- (1075.8000,6446.6900);\n" +
                "\\path[fill=colx,nonzero rule] (781.0120,6562.0200) -- (1073.3900,6562.0200) .. controls (1082.0700,6562.0200) and (1089.1100,6555.0100)\n" +
                ".. (1089.1100,6546.3500) .. controls (1089.1100,6537.7000) and (1082.0700,6530.6800) .. (1073.3900,6530.6800) -- (781.0120,6530.6800)\n" +
                ".. controls (772.3320,6530.6800) and (765.2970,6537.7000) .. (765.2970,6546.3500) .. controls (765.2970,6555.0100) and (772.3320,6562.0200)\n" +
                ".. (781.0120,6562.0200);\n" +
                "\\path[fill=colx,nonzero rule] (816.4570,6603.4100) -- (1065.3600,6603.4100) .. controls (1072.4600,6603.4100) and (1078.2400,6597.6600)\n" +
                ".. (1078.2400,6590.5500) .. controls (1078.2400,6583.4500) and (1072.4600,6577.7000) .. (1065.3600,6577.7000) -- (816.4570,6577.7000)\n" +
                ".. controls (809.3550,6577.7000) and (803.5700,6583.4500) .. (803.5700,6590.5500) .. controls (803.5700,6597.6600) and (809.3550,6603.4100)\n" +
                ".. (816.4570,6603.4100);\n" +
                "\\path[fill=colx,nonzero rule] (853.5080,6639.5800) -- (1067.7700,6639.5800) .. controls (1073.5500,6639.5800) and (1078.2400,6634.9000)\n" +
                ".. (1078.2400,6629.1300) .. controls (1078.2400,6623.3600) and (1073.5500,6618.6800) .. (1067.7700,6618.6800) -- (853.5080,6618.6800)\n" +
                ".. controls (847.7230,6618.6800) and (843.0310,6623.3600) .. (843.0310,6629.1300) .. controls (843.0310,6634.9000) and (847.7230,6639.5800)\n" +
                ".. (853.5080,6639.5800);\n" +
                "\\path[fill=colx,nonzero rule] (896.1910,6668.5200) -- (1079.8500,6668.5200) .. controls (1083.8300,6668.5200) and (1087.0800,6665.2800)\n" +
                ".. (1087.0800,6661.2900) .. controls (1087.0800,6657.2900) and (1083.8300,6654.0500) .. (1079.8500,6654.0500) -- (896.1910,6654.0500)\n" +
                ".. controls (892.2070,6654.0500) and (888.9570,6657.2900) .. (888.9570,6661.2900) .. controls (888.9570,6665.2800) and (892.2070,6668.5200)\n" +
                ".. (896.1910,6668.5200);\n" +
                "\\path[fill=colx,nonzero rule] (934.0510,6693.8300) -- (1093.5400,6693.8300) .. controls (1096.8800,6693.8300) and (1099.5800,6691.1300)\n" +
                ".. (1099.5800,6687.8000) .. controls (1099.5800,6684.4800) and (1096.8800,6681.7800) .. (1093.5400,6681.7800) -- (934.0510,6681.7800)\n" +
                ".. controls (930.7070,6681.7800) and (928.0080,6684.4800) .. (928.0080,6687.8000) .. controls (928.0080,6691.1300) and (930.7070,6693.8300)\n" +
                ".. (934.0510,6693.8300);\n" +
                "\\path[fill=black,nonzero rule] (393.5940,6527.8700) -- (393.5940,6736.8300) -- (452.3910,6736.8300) -- (452.3910,6670.1300)\n" +
                "-- (459.6410,6674.1400) -- (467.6910,6678.1600) -- (474.9410,6679.7700) -- (483.8050,6680.5700) -- (493.4690,6679.7700)\n" +
                "-- (503.1330,6677.3600) -- (507.9690,6675.7500) -- (511.9920,6673.3400) -- (516.8280,6670.1300) -- (520.0510,6666.9100)\n" +
                "-- (524.0780,6662.8900) -- (527.2970,6658.0700) -- (530.5200,6653.2400) -- (532.9380,6647.6200) -- (534.5470,6641.1900)\n" +
                "-- (536.1560,6633.9600) -- (536.9650,6625.9200) -- (536.9650,6527.8700) -- (477.3590,6527.8700) -- (477.3590,6608.2300)\n" +
                "-- (476.5550,6616.2700) -- (475.7500,6619.4900) -- (474.1410,6622.7000) -- (472.5270,6624.3100) -- (470.9180,6625.9200)\n" +
                "-- (467.6910,6626.7200) -- (465.2810,6627.5300) -- (462.0550,6626.7200) -- (459.6410,6625.9200) -- (458.0310,6624.3100)\n" +
                "-- (455.6130,6622.7000) -- (454.8050,6619.4900) -- (454.0040,6616.2700) -- (453.1950,6608.2300) -- (453.1950,6527.8700);\n" +
                "\\path[fill=black,nonzero rule] (641.6720,6625.9200) -- (609.4570,6625.9200) -- (609.4570,6592.9700) -- (610.2620,6588.9500)\n" +
                "-- (611.8710,6584.9300) -- (613.4800,6581.7100) -- (616.7070,6580.1100) -- (619.9260,6578.5000) -- (623.9570,6577.7000)\n" +
                "-- (641.6720,6577.7000) -- (641.6720,6527.8700) -- (605.4300,6527.8700) -- (593.3440,6529.4800) -- (587.7070,6530.2800)\n" +
                "-- (582.8750,6531.8800) -- (578.0430,6533.4900) -- (573.2110,6535.9000) -- (569.1800,6539.1200) -- (565.1560,6542.3300)\n" +
                "-- (561.9340,6546.3500) -- (558.7110,6551.1800) -- (556.2930,6556.0000) -- (553.8790,6561.6300) -- (552.2700,6567.2500)\n" +
                "-- (550.6560,6574.4800) -- (549.8520,6581.7100) -- (549.8520,6736.8300) -- (609.4570,6736.8300) -- (609.4570,6677.3600)\n" +
                "-- (641.6720,6677.3600);\n" +
                "\\path[fill=black,nonzero rule] (661.8090,6527.8700) -- (721.4145,6527.8700) -- (721.4145,6736.8350) -- (661.8090,6736.8350)\n" +
                "-- (661.8090,6527.8700) -- cycle;\n" +
                "\\end{scope}\n" +
                "\n" +
                "% Beschriftung:\n" +
                "% -------------\n" +
                "\\node [yshift=2.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}\\schule};\n" +
                "\\node [yshift=-3.0mm] at ($(a15)!0.5!(d15|-lo)$) {\\fontbigbold\\vphantom{(}Reife- und Diplompr\\\"ufung};\n" +
                "\\node at ($(l14)!0.5!(b15)$) {\\fontsmall\\vphantom{(}Pr\\\"ufungsgebiet};\n" +
                "\\node at ($(b11|-l12)!0.5!(c11|-l13)$) {\\fontsmall\\vphantom{(}Beisitzer/in bzw.~2.~Pr\\\"ufer/in};\n" +
                "\\node at ($(b15)!0.5!(c15|-l14)$) {\\fontsmall\\vphantom{(}Pr\\\"ufer/in};\n" +
                "\\node at ($(c15)!0.5!(e15|-l14)$) {\\fontsmall\\vphantom{(}Kandidat/Kandidatin};\n" +
                "\\node [right] at ($(l13-|c11)!0.5!(l12-|c11)$) {\\fontsmall\\vphantom{(}Jahrgang};\n" +
                "\\node [right] at ($(l12-|c11)!0.5!(l11-|c11)$) {\\fontsmall\\vphantom{(}Datum};\n" +
                "\\node [below right] at (d15|-lo) {\\fontsmall\\vphantom{(}Pr\\\"ufung Nr.};\n" +
                "\\node at ($(l12)!0.5!(l111)$) {\\fontsmall\\vphantom{(}D$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l111)!0.5!(l112|-l12)$) {\\fontsmall\\vphantom{(}E$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l112)!0.5!(l113|-l12)$) {\\fontsmall\\vphantom{(}SF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l113)!0.5!(l114|-l12)$) {\\fontsmall\\vphantom{(}WF$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l114)!0.5!(l115|-l12)$) {\\fontsmall\\vphantom{(}KP$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node at ($(l115)!0.5!(b11|-l12)$) {\\fontsmall\\vphantom{(}LFS$^{\\hbox{\\fonttiny 1)}}$};\n" +
                "\\node [below] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall\\vphantom{(}Termin$^{\\hbox{\\fonttiny 2)}}$};\n" +
                "\\node [below,yshift=-6mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 1~(H)};\n" +
                "\\node [below,yshift=-11mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 2~(W)};\n" +
                "\\node [below,yshift=-16mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 3~(W)};\n" +
                "\\node [below,yshift=-21mm] at ($(e15)!0.5!(e15-|ro)$) {\\fontsmall 4~(W)};\n" +
                "\\node [below right] at (l11) {\\fontnormal Themenbereich};\n" +
                "\\node [below right] at (l10) {\\fontnormal Aufgabenstellung};\n" +
                "\\node at ($(l8)!0.5!(l9-|ru)$) {\\fontnormal\\vphantom{(}Vorbereitungs- und Pr\\\"ufungszeiten};\n" +
                "\\node at ($(l7)!0.5!(l8-|a7)$) {\\fontverysmall\\vphantom{(}Beginn der Vorbereitung};\n" +
                "\\node at ($(l7-|b7)!0.5!(l8-|c7)$) {\\fontverysmall\\vphantom{(}Beginn der Pr\\\"ufung};\n" +
                "\\node at ($(l7-|d7)!0.5!(l8-|e7)$) {\\fontverysmall\\vphantom{(}Ende der Pr\\\"ufung};\n" +
                "\\node at ($(l6-|ru)!0.5!(e7)$) {\\fontsmall\\vphantom{(}Unterschriften};\n" +
                "\\node at ($(l6)!0.5!(e7)$) {\\fontbold\\vphantom{(}Beurteilung};\n" +
                "\\node [right,yshift=3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}1)\n" +
                "      Zutreffendes ankreuzen! D -- Deutsch, E -- Englisch,\n" +
                "      SF -- Schwerpunktfach, WF -- Wahlfach, KP -- Kompensationspr\\\"ufung,\n" +
                "      LFS -- Fachpr\\\"ufung in lebender Fremdsprache abgelegt};\n" +
                "\\node [right] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}2) Angabe des Termins\n" +
                "      bezogen auf die Kandidatin/den Kandidaten: 1~(H)\\dots\\ Haupttermin,\n" +
                "      2~(W), 3~(W), 4~(W) \\dots\\ Wiederholungstermine --- Zutreffendes ankreuzen!};\n" +
                "\\node [right,yshift=-3mm] at ($(l1)!0.5!(l2)$) {\\fonttiny\\vphantom{(}F\\\"ur eine\n" +
                "      Beurteilung mit \\glqq Nicht gen\\\"ugend\\grqq\\ ist die Begr\\\"undung auch\n" +
                "      im Pr\\\"ufungskatalog einzutragen!};\n" +
                "\\node [right] at ($(lu)!0.5!(l1)$) {\\fontsmall\\vphantom{(}Dokumentversion: Letto (\\LaTeX)};\n" +
                "\\node [below right] at (l3) {\\fontsmall Anmerkungen/Begr\\\"undungen};\n" +
                "\\node [below right] at (l6-|e7) {\\fontsmall Pr\\\"ufer/Pr\\\"uferin};\n" +
                "\\node [below right] at (l3-|e7) {\\fontsmall Vorsitzende/r};\n" +
                "\\node [below right] at (l4) {\\fontsmall M\\\"undliche Pr\\\"ufung};\n" +
                "\\node [below right] at (l4-|a3) {\\fontsmall Gesamtbeurteilung der Klausurpr\\\"ufung};\n" +
                "\\node [below right] at (l4-|e7) {\\fontsmall Beisitzende/r};\n" +
                "\\node [below right] at (l6) {\\fontsmall Beurteilungsantrag (in Worten)};\n" +
                "\\node at ($(l4)!0.5!(l5-|e7)$) {\\fontsmall\\vphantom{(} Beurteilungsantrag -- Kompensationspr\\\"ufung};\n" +
                "\n" +
                "% Ausfuellen:\n" +
                "% -----------\n" +
                "\\node at ($(l14)!0.5!(l12-|b15)$) {\\fontbold\\vphantom{(}\\pruefungsgebiet};\n" +
                "\\node at ($(l14-|b15)!0.5!(l13-|c15)$) {\\fontbold\\vphantom{(}\\pruefer};\n" +
                "\\node at ($(l12-|b15)!0.5!(l11-|c15)$) {\\fontbold\\vphantom{(}\\beisitzer};\n" +
                "% \\node at ($(l14-|c15)!0.5!(l13-|e15)$) {\\fontbold\\vphantom{(}\\kandidat};\n" +
                "\\node at ($(l13-|c15)!0.5!(l12-|e15)$) {\\fontbold\\vphantom{(}\\jahrgang};\n" +
                "\\node at ($(l12-|c15)!0.5!(l11-|e15)$) {\\fontbold\\vphantom{(}\\datum};\n" +
                "\\node at ($(l10)!0.5!(l11-|ro)$) {\\fontbold\\vphantom{(}\\themenbereich};\n" +
                "\\ifx\\kategorie\\katD\\draw [w1] ($(l12)!0.5!(l111)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katE\\draw [w1] ($(l111)!0.5!(l112|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katSF\\draw [w1] ($(l112)!0.5!(l113|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katWF\\draw [w1] ($(l113)!0.5!(l114|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katKP\\draw [w1] ($(l114)!0.5!(l115|-l12)$)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifx\\kategorie\\katLFS\\draw [w1] ($(l115)!0.5!(b11|-l12)$) ++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=1\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-8.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=2\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-13.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=3\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-18.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\ifnum\\termin=4\\draw [w1] ($(e15)!0.5!(e15-|ro)$)++(0,-23.5)++(-3,-2)--++(6,4)++(0,-4)--++(-6,4);\\fi\n" +
                "\\node [below right] at ($(l10)+(5mm,-8mm)$) {\\parbox{170mm}{#1}};\n" +
                "\\end{tikzpicture}}\n" +
                "% ------------------------------------------------------------------------\n" +
                "\n" +
                "\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "% ------------------------------- MBE.sty\n" +
                "%--------------------------------------------------------------------------------------------------------------------------------------------------\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Tabulatoraehnliche Umgebung (aus KOMA)                             1.7.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\newenvironment{tabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newenvironment{Zerotabulator}[2][]\n" +
                "               {\\def\\sc@septext{#1}\n" +
                "                \\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\settowidth{\\labelwidth}{#2#1}\n" +
                "                        \\leftmargin\\labelwidth \\advance\\leftmargin by \\labelsep\n" +
                "                        \\let\\makelabel\\tabulatorlabel}}\n" +
                "               {\\endlist}\n" +
                "\\newcommand\\tabulatorlabel[1]{#1\\hfil\\sc@septext}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Zentriert hervorheben                                             30.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\Emph#1{\\par\\medskip\\centerline{\\large\\bfseries#1}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Description Umgebung ohne Leerraum zwischen den Items              3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\topsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\newenvironment{Zerodescription}\n" +
                "   {\\list{}{\\topsep0pt\\itemsep0pt\\parsep0pt\\labelwidth\\z@%\n" +
                "   \\itemindent-\\leftmargin\\let\\makelabel\\descriptionlabel}}{\\endlist}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Enumerate Umgebung ohne Leerraum zwischen den Items                3.3.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroenumerate}\n" +
                "   {\\begin{list}{\\arabic{enumi}.}{\\usecounter{enumi}\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Itemize Umgebung ohne Leerraum zwischen den Items                 27.6.1996\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\makeatletter\n" +
                "\\newenvironment{zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\topsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\newenvironment{Zeroitemize}\n" +
                "   {\\begin{list}{$\\bullet$}{\\parsep0pt\\itemsep0pt}}\n" +
                "   {\\end{list}}\n" +
                "\\makeatother\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Markierung mit kleinen Boxen                                     30.12.1995\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\xbbox{{\\setbox0\\hbox{x}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\Xbbox{{\\setbox0\\hbox{X}\\rule{\\ht0}{\\ht0}}}\n" +
                "\\def\\xwbox{{\\fboxsep0pt\\setbox0\\hbox{x}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom x}}}\n" +
                "\\def\\Xwbox{{\\fboxsep0pt\\setbox0\\hbox{X}\\dimen0\\ht0\\advance\n" +
                "    \\dimen0by2\\fboxrule\\framebox[\\dimen0]{\\phantom X}}}\n" +
                "\\def\\xgbox{{\\fboxsep0pt\\setbox1\\hbox{x}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom x}}}}\n" +
                "\\def\\Xgbox{{\\fboxsep0pt\\setbox1\\hbox{X}\\dimen1\\ht1\\advance\\dimen1by2\\fboxrule\n" +
                "    \\leavevmode\\psboxit{box 0.6 setgray fill}{\\framebox[\\dimen1]{\\phantom X}}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Ueberschrift (dreiteilig: links,Mitte,rechts; mit zwei Querbalken) 7.11.94\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\long\\def\\header#1#2#3{\\par\\hrule\\smallskip{\\large\\bf\n" +
                "         \\hbox to\\textwidth{\\rlap{#1}\\hfill{#2}\\hfill\\llap{#3}}}\n" +
                "         \\smallskip\\hrule\\par\\bigskip}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Einbinden von PCX-Bildern:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\\def\\pcxget#1#2#3#4#5{\\hbox to #2{\\hskip#3%   zum Einbinden von PCX-Files\n" +
                "\\vbox to #4{\\vskip#5\\special{em:graph #1}\\vss}\\hss}}\n" +
                "\\def\\pcx#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxt#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox[t]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\\def\\pcxb#1#2#3#4#5%  Einlesen von PCX-Files, MBE,15.10.1993\n" +
                "{\\parbox[b]{#2}{\\vspace*{#5}\\hskip#3\\special{em:graph #1}%\n" +
                "\\vspace{-#5}\\vspace{#4}}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Positionierung von Texten:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newbox\\insertbox\n" +
                "\\long\\def\\position#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][l]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\long\\def\\positionc#1#2#3{{\\global\\setbox\\insertbox\\hbox{#3}\\unskip%\n" +
                "\\hskip#2\\makebox[0pt][c]{%\n" +
                "\\vtop to0pt{\\vskip#1\\vskip-\\ht\\insertbox\\copy\\insertbox\\vss}}%\n" +
                "\\unskip\\hskip-#2}}%\n" +
                "\\def\\xposition#1#2{\\makebox[0mm][l]{\\hskip#1#2}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Beschriften von 70x73mm Etiketten\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "\\newdimen\\ypos\\newdimen\\xpos\n" +
                "\\long\\def\\Label#1#2#3{%\n" +
                "   \\ypos37.125mm\\multiply\\ypos by#1\\advance\\ypos by -37.125mm\n" +
                "   \\xpos70.000mm\\multiply\\xpos by#2\\advance\\xpos by -70.000mm\n" +
                "   \\advance\\ypos by21.00mm\\advance\\xpos by 5mm\n" +
                "   \\position{\\ypos}{\\xpos}{$\\vcenter{\n" +
                "   \\begin{minipage}{60mm}#3\\end{minipage}}$}}\n" +
                "\n" +
                "% ---------------------------------------------------------------------------\n" +
                "% Diverse Definitionen:\n" +
                "% ---------------------------------------------------------------------------\n" +
                "\n" +
                "% Schleife als \\long\\def:\n" +
                "\\long\\def\\LOOP#1\\repeat{\\long\\def\\iterate{#1\\relax\\expandafter\\iterate\\fi}%\n" +
                "\\iterate\\let\\iterate\\relax}\n" +
                "\n" +
                "\\def\\topfraction{1}\n" +
                "\\def\\bottomfraction{1}\n" +
                "\\def\\textfraction{0}\n" +
                "\n" +
                "\\def\\circled#1{\\bigcirc\\mkern-9mu\\hbox to 0pt{\\footnotesize\\hss#1\\hss}\\mkern9mu}\n" +
                "\\def\\1{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\\def\\2{} % macht gar nichts,dient nur zum Einfuegen vom \\index-Befehl\n" +
                "\n" +
                "\\def\\eq{&\\!\\!\\!\\!=\\!\\!\\!\\!&}\n" +
                "\\def\\nn{\\nonumber}\n" +
                "\\def\\MM{\\mbox{}}\n" +
                "\\def\\LL{{\\cal L}}\n" +
                "\\def\\unit#1{\\>{\\rm #1}}\n" +
                "\\def\\formelbox#1{\\fbox{$\\DD{\\VV\\quad#1\\quad}$}}\n" +
                "\\def\\promille{\\,\\, ^{\\rm o}\\mkern-1\\thinmuskip/_{\\mkern-1\\thinmuskip\\rm oo}}\n" +
                "\\def\\entspricht{=^{\\mkern-4.8\\thinmuskip^\\wedge}}\n" +
                "\\def\\eff{_{\\rm eff}}\n" +
                "\\def\\d{{\\rm d}}\n" +
                "\\def\\dd{\\,{\\rm d}}\n" +
                "\\def\\VERT{\\mathclose{\\,\\V{\\int}\\vrule\\,}}\n" +
                "\n" +
                "\\def\\bmatrix#1{\\left[\\matrix{#1}\\right]}\n" +
                "\\def\\UB#1#2{\\mathinner{\\underbrace{#1}_{#2}}}\n" +
                "\\def\\OB#1#2{\\mathinner{\\overbrace{#1}_{#2}}}\n" +
                "\n" +
                "\\def\\UU#1{\\underline{#1}}\n" +
                "\\def\\UUU#1{\\underline{\\underline{#1}}}\n" +
                "\\def\\TT#1{{\\textstyle{#1}}}\n" +
                "\\def\\DD#1{{\\displaystyle{#1}}}\n" +
                "\\def\\SS#1{{\\scriptstyle{#1}}}\n" +
                "\\def\\SSS#1{{\\scriptscriptstyle{#1}}}\n" +
                "\\def\\VV{\\vphantom{{(\\over(}}}\n" +
                "\\def\\H#1{{\\hphantom{#1}}}\n" +
                "\\def\\V#1{{\\vphantom{#1}}}\n" +
                "\n" +
                "\\def\\N{\\noalign{\\smallskip}}\n" +
                "\\def\\NN{\\noalign{\\medskip}}\n" +
                "\\def\\NNN{\\noalign{\\bigskip}}\n" +
                "\n" +
                "\\def\\Re{\\mathop{\\rm Re}\\nolimits}\n" +
                "\\def\\Im{\\mathop{\\rm Im}\\nolimits}\n" +
                "\\def\\e#1{\\mathinner{\\mathop{\\rm e}^{#1}\\nolimits}}\n" +
                "\\def\\arg{\\mathop{\\rm arg}\\nolimits}\n" +
                "\n" +
                "\\let\\theta=\\vartheta\n" +
                "\\let\\epsilon=\\varepsilon\n" +
                "\\let\\phi=\\varphi\n" +
                "\n" +
                "\\def\\symboltable{%\n" +
                "\\begin{tabular}{|c||c|c|c|c|c|c|c|c|c|c|}\n" +
                "\\hline &$0$&$1$&$2$&$3$&$4$&$5$&$6$&$7$&$8$&$9$ \\\\\\hline\\hline\n" +
                "$000$&\\symbol{000} &\\symbol{001} &\\symbol{002} &\\symbol{003} &\\symbol{004} &\\symbol{005} &\\symbol{006} &\\symbol{007} &\\symbol{008} &\\symbol{009} \\\\ \\hline\n" +
                "$010$&\\symbol{010} &\\symbol{011} &\\symbol{012} &\\symbol{013} &\\symbol{014} &\\symbol{015} &\\symbol{016} &\\symbol{017} &\\symbol{018} &\\symbol{019} \\\\ \\hline\n" +
                "$020$&\\symbol{020} &\\symbol{021} &\\symbol{022} &\\symbol{023} &\\symbol{024} &\\symbol{025} &\\symbol{026} &\\symbol{027} &\\symbol{028} &\\symbol{029} \\\\ \\hline\n" +
                "$030$&\\symbol{030} &\\symbol{031} &\\symbol{032} &\\symbol{033} &\\symbol{034} &\\symbol{035} &\\symbol{036} &\\symbol{037} &\\symbol{038} &\\symbol{039} \\\\ \\hline\n" +
                "$040$&\\symbol{040} &\\symbol{041} &\\symbol{042} &\\symbol{043} &\\symbol{044} &\\symbol{045} &\\symbol{046} &\\symbol{047} &\\symbol{048} &\\symbol{049} \\\\ \\hline\n" +
                "$050$&\\symbol{050} &\\symbol{051} &\\symbol{052} &\\symbol{053} &\\symbol{054} &\\symbol{055} &\\symbol{056} &\\symbol{057} &\\symbol{058} &\\symbol{059} \\\\ \\hline\n" +
                "$060$&\\symbol{060} &\\symbol{061} &\\symbol{062} &\\symbol{063} &\\symbol{064} &\\symbol{065} &\\symbol{066} &\\symbol{067} &\\symbol{068} &\\symbol{069} \\\\ \\hline\n" +
                "$070$&\\symbol{070} &\\symbol{071} &\\symbol{072} &\\symbol{073} &\\symbol{074} &\\symbol{075} &\\symbol{076} &\\symbol{077} &\\symbol{078} &\\symbol{079} \\\\ \\hline\n" +
                "$080$&\\symbol{080} &\\symbol{081} &\\symbol{082} &\\symbol{083} &\\symbol{084} &\\symbol{085} &\\symbol{086} &\\symbol{087} &\\symbol{088} &\\symbol{089} \\\\ \\hline\n" +
                "$090$&\\symbol{090} &\\symbol{091} &\\symbol{092} &\\symbol{093} &\\symbol{094} &\\symbol{095} &\\symbol{096} &\\symbol{097} &\\symbol{098} &\\symbol{099} \\\\ \\hline\n" +
                "$100$&\\symbol{100} &\\symbol{101} &\\symbol{102} &\\symbol{103} &\\symbol{104} &\\symbol{105} &\\symbol{106} &\\symbol{107} &\\symbol{108} &\\symbol{109} \\\\ \\hline\n" +
                "$110$&\\symbol{110} &\\symbol{111} &\\symbol{112} &\\symbol{113} &\\symbol{114} &\\symbol{115} &\\symbol{116} &\\symbol{117} &\\symbol{118} &\\symbol{119} \\\\ \\hline\n" +
                "$120$&\\symbol{120} &\\symbol{121} &\\symbol{122} &\\symbol{123} &\\symbol{124} &\\symbol{125} &\\symbol{126} &\\symbol{127} &\\symbol{128} &\\symbol{129} \\\\ \\hline\n" +
                "$130$&\\symbol{130} &\\symbol{131} &\\symbol{132} &\\symbol{133} &\\symbol{134} &\\symbol{135} &\\symbol{136} &\\symbol{137} &\\symbol{138} &\\symbol{139} \\\\ \\hline\n" +
                "$140$&\\symbol{140} &\\symbol{141} &\\symbol{142} &\\symbol{143} &\\symbol{144} &\\symbol{145} &\\symbol{146} &\\symbol{147} &\\symbol{148} &\\symbol{149} \\\\ \\hline\n" +
                "$150$&\\symbol{150} &\\symbol{151} &\\symbol{152} &\\symbol{153} &\\symbol{154} &\\symbol{155} &\\symbol{156} &\\symbol{157} &\\symbol{158} &\\symbol{159} \\\\ \\hline\n" +
                "$160$&\\symbol{160} &\\symbol{161} &\\symbol{162} &\\symbol{163} &\\symbol{164} &\\symbol{165} &\\symbol{166} &\\symbol{167} &\\symbol{168} &\\symbol{169} \\\\ \\hline\n" +
                "$170$&\\symbol{170} &\\symbol{171} &\\symbol{172} &\\symbol{173} &\\symbol{174} &\\symbol{175} &\\symbol{176} &\\symbol{177} &\\symbol{178} &\\symbol{179} \\\\ \\hline\n" +
                "$180$&\\symbol{180} &\\symbol{181} &\\symbol{182} &\\symbol{183} &\\symbol{184} &\\symbol{185} &\\symbol{186} &\\symbol{187} &\\symbol{188} &\\symbol{189} \\\\ \\hline\n" +
                "$190$&\\symbol{190} &\\symbol{191} &\\symbol{192} &\\symbol{193} &\\symbol{194} &\\symbol{195} &\\symbol{196} &\\symbol{197} &\\symbol{198} &\\symbol{199} \\\\ \\hline\n" +
                "$200$&\\symbol{200} &\\symbol{201} &\\symbol{202} &\\symbol{203} &\\symbol{204} &\\symbol{205} &\\symbol{206} &\\symbol{207} &\\symbol{208} &\\symbol{209} \\\\ \\hline\n" +
                "$210$&\\symbol{210} &\\symbol{211} &\\symbol{212} &\\symbol{213} &\\symbol{214} &\\symbol{215} &\\symbol{216} &\\symbol{217} &\\symbol{218} &\\symbol{219} \\\\ \\hline\n" +
                "$220$&\\symbol{220} &\\symbol{221} &\\symbol{222} &\\symbol{223} &\\symbol{224} &\\symbol{225} &\\symbol{226} &\\symbol{227} &\\symbol{228} &\\symbol{229} \\\\ \\hline\n" +
                "$230$&\\symbol{230} &\\symbol{231} &\\symbol{232} &\\symbol{233} &\\symbol{234} &\\symbol{235} &\\symbol{236} &\\symbol{237} &\\symbol{238} &\\symbol{239} \\\\ \\hline\n" +
                "$240$&\\symbol{240} &\\symbol{241} &\\symbol{242} &\\symbol{243} &\\symbol{244} &\\symbol{245} &\\symbol{246} &\\symbol{247} &\\symbol{248} &\\symbol{249} \\\\ \\hline\n" +
                "$250$&\\symbol{250} &\\symbol{251} &\\symbol{252} &\\symbol{253} &\\symbol{254} &\\symbol{255} &             &             &             &             \\\\ \\hline\n" +
                "\\end{tabular}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\pagestyle{empty}\n" +
                "\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {Ö}{{\\\"O}}1\n" +
                "    {Ä}{{\\\"A}}1\n" +
                "    {Ü}{{\\\"U}}1\n" +
                "    {ß}{{\\ss}}1\n" +
                "    {ü}{{\\\"u}}1\n" +
                "    {ä}{{\\\"a}}1\n" +
                "    {ö}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%größer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einrücken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "\\begin{document}\n",
                false, false, "Style-Information für Reifeprüfungsangabe (mündlich)", true);
        set(moodleSty,
                "\\usepackage{amssymb}\n" +
                "\\usepackage[utf8]{inputenc}\n" +
                "\\usepackage[american,naustrian]{babel}\n" +
                "\\usepackage{makeidx}\n" +
                "\\usepackage{color}\n" +
                "\\usepackage{xcolor}\n" +
                "\\usepackage{listings}\n" +
                "\\usepackage{float}\n" +
                "\\usepackage{latexsym}\n" +
                "\\usepackage{array}\n" +
                "\\usepackage{longtable}\n" +
                "\\usepackage{tabularx}\n" +
                "\\usepackage{textcomp}\n" +
                "\\usepackage{verbatim}\n" +
                "\\usepackage{ifthen}\n" +
                "\\usepackage{hyperref}\n" +
                "\\usepackage{multirow}\n" +
                "\\usepackage{pdfpages}\n" +
                "\\usepackage{marvosym}\n" +
                "\\usepackage{twoopt}\n" +
                "\\usepackage{picinpar}\n" +
                "\\usepackage{graphicx}\n" +
                "\\usepackage{ulem}\n" +
                "\\usepackage{amsmath}\n" +
                "\\usepackage[left]{eurosym}\n" +
                "\\DeclareUnicodeCharacter{20AC}{\\text{\\euro}}\n" +
                "\n" +
                "%-------------------------------- Seitenformatierungen\n" +
                "\\def\\PageTest{\n" +
                "\t\\voffset -10.5mm             \\advance\\voffset        by -20mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -20mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -20mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  40mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  40mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\pagestyle{empty}\n" +
                "}\n" +
                "\\def\\PageQuestion{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t%\\pagestyle{empty}\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\\def\\PageNormal{\n" +
                "\t\\voffset -10.5mm              \\advance\\voffset        by -10mm\n" +
                "\t\\hoffset -0.5mm\n" +
                "\t\\oddsidemargin5.0mm          \\advance\\oddsidemargin  by -10mm\n" +
                "\t\\evensidemargin5.0mm         \\advance\\evensidemargin by -10mm\n" +
                "\t\\textwidth150mm              \\advance\\textwidth      by  20mm\n" +
                "\t\\textheight640pt             \\advance\\textheight     by  35mm\n" +
                "\t\\parskip3pt plus2pt\n" +
                "\t\\parindent0pt\n" +
                "\t\\setcounter{page}{1}\n" +
                "\t\\pagenumbering{arabic}\n" +
                "\t\\pagestyle{plain}\n" +
                "}\n" +
                "\n" +
                "% ------------------------ allgemeine Definitionen ----------------------------\n" +
                "\\def\\titel#1{\n" +
                "  \\pagenumbering{roman}\t\n" +
                "  \\title{#1} \n" +
                "  \\author{\\name}\n" +
                "  \\maketitle\n" +
                "  \\setcounter{page}{1} \n" +
                "  \\tableofcontents\n" +
                "  \\clearpage\n" +
                "  \\pagenumbering{arabic}\n" +
                "}\n" +
                "\n" +
                "% Cloze-Fragen-Platzhalter\n" +
                "\\def\\clozequestion{\n" +
                "\t\\colorbox{lightyellow}{\\fbox{\\raisebox{25pt}{\\hbox to 30mm{}}}}  % mit Rahmen\n" +
                "\t%\\colorbox{lightyellow}{\\raisebox{25pt}{\\hbox to 30mm{}}}\t     % ohne Rahmen\n" +
                "}\n" +
                "%\\def\\clozequestion{\\rule{30mm}{1pt}}\n" +
                "\n" +
                "%--------------------------------Einstellungen\n" +
                "\\definecolor{lightyellow}{rgb}{1,1,0.8}\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\addtolength{\\topmargin}{-20pt}\n" +
                "\\addtolength{\\textheight}{10pt}\t \n" +
                "\\pagestyle{empty}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\def\\Klasse{}\n" +
                "\\def\\Gegenstand{}\n" +
                "\\def\\Arbeit{Bezeichnung}\n" +
                "\\def\\Testnummer{1.}\n" +
                "\\def\\Datum{}\n" +
                "%------------------------------------------------------------------------------------\n" +
                "\\newcounter{bspnummer}\n" +
                "\\def\\v1{\\smallskip\\par}\n" +
                "\\def\\jpgn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}}\n" +
                "\\def\\jpgd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpgkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage} }\n" +
                "\\def\\jpgm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg}     \\end{minipage}  }\n" +
                "\\def\\jpggr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.jpg} \\end{minipage} }\n" +
                "\\def\\pdfn#1#2{\\begin{minipage}{#2}    \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}}\n" +
                "\\def\\pdfd#1{\\begin{minipage}{30mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfkl#1{\\begin{minipage}{50mm}  \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage} }\n" +
                "\\def\\pdfm#1{\\begin{minipage}{80mm} \\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf}     \\end{minipage}  }\n" +
                "\\def\\pdfgr#1{\\begin{minipage}{\\textwidth}\\includegraphics[width=\\textwidth]{\\imagepath/#1.pdf} \\end{minipage} }\n" +
                "\n" +
                "    %  Punkte Angabe\n" +
                "%-----------------------------------------------------------------------------------\n" +
                "% Gruppe als Parameter\n" +
                "\\def\\testkopf#1{\\begin{tabular}{|p{12mm}|p{14mm}|p{54mm}|p{5mm}|p{25mm}|p{10mm}|p{13mm}|p{25mm}|}\n" +
                "\\hline\n" +
                "Geg.&Klasse&\\Arbeit&Gr.&Name&KatNr&Prozent&Note\\\\\n" +
                "\\hline\n" +
                "\\Gegenstand&\\Klasse&\\Testnummer&#1&&&&\\medskip\\\\\n" +
                "\\hline\n" +
                "\\end{tabular}\\setcounter{bspnummer}{0}\\\\\n" +
                "%\\begin{tabular}{|p{10mm}|p{10mm}|p{138mm}|p{18mm}|}\n" +
                "%\\hline Nr.&Soll&Angabe&Ist\\\\ \\hline \\end{tabular}\\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "%Beispielkopf\n" +
                "\\def\\testbsp#1{\\stepcounter{bspnummer}\\begin{tabular}{|p{25mm}|p{25mm}|p{130mm}}\n" +
                "\\hline Bsp. \\the\\value{bspnummer}&Soll: #1& Ist: \\\\\\end{tabular} \\\\\n" +
                "}\n" +
                "%---------------------------------\n" +
                "% -------------------------------- Source - Code - Formatierung----------------\n" +
                "\\newcount\\Sourcenummer\\Sourcenummer=0\n" +
                "\\definecolor{Brown}{cmyk}{0,0.81,1,0.60}\n" +
                "\\definecolor{OliveGreen}{cmyk}{0.64,0,0.95,0.40}\n" +
                "\\definecolor{CadetBlue}{cmyk}{0.62,0.57,0.23,0}\n" +
                "\\definecolor{Orange}{cmyk}{0.5,0.7,0.9,0}\n" +
                "\\lstset{frame=ltrb,framesep=5pt,basicstyle=\\small,breaklines=true,\n" +
                "  keywordstyle=\\ttfamily\\color{OliveGreen},numbers=left,\n" +
                "  identifierstyle=\\ttfamily\\color{CadetBlue}\\bfseries,commentstyle=\\color{Brown},\n" +
                "  stringstyle=\\ttfamily\\color{Orange}}\n" +
                "\\lstset{literate=\n" +
                "    {Ö}{{\\\"O}}1\n" +
                "    {Ä}{{\\\"A}}1\n" +
                "    {Ü}{{\\\"U}}1\n" +
                "    {ß}{{\\ss}}1\n" +
                "    {ü}{{\\\"u}}1\n" +
                "    {ä}{{\\\"a}}1\n" +
                "    {ö}{{\\\"o}}1\n" +
                "    {~}{{\\textasciitilde}}1\n" +
                "} \n" +
                "\n" +
                "% ------------------------- Sonderzeichen ------------------------------------\n" +
                "\\def\\bs{$\\backslash$}             \n" +
                "\\def\\lgk{$\\lbrace$}               % Geschwungenen Klammer links\n" +
                "\\def\\rgk{$\\rbrace$}      \n" +
                "\\def\\tild{$\\sim$}                 % Tilde\n" +
                "\\def\\hk{\\textquotesingle}         % einfaches Hochkomma\n" +
                "\\def\\hkb{\\textasciigrave}\t        % einfaches schräges Hochkomma\n" +
                "\\def\\prozent{\\textdiscount}       % Prozentzeichen\n" +
                "\\def\\dach{$^\\wedge$}  \t\n" +
                "\\def\\dollar{\\$}\n" +
                "\\def\\raute{$\\sharp$}\n" +
                "%größer  $>$\n" +
                "%kleiner $<$\n" +
                "%senktrechter Strich $\\mid$\n" +
                "%---------------------------------- Pfeile\n" +
                "\\def\\pfeillr{$\\longleftrightarrow$}\n" +
                "\\def\\pfeil{$\\Rightarrow$}\n" +
                "\n" +
                "% ------------------------ Textformatierungen --------------------------------\n" +
                "%---------------------------------- Blickfangpunkte\n" +
                "\\def\\bitem{\\begin{itemize} \\item}\n" +
                "\\def\\eitem{\\end{itemize}}\n" +
                "\\long\\def\\sitem#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}} -& #1 \\end{tabular}\\\\}\n" +
                "%---------------------------------- Einrücken\n" +
                "\\long\\def\\tab#1{\\makebox[#1\\textwidth][1]{~}}  \n" +
                "\\def\\tabe{\\tab{0.1}}\n" +
                "\\def\\tabm{\\tab{0.3}}\n" +
                "\\def\\cent#1{\\begin{center} #1 \\end{center}}\n" +
                "%----------------------------------------------------\n" +
                "\\long\\def\\mp#1{\\begin{minipage}{0.85\\textwidth} #1 \\end{minipage}}\n" +
                "\\long\\def\\itab#1{\\begin{tabular}{p{2mm}p{0.85\\textwidth}}& #1\\\\ \\end{tabular}\\\\}\n" +
                "\n" +
                "%------------------- Literaturverzeichniseintrag\n" +
                "\\def\\Autor#1{{#1:}}\n" +
                "\\def\\Titel#1{{\\sl #1.}}\n" +
                "\\def\\Verlag#1{#1.}\n" +
                "\\def\\literatur#1#2#3#4{\\bibitem{#1}{#2:}{\\sl #3.}#4.}\n" +
                "\\makeindex  \n" +
                "\n",
                false, false, "Tex-Packages, die für die Erzeugung von PDF-Dokumneten geladen werden", true);
    }




    /**
     * All entry types in declaration order, for choice lists on the configuration page.
     */
    public ConfigTyp[] getConfigTypes()
    {
        return ConfigTyp.values();
    }

    // Renumbers the children of every category whose children share an order index
    public void correctCategoryOrder() {
        // Finds parents having two or more children with the same categories_ORDER value.
        String sql = "select distinct c.idParent from category c group by c.idParent, c.categories_ORDER having count(*) > 1";
        List<?> res = em.createNativeQuery(sql).getResultList();
        List<Integer> idParents = new ArrayList<>();
        for (Object id : res) idParents.add((Integer)id);
        // Nothing to renumber means no further queries.
        if (idParents.size() == 0) return;
        sql = "select c from Category c where c.id in :ids";
        List<Category> cats = em.createQuery(sql, Category.class).setParameter("ids", idParents).getResultList();
        // Each affected parent is renumbered in its own transaction: its children get 0, 1, 2 and
        // so on in the order getCategories returns them, so orders 0, 1, 1, 2 become 0, 1, 2, 3.
        // This runs at the very start of init, through native SQL on the category table.
        for (Category c : cats) {
            try {
                utx.begin();
                int i = 0;
                for (Category child : c.getCategories()) {
                    // The post-increment gives the first child 0. The values are ints, so the
                    // statement receives plain numbers.
                    sql = "update category set categories_ORDER = " + i++ + " where id=" + child.getId();
                    em.createNativeQuery(sql).executeUpdate();
                }
                utx.commit();
            } catch (Exception e) {
                try {utx.rollback();} catch (Exception e1) {}
                e.printStackTrace();
            }
        }
    }


    //Getter und Setter


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Log getLog() {
        return log;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public GlobalConfig getSelConf() {
        return selConf;
    }

    public void setSelConf(GlobalConfig selConf) {
        this.selConf = selConf;
    }

    public String getInsKey() {
        return insKey;
    }

    public void setInsKey(String insKey) {
        this.insKey = insKey;
    }

    public List<Schule> getSchulen() {
        return schulen;
    }

    public void setSchulen(List<Schule> schulen) {
        this.schulen = schulen;
    }

    public Schule getSelSchule() {
        return selSchule;
    }

    public void setSelSchule(Schule selSchule) {
        this.selSchule = selSchule;
    }

    public User getAdminSelSchule() {
        return adminSelSchule;
    }

    public void setAdminSelSchule(User adminSelSchule) {
        this.adminSelSchule = adminSelSchule;
    }

    /**
     * Replaces the cached list; getSchultypen reloads only when it is null or empty.
     */
    public void setSchultypen(List<SchulTyp> schultypen) {
        this.schultypen = schultypen;
    }

    /**
     * Returns the live window that the timer thread writes, not a copy.
     */
    public Vector<Double> getCpuTimeCurrent() {
        return cpuTimeCurrent;
    }

    public void setCpuTimeCurrent(Vector<Double> cpuTimeCurrent) {
        this.cpuTimeCurrent = cpuTimeCurrent;
    }

    public List<BeurteilungsartGlobal> getOnlineTests() {
        return onlineTests;
    }

    public void setOnlineTests(List<BeurteilungsartGlobal> onlineTests) {
        this.onlineTests = onlineTests;
    }

    public OperatingSystemMXBean getOsBean() {
        return osBean;
    }

    public void setOsBean(OperatingSystemMXBean osBean) {
        this.osBean = osBean;
    }

    /**
     * Static, shared by all instances and set in init.
     */
    public static Method getSytemCPU() {
        return sytemCPU;
    }

    public static void setSytemCPU(Method sytemCPU) {
        ConfigApplication.sytemCPU = sytemCPU;
    }

    /**
     * Static copy set in init; null before the first init.
     */
    public static EntityManager getEntityManager() {
        return entityManager;
    }

    public static void setEntityManager(EntityManager entityManager) {
        ConfigApplication.entityManager = entityManager;
    }

    /**
     * Calls since the last stored CPU mean, from 0 to 59 after each saveCPU call that read a
     * sample.
     */
    public int getCount() {
        return count;
    }

    /**
     * Setting it moves the next stored mean: with 50, the tenth saveCPU call after that stores the
     * next row.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getSchulImage() {
        return schulImage;
    }

    public void setSchulImage(String schulImage) {
        this.schulImage = schulImage;
    }



    public boolean isTempPasswort() {
        return tempPasswort;
    }

    public void setTempPasswort(boolean tempPasswort) {
        this.tempPasswort = tempPasswort;
    }

    /**
     * Reflects the last start or stop result, not a live check of the service.
     */
    public boolean isWatchdogStarted() {
        return watchdogStarted;
    }

    public boolean isAutomaticLicence() {
        return automaticLicence;
    }

    /**
     * Only sets the field. The no-argument setAutomaticLicence writes it to the configuration.
     */
    public void setAutomaticLicence(boolean automaticLicence) {
        this.automaticLicence = automaticLicence;
    }

    /**
     * First line of revision.txt, empty when it is missing, null when the file is empty.
     */
    public String getRevNr() {
        return revNr;
    }

    /**
     * HTML status text; later actions append to it until init clears it.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Null when no LTI service is running.
     */
    public LTIservice getLtiService() {
        return ltiService;
    }
}
