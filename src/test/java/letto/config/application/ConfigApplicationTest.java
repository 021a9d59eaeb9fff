/*
 * Checks ConfigApplication's start-up and admin-page jobs directly on the database: schema version
 * and school types, default config entries, migrations from older versions, category order, school
 * entries over global config, school-type removal, admin saving and image upload. Setup runs
 * native SQL through exec and entity writes through persist, each in its own transaction. Every
 * test builds new beans with bean. Names carry System.nanoTime suffixes so rows from different
 * runs on the same database do not collide.
 */
package letto.config.application;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.TestDatabase;
import at.letto.dto.enums.ConfigTyp;
import at.letto.tools.ENCRYPT;
import daten.database.Answer;
import daten.database.Activity;
import daten.database.Category;
import daten.database.GlobalConfig;
import daten.database.Info;
import daten.database.Question;
import daten.database.QuestionJobsTest;
import daten.database.SchulTyp;
import daten.database.Schule;
import daten.database.User;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import javax.faces.component.UIOutput;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import org.junit.jupiter.api.Test;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

/** Start-up steps without a request (S1) and the config rules of the administration page (A1) on MariaDB. */
class ConfigApplicationTest {

    private final EntityManager em = TestDatabase.createEntityManager();
    private final UserTransaction utx = TestDatabase.transactionOf(em);

    /** The bean as the container hands it out, with the test database. */
    static ConfigApplication bean(EntityManager em) throws Exception {
        ConfigApplication c = new ConfigApplication();
        TestDatabase.inject(c, "em", em);
        TestDatabase.inject(c, "utx", TestDatabase.transactionOf(em));
        return c;
    }

    /**
     * Runs one native statement in its own transaction; the context and cache are emptied
     * afterwards because native SQL does not update them.
     */
    private void exec(String sql) throws Exception {
        utx.begin();
        em.createNativeQuery(sql).executeUpdate();
        utx.commit();
        em.clear(); // the program sees what the native SQL wrote: nothing cached from before
        // Evicting the factory's second-level cache covers other EntityManagers from the same
        // factory as well.
        em.getEntityManagerFactory().getCache().evictAll();
    }

    /**
     * Commits right away and returns the same object, with its id then set, so calls can be nested
     * as in schule.getSchulTypen().add(persist(typ)).
     */
    private <T> T persist(T o) throws Exception {
        utx.begin();
        em.persist(o);
        utx.commit();
        return o;
    }

    /**
     * Only the global row, where schule is null, is read; getSingleResult throws if there is none
     * or more than one, so a duplicate also fails here.
     */
    private String text(String name) {
        return em.createQuery("SELECT c.text FROM GlobalConfig c WHERE c.schule IS NULL AND c.name = :n", String.class)
                .setParameter("n", name).getSingleResult();
    }

    @Test
    void updateSqlSetsTheVersionOfAnEmptyDatabaseAndTheSchoolTypesOnce() throws Exception {
        // With no info rows, updateSql must create the db_change entry; running it twice proves
        // that the second run adds neither a second entry nor a second HTL type.
        exec("DELETE FROM info");
        bean(em).updateSql();
        bean(em).updateSql();
        em.clear();
        List<Info> info = em.createQuery("SELECT i FROM Info i WHERE i.name = 'db_change'", Info.class).getResultList();
        assertEquals(1, info.size());
        assertEquals("37", info.get(0).getWert());
        assertEquals(1L, em.createQuery("SELECT COUNT(t) FROM SchulTyp t WHERE t.name = 'HTL'").getSingleResult());
    }

    @Test
    void initSetupWritesTheDefaultsKeepsChangedValuesAndDropsDuplicates() throws Exception {
        // The table starts empty, so every default is written by initSetup.
        exec("DELETE FROM GLOBALCONFIG");
        bean(em).initSetup();
        em.clear();
        assertEquals("/opt/letto/images/", text("pathImages"));
        assertEquals("0", text("addLehrerKuerzel"));
        // The image default is the Base64 text of letto.gif from the resources.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/resources/letto.gif"))), text("image"));
        GlobalConfig stufe = em.createQuery("SELECT c FROM GlobalConfig c WHERE c.name = 'startSchulstufe'", GlobalConfig.class).getSingleResult();
        assertEquals(ConfigTyp.INT, stufe.getTyp());
        assertEquals("9", stufe.getText());

        // the admin changed two values, and a second pathImages entry crept in
        exec("UPDATE GLOBALCONFIG SET TEXT = '/srv/bilder/' WHERE NAME = 'pathImages'");
        exec("UPDATE GLOBALCONFIG SET TEXT = '/srv/skripte' WHERE NAME = 'script_path'");
        // A second global pathImages row next to the changed one.
        persist(new GlobalConfig("pathImages", "/tmp/doppelt/"));
        ConfigApplication second = bean(em);
        second.initSetup();
        em.clear();
        assertEquals("/srv/bilder/", text("pathImages"));
        // script_path goes back to /opt/letto despite the change, while pathImages keeps
        // /srv/bilder/, so initSetup treats the two keys differently.
        assertEquals("/opt/letto", text("script_path"));
        // Only one pathImages row is left, and the bean's own get answers with the kept value.
        assertEquals(1L, em.createQuery("SELECT COUNT(c) FROM GlobalConfig c WHERE c.name = 'pathImages'").getSingleResult());
        assertEquals("/srv/bilder/", second.get("pathImages", null).getText());
    }

    @Test
    void updateDatabaseMigratesFromAnOlderVersion() throws Exception {
        exec("DELETE FROM info");
        // Sets the stored version to 32 so that updateDatabase runs the migrations after it.
        exec("INSERT INTO info (NAME, WERT) VALUES ('db_change', '32')");
        Question q = QuestionJobsTest.ohm();
        q.setName("Migration-" + System.nanoTime());
        persist(q);
        Activity a = new Activity();
        persist(a);
        bean(em).updateDatabase();
        em.clear();
        assertEquals("37", em.createQuery("SELECT i.wert FROM Info i WHERE i.name = 'db_change'", String.class).getSingleResult());
        // The migration copied the question's first moodle text into QuestionTextHistory.
        assertEquals(q.getMoodleTexte().get(0).getText(),
                em.createQuery("SELECT h.text FROM QuestionTextHistory h WHERE h.idQuestion = :q", String.class)
                        .setParameter("q", q.getId()).getSingleResult());
        // An Activity persisted without a path has the path / after the migration.
        assertEquals("/", em.find(Activity.class, a.getId()).getPath());
    }

    @Test
    void correctCategoryOrderRenumbersChildrenSharingAnIndex() throws Exception {
        Category parent = persist(new Category());
        Category c1 = new Category();
        Category c2 = new Category();
        c1.setParent(parent);
        c2.setParent(parent);
        persist(c1);
        persist(c2);
        // Native SQL gives both children the same order index 0, and correctCategoryOrder must
        // renumber them to 0 and 1.
        exec("UPDATE category SET idParent = " + parent.getId() + ", categories_ORDER = 0 WHERE id IN (" + c1.getId() + "," + c2.getId() + ")");
        bean(em).correctCategoryOrder();
        em.clear();
        List<?> order = em.createNativeQuery("SELECT categories_ORDER FROM category WHERE idParent = " + parent.getId() + " ORDER BY categories_ORDER").getResultList();
        assertEquals(List.of(0, 1), order.stream().map(o -> ((Number) o).intValue()).toList());
    }

    @Test
    void schoolEntryWinsOverTheGlobalOneAndValuesAreTyped() throws Exception {
        Schule schule = new Schule();
        schule.setName("Testschule " + System.nanoTime());
        persist(schule);
        ConfigApplication c = bean(em);
        // The bean works on the config list loaded here, and set and insert below act on it.
        c.setConf(GlobalConfig.load(em));
        String key = "testKey" + System.nanoTime();

        // A global entry comes first; setInsKey and insert then add an entry for the same key for
        // this school.
        c.set(key, "global", false, false, "Hilfe");
        c.setInsKey(key);
        c.insert(schule);
        GlobalConfig eigener = c.get(key, schule);
        assertEquals(schule.getId(), eigener.getSchule().getId());
        eigener.setText("Schule");
        c.save(eigener);
        assertEquals("Schule", c.get(key, schule).getText());
        // The school's change leaves the global row untouched; get with null reads the global
        // entry.
        assertEquals("global", c.get(key, null).getText());
        assertTrue(c.loadSchulConfig(schule.getId()).stream().anyMatch(x -> x.getText().equals("Schule")));

        c.insert(schule); // exists already: refused
        assertEquals(1L, em.createQuery("SELECT COUNT(g) FROM GlobalConfig g WHERE g.name = :n AND g.schule = :s")
                .setParameter("n", key).setParameter("s", schule).getSingleResult());

        // Once the school row is deleted, get for the school falls back to the global text.
        c.delete(c.get(key, schule));
        assertEquals("global", c.get(key, schule).getText());
        assertEquals(0L, em.createQuery("SELECT COUNT(g) FROM GlobalConfig g WHERE g.name = :n AND g.schule IS NOT NULL")
                .setParameter("n", key).getSingleResult());

        // a server-wide parameter may not get a school entry
        c.set(key + "g", "x", false, false, "", false, schule, true);
        assertNull(c.get(key + "g", schule));

        // Booleans are stored as "1" and "0" with typ BOOLEAN; a double gets typ DOUBLE.
        c.set(key + "b", true, false, false, "");
        assertEquals("1", c.get(key + "b", null).getText());
        c.set(key + "b", false, false, false, "");
        GlobalConfig b = c.get(key + "b", null);
        assertEquals("0", b.getText());
        assertEquals(ConfigTyp.BOOLEAN, b.getTyp());
        c.set(key + "d", 1.5, false, false, "");
        assertEquals(ConfigTyp.DOUBLE, c.get(key + "d", null).getTyp());
        c.set(key + "d", 2.5, false, false, "", true); // init: an existing value stays
        assertEquals("1.5", c.get(key + "d", null).getText());
    }

    @Test
    void aSchoolTypeRemovedOnThePageIsRemovedInTheDatabase() throws Exception {
        // The type is attached to the school before the school is persisted, which fills the join
        // table SCHULE_schulTyp.
        SchulTyp typ = new SchulTyp();
        typ.setName("Typ " + System.nanoTime());
        Schule schule = new Schule();
        schule.getSchulTypen().add(persist(typ));
        persist(schule);
        em.clear();
        ConfigApplication c = bean(em);
        c.setSelSchule(em.find(Schule.class, schule.getId()));
        SchulTyp aufDerSeite = c.getSchultypen().stream().filter(t -> t.getId() == typ.getId()).findFirst().get();
        em.clear(); // the page's objects come from earlier requests
        // delSchultyp gets a detached SchulTyp; the join row must still go, which native SQL on
        // the join table checks.
        c.delSchultyp(aufDerSeite);
        assertEquals(0L, ((Number) em.createNativeQuery("SELECT COUNT(*) FROM SCHULE_schulTyp WHERE schulen_ID = ?")
                .setParameter(1, schule.getId()).getSingleResult()).longValue());
    }

    @Test
    void migrationTo31ClearsTheFeedbackOfCalculatedAnswers() throws Exception {
        exec("DELETE FROM info");
        // Version 30 makes the step to 31 run, which must empty the feedback of the question's
        // first answer.
        exec("INSERT INTO info (NAME, WERT) VALUES ('db_change', '30')");
        Question q = QuestionJobsTest.ohm();
        Answer a = q.getFirstSubquestion().getAnswers().get(0);
        a.setFeedback("Achte auf die Einheit");
        persist(q);
        bean(em).updateDatabase();
        em.clear();
        // The cache is evicted so that find reads the row the migration wrote.
        em.getEntityManagerFactory().getCache().evictAll();
        assertEquals("", em.find(Answer.class, a.getId()).getFeedback());
    }

    @Test
    void savingTheLoadedAdminOfASchoolKeepsHisPassword() throws Exception {
        Schule schule = new Schule();
        schule.setName("Adminschule " + System.nanoTime());
        persist(schule);
        User admin = new User();
        admin.setName("admin" + System.nanoTime());
        // The password is stored as the md5 value; at the end saveAdmin must have written back
        // that same value.
        admin.setPasswort(ENCRYPT.md5("Geheim-1"));
        admin.setIsAdmin(true);
        admin.setSchule(schule);
        persist(admin);
        em.clear();
        ConfigApplication c = bean(em);
        c.setSelSchule(em.find(Schule.class, schule.getId()));
        // changeSchule loads the school's admin into the bean; clearing the context before
        // saveAdmin leaves that admin detached.
        c.changeSchule();
        em.clear();
        c.saveAdmin();
        em.clear();
        assertEquals(ENCRYPT.md5("Geheim-1"), em.find(User.class, admin.getId()).getPasswort());
    }

    @Test
    void aSchoolAddedAfterTheConfigWasLoadedSeesTheGlobalEntriesAndGetsItsOwn() throws Exception {
        // The config is loaded before the school exists.
        ConfigApplication c = bean(em);
        c.setConf(GlobalConfig.load(em));
        Schule schule = new Schule();
        schule.setName("Neue Schule " + System.nanoTime());
        persist(schule);
        String key = "neuKey" + System.nanoTime();
        c.set(key, "global", false, false, "");
        // loadSchulConfig for the school added later still lists the global entry with its text.
        assertTrue(c.loadSchulConfig(schule.getId()).stream().anyMatch(x -> x.getName().equals(key) && x.getText().equals("global")));
        c.setInsKey(key);
        c.insert(schule);
        assertEquals(schule.getId(), c.get(key, schule).getSchule().getId());
    }

    @Test
    void anUploadedImageDeliveredInPiecesIsKeptWhole() throws Exception {
        byte[] bild = Files.readAllBytes(Paths.get("src/main/resources/letto.gif"));
        // Each read returns at most 10 bytes, so uploadTempImage has to keep reading until the
        // whole file is in.
        InputStream stueckweise = new FilterInputStream(new ByteArrayInputStream(bild)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 10));
            }
        };
        // In this proxy UploadedFile, getSize answers the real length and any other method returns
        // the piecewise stream.
        UploadedFile datei = (UploadedFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UploadedFile.class},
                (p, m, args) -> m.getName().equals("getSize") ? (Object) (long) bild.length : stueckweise);
        ConfigApplication c = bean(em);
        c.uploadTempImage(new FileUploadEvent(new UIOutput(), datei));
        // The bean keeps the whole image as Base64, equal to the encoding of all its bytes.
        assertEquals(Base64.getEncoder().encodeToString(bild), c.getSchulImage());
    }
}
