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
import daten.database.Gruppierung;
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
import java.io.FileNotFoundException;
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

/**
 * Application-wide bean under the name "configGlobal". It holds the shared services and the setup
 * that runs against the database.
 */
@Named("configGlobal")
@ApplicationScoped
public class ConfigApplication implements Serializable {
	
	private static final long serialVersionUID = 8158853096779322861L;

	public static ImageService imageService;
	public static ImageService pluginImageService;
	public static ImageService fotoImageService;
	public static ConfigService configService;
	public static String tempWebPath; // Temp-Verzeichnis im ROOT der WEB-Virtualisierung des Servers
	public static String tempFilePath; // Temp-Verzeichnis im File-Bereich des Servers
	public static Map<String,String> globalParams;

	public static String restKey="";
	/**
	 * This is static, so all sessions and all instances of this bean share one SessionManagement.
	 */
	public static SessionManagement sessionManagement = new SessionManagement();
	
	public ConfigService getConfigService() { return configService; }
	public SessionManagement getSessionManagement() { return sessionManagement; }

    /**
     * DATABASE
     * alle Key der Config mit allen Einstellungen
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<>();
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
    private String insKey;

    /***
     * Administration Schulen bearbeiten
     */
    private List<Schule> schulen = new ArrayList<>();
    private Schule selSchule; // die ausgewählte Schule zur Bearbeitung

    /**
     * Loads the school types lazily. Because an empty result counts as not loaded, an empty table
     * is queried again on every call.
     */
    public List<SchulTyp> getSchultypen() {
        if (schultypen==null || schultypen.size()==0)
            schultypen = em.createNamedQuery("SchulTyp.findAll",SchulTyp.class).getResultList();
        return schultypen;
    }
    private User adminSelSchule; // Admin der ausgewählten Schule
    private List<SchulTyp> schultypen;
    private static final Class<?>[] parameters = new Class[]{URL.class};
    private Vector<Double> cpuTimeCurrent = new Vector<>();
    private List<BeurteilungsartGlobal> onlineTests;
    private OperatingSystemMXBean osBean;
    private static Method sytemCPU;
    private static EntityManager entityManager;

    /***
     * Der Urspruengliche Name als TOMCAT gestartet wurde
     */
    private  int count = 0;
    private String applicationName="";
    private String schulImage="";
    private boolean tempPasswort; // es wird fuer einen User ein temporaeres Passowrt eingetragen


    /**
     * Watchdog Configuration
     */
    private WatchdogConfig watchdogConfig;
    private boolean watchdogStarted;
    private boolean automaticLicence = false;

    private String revNr;

    private boolean sqlUpdate = false;

    String msg = "";
    
    public static String mathjaxDir = "https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.5/MathJax.js?config=TeX-MML-AM_CHTML";
    public static String codePrettify = "https://downloads.example/download/public/javascript/google-code-prettify/1.0.5/bin/run_prettify.min.js";
    public static String literallycanvas = "https://downloads.example/download/public/javascript/literallycanvas/";
    public static String srcNoconflict = "https://downloads.example/download/public/javascript/src-noconflict/";
    LTIservice ltiService = null;

    /**
     * liefert den Online-Test-Modus mit 0 erlaubten Versuchen, sonst den ersten Modus oder null
     */
    public BeurteilungsartGlobal getUebungsMode() {
        // onlineTests must already be loaded. The first mode with 0 allowed attempts wins,
        // otherwise the first mode is returned. An empty list gives null.
        for (BeurteilungsartGlobal mode : onlineTests) {
            if (mode.getErlaubteVersuche()==0)
                return mode;
        }
        return onlineTests.size()>0 ? onlineTests.get(0) : null;
    }

    /**
     * Runs each non-empty line of sql/dbChanges.sql as its own native statement. Each line must
     * therefore hold one complete statement. A failing line is rolled back and skipped, and the
     * following lines still run. A missing resource throws IllegalArgumentException.
     */
    public void updateSql() {
        if (sqlUpdate)
            return;

        // The flag is set before any statement runs, so a second call does nothing even if this
        // one stopped part way.
        sqlUpdate = true;
        ClassLoader classLoader = getClass().getClassLoader();
        URL resource = classLoader.getResource("sql/dbChanges.sql");
        if (resource == null) {
            throw new IllegalArgumentException("file is not found!");
        } else {
            File f =  new File(resource.getFile());
            try {
                Scanner fr = new Scanner(f);
                while (fr.hasNextLine()) {
                    String sql = fr.nextLine();
                    if (!sql.isEmpty()) {
                        try {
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
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes only the first line of revision.txt. A missing resource or a read error leaves revNr
     * as "", and an empty file makes it null.
     */
    public void setRevision() {
        String s = "";
        try {
            InputStream res = getResourceAsStream("revision.txt");
            if (res!=null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(res));
                s = br.readLine();
                br.close();
            }
        } catch (IOException e) {
        }
        revNr = s;
    }
    
    public static InputStream getResourceAsStream(String Resource) {
        // The leading "/" resolves the name from the classpath root, not relative to this class's
        // package.
        InputStream res = ConfigApplication.class.getResourceAsStream("/"+Resource);
        return res;
    }

    /**
     * Runs the one-time data migrations. Step 1 runs on every call. After it, each block runs only
     * while the stored version in the Info row "db_change" is below the block's number, and it
     * raises that version when it succeeds. verNr is read once, so a database at 20 runs blocks
     * 21, 22, 23 and so on, in order, in one call.
     */
    public void updateDatabase() {

        /******** 1. prüfen ob das Testgruppen Feld gefüllt ist, wenn nicht, macht der Test keinen Sinn !!!! *******/
        try {
            // Gives every test without a Gruppierung a new one. Both sides of the relation are
            // set, so the test and its group match before the merge.
            utx.begin();
            em.createQuery("UPDATE Category SET parent = null WHERE id = 2651").executeUpdate();
            List<Test> open = em.createQuery("select t from Test t where t.gruppierung is null",Test.class).getResultList();
            for(Test t : open) {
                Gruppierung g = new Gruppierung();
                t.setGruppierung(g);
                g.getTests().add(t);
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
        if (i!=null) {
            // A non-numeric Wert throws NumberFormatException here, and nothing in this method
            // catches it.
            Integer verNr = Integer.parseInt(i.getWert());
            if (verNr<13) {
                try {
                    // doUpdate runs outside utx.begin(), so it handles its own transactions. The
                    // version is written in a separate transaction, and only if doUpdate did not
                    // throw.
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
            // A failure in this block is only logged. Later blocks still run and can raise the
            // stored version past 14, so this step is not retried on the next call.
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
            if (verNr<18) {
                try {
                    utx.begin();
                    List<User> users = em.createQuery("select u from User u",User.class).getResultList();
                    for(User user : users) {
                        // Only users without an SVN password get a generated one. Existing
                        // passwords are kept.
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
                    // NullPointerException is swallowed by the outer catch, and the version stays
                    // below 19 until a later block raises it.
                    String pfad = conf.get(-1).get("pathProjektAbgaben").getText();
                    File [] files = new File(pfad).listFiles();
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
                } catch (Exception e) { }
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
                        return;
                    }
                } catch (Exception e) { }
            }

            if (verNr<21) {
                try {
                    utx.begin();
                    System.out.println("Question Update Subqu. start");
                    // Copies the question's shuffle setting onto each of its subquestions. The
                    // version is raised in its own transaction below, even if this copy was rolled
                    // back.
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

            if (verNr<22) {
                try {
                    utx.begin();
                    List<Question> questions = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
                            .setParameter("qTyp",QuestionType.MoodleMultichoice).getResultList();
                    for (Question q : questions) {
                        SubQuestion sq = q.getFirstSubquestion();
                        Schwierigkeit schwierigkeit = null;
                        // The question's old shuffle value is reused as the difficulty. Any value
                        // other than Mild, Normal or Streng becomes Normal. A null value throws on
                        // the switch and rolls back the whole block.
                        switch (q.getShuffleAnswers()) {
                            case Mild: schwierigkeit = Schwierigkeit.Mild; break;
                            case Normal: schwierigkeit = Schwierigkeit.Normal; break;
                            case Streng: schwierigkeit = Schwierigkeit.Streng; break;
                            default: schwierigkeit = Schwierigkeit.Normal;
                        }
                        sq.setMode(SQMODE.MULTICHOICE);
                        sq.setSchwierigkeit(schwierigkeit);
                        // Shuffling is now kept per subquestion and always set to Mischen. The old
                        // shuffle value was only needed for the difficulty above.
                        sq.setShuffleAnswers(AntwortenMischen.Mischen);
                    }

                    questions = em.createQuery("select q from Question q where q.questionType = :qTyp ",Question.class)
                            .setParameter("qTyp",QuestionType.MoodleMatching).getResultList();
                    for (Question q : questions) {
                        // Expects every matching question to have a first subquestion. A null here
                        // rolls back the whole block, including the multichoice changes above.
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

            if (verNr<24) {
                try {
                    utx.begin();
                    for (Question q : em.createQuery("select q from Question q where q.questionType = :typ",Question.class)
                            .setParameter("typ",QuestionType.MoodleEssay).getResultList()) {
                        // Only essays with exactly one subquestion get the extra image subquestion
                        // "Qimg", worth 0 points. An essay that already has two is left as it is.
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

            if (verNr<25) {
                try {
                    utx.begin();
                    // Sorting by test group and then question group keeps all rows of one test
                    // group together. The map is therefore rebuilt each time the group id changes.
                    // For example, rows of group 5 with old numbers 1, 1, 2 share two FragenGruppe
                    // objects, and group 6 starts with an empty map.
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

            if (verNr<27) {
                // Images are written through imageService outside any transaction and before the
                // version is raised. If the version update fails, the next run writes the same
                // file names again.
                List<Image> imgs = em.createNamedQuery("Image.findAll",Image.class).getResultList();
                for(Image img : imgs) {
                    String name = img.getFileName();
                    imageService.saveImage(img.getInhalt(), name);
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

            if (verNr<28) {
                try {
                    utx.begin();

                    // The subquestion name must be copied into subQuest before idSubQuestion is
                    // cleared, because the copy joins on that id. Rows whose subquestion has an
                    // empty name keep their old subQuest but still lose the link.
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
            if (verNr < 30) {
                try {
                UpdateBewertung.doUpdate15(em,utx);
                utx.begin();
                    // Marks every SchuelerKlasse as using the school licence. The native statement
                    // in version 32 sets the same flag again.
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

        if (verNr < 31) {
            try {
                UpdateBewertung.doUpdate15(em,utx);
                utx.begin();
                    // Clears the feedback of every answer whose parent subquestion is in
                    // CALCULATED mode.
                    em.createQuery("update Answer a set a.feedback = '' where a.id in ( select a1.id from Answer a1 where  a1.parent.mode = daten.database.SQMODE.CALCULATED) ").executeUpdate();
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

            if (verNr < 33) {
                try {
                    utx.begin();
                    // INDEX(t) = 0 picks the first entry of the ordered list moodleTexte. This
                    // gives one history row for each question that has at least one text.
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


            if (verNr < 35) {
                System.out.println("LehrerKlasse: Gewichtung auf 1 setzen");
                try {
                    utx.begin();
                    // Resets the weighting of every LehrerKlasse to 1.0, whatever it was before.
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

            if (verNr < 36) {
                System.out.println("Tests anpassen an ID des LK-Objekts");
                try {
                    utx.begin();
                    String sql = "select a from Activity a where a.idLk is null";
                    // Recomputes the path of every activity that has no idLk.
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
            if (verNr<37) {
                System.out.println("Activity-Path setzen");
                try {
                    utx.begin();
                    // ifPresent makes a missing row a no-op. The activities with an empty path are
                    // handled after it in the same transaction.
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

}
