/*
 * Tests the editor beans Toolbar, QuestionList, TreeBean, TestTree, LettoWeb and PluginHandler
 * against a real database, inside a JSF request faked by the inner Request class. That class
 * collects FacesMessage summaries and request attributes, and answers only the EL expression for
 * confTemplate. setUp opens the request, stores a teacher, a category top holding A and B, and
 * questions q1 to q3 in A, then fills each bean's fields with whichever of the shared objects fits
 * their type. Tests select nodes through helpers, call toolbar actions such as move, copy, cut,
 * paste and delete, and check the result by re-reading from the database with namen, kinder and
 * punkte; scripts shows what PrimeFaces queued for the browser.
 */
package melnoRa.neu;

import static at.letto.TestDatabase.inject;
import static org.junit.jupiter.api.Assertions.*;

import at.letto.TestDatabase;
import at.letto.dto.enums.QuestionType;
import daten.database.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import javax.faces.application.Application;
import javax.faces.application.ApplicationWrapper;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIOutput;
import javax.faces.component.behavior.AjaxBehavior;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.event.AjaxBehaviorEvent;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import melnoRa.LettoWeb;
import melnoRa.PluginHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.ReorderEvent;
import plugins.QuestionPlugin;
import plugins.template.ConfTemplate;

/** Jobs Q1, Q2 and P1: the editor beans tb, qList, tree, testTree and plugin wired as the container does, on MariaDB. */
class EditorBeansTest {

    /**
     * The raw manager is shared by the test and every bean; namen, kinder and punkte clear it
     * themselves before reading.
     */
    final EntityManager em = TestDatabase.createEntityManager();
    final UserTransaction utx = TestDatabase.transactionOf(em);
    /**
     * A per-test suffix appended to stored names and stripped again by namen and kinder, so
     * assertions use the short names.
     */
    final String n = "" + System.nanoTime();
    /** Components of the page, made before the request (they look for no JSF context then). */
    static final DataTable TABELLE = new DataTable();
    static final AjaxBehavior AJAX = new AjaxBehavior();
    /**
     * The client id carries row index 2; in p1 removing through it takes out Plugin3, the third of
     * three plugins.
     */
    static final UIOutput ENTFERNEN = new UIOutput() { public String getClientId() { return "plugin_form:pi:2:del"; } };
    final List<String> messages = new ArrayList<>();
    /**
     * Backs getAttributes; PrimeFaces keeps its request context here, which scripts() reads back.
     */
    final Map<Object, Object> attributes = new HashMap<>();
    final ConfTemplate confTemplate = new ConfTemplate();
    Toolbar tb = new Toolbar();
    QuestionList qList = new QuestionList();
    TreeBean tree = new TreeBean();
    TestTree testTree = new TestTree();
    LettoWeb web = new LettoWeb();
    Login login = new Login();

    /** A JSF request: it collects the messages and scripts and finds the bean confTemplate. */
    class Request extends FacesContextWrapper {
        /**
         * Constructing a Request installs it as the current FacesContext; endRequest removes it
         * again through release.
         */
        Request() { setCurrentInstance(this); }
        /**
         * FacesContextWrapper delegates to getWrapped, which is null here, so only the methods
         * overridden below can be used.
         */
        public FacesContext getWrapped() { return null; }
        public Map<Object, Object> getAttributes() { return attributes; }
        public void addMessage(String id, FacesMessage m) { messages.add(m.getSummary()); }
        public boolean isReleased() { return false; }
        public void release() { setCurrentInstance(null); }
        public Application getApplication() {
            return new ApplicationWrapper() {
                public Application getWrapped() { return null; }
                // Only "#{confTemplate}" resolves, to the test's ConfTemplate; every other
                // expression yields null.
                public <T> T evaluateExpressionGet(FacesContext c, String expr, Class<? extends T> cls) {
                    return expr.equals("#{confTemplate}") ? cls.cast(confTemplate) : null;
                }
            };
        }
    }

    @SuppressWarnings("unchecked")
    List<String> scripts() {
        // Finds the PrimeFaces request context among the attributes by simple class name and
        // returns its queued scripts, or an empty list if none was created during the test.
        Object ctx = attributes.values().stream().filter(o -> o.getClass().getSimpleName().equals("PrimeRequestContext")).findFirst().orElse(null);
        return ctx == null ? List.of() : ((org.primefaces.context.PrimeRequestContext) ctx).getScriptsToExecute();
    }

    Category top, a, b;
    Question q1, q2, q3;

    @BeforeEach
    void setUp() throws Exception {
        new Request();
        // ServerConfiguration.service is static, so it is set only when still null.
        if (at.letto.ServerConfiguration.service == null) at.letto.ServerConfiguration.service = new letto.ServerConfigurationLettoserver();
        // The teacher, categories and questions are persisted in one transaction, because
        // kategorie and frage persist without opening one.
        utx.begin();
        User u = new User();
        u.setName("lehrer" + n);
        u.setIsTeacher(true);
        em.persist(u);
        top = kategorie(null, "Top" + n);
        a = kategorie(top, "A" + n);
        b = kategorie(top, "B" + n);
        q1 = frage(a, "q1");
        q2 = frage(a, "q2");
        q3 = frage(a, "q3");
        utx.commit();
        inject(login, "user", u);
        // Reflection wiring: every declared field of each bean gets each shared object whose type
        // fits it, so with several fits the last one in the list wins; fields typed Object are
        // skipped, since every object would fit them.
        for (Object bean : new Object[] {tb, qList, tree, testTree, web}) {
            for (Field f : bean.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                for (Object dep : new Object[] {em, utx, login, tb, qList, tree, testTree, web})
                    if (f.getType().isInstance(dep) && f.getType() != Object.class) f.set(bean, dep);
            }
        }
        // init runs after the wiring, once its dependencies are set.
        tb.init();
    }

    @AfterEach
    void endRequest() {
        FacesContext.getCurrentInstance().release();
    }

    /**
     * Sets the parent link on both sides so the in-memory lists match the stored rows; it must run
     * inside an open transaction.
     */
    Category kategorie(Category parent, String name) {
        Category c = new Category();
        c.setName(name);
        c.setParent(parent);
        if (parent != null) parent.getCategories().add(c);
        em.persist(c);
        return c;
    }

    /**
     * Adds a MoodleCalculated question to both sides of the link, under the same transaction rule
     * as kategorie.
     */
    Question frage(Category c, String name) {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName(name + n);
        q.setCategory(c);
        c.getQuestions().add(q);
        em.persist(q);
        return q;
    }

    /** The category as the tree selects it: the node of the tree with its id. */
    void waehleKategorie(Category c) {
        // The tree node carries only the category's id; reload_Tree selects that category and the
        // toolbar takes its selection from tree.getSelCat.
        at.letto.category.dto.CategoryTreeDto d = new at.letto.category.dto.CategoryTreeDto();
        d.setId(c.getId());
        tree.reload_Tree(new CategoryTreeNode(d));
        tb.setSelection(SelTree.Kategorie, tree.getSelCat());
    }

    /** Selects the test node quelle, copies it, selects the node ziel and pastes there, as the toolbar does. */
    void kopiere(TestTreeNode quelle, TestTreeNode ziel) {
        // The loop selects quelle and copies it, then selects ziel; paste runs after the loop with
        // ziel still selected.
        for (TestTreeNode node : new TestTreeNode[] {quelle, ziel}) {
            testTree.setSelectedTestNode(node);
            tb.setSelection(SelTree.Test, node);
            if (node == quelle) tb.copy();
        }
        tb.paste();
    }

    /**
     * Question names in stored list order, without the suffix.
     */
    List<String> namen(Category c) {
        em.clear();
        return em.find(Category.class, c.getId()).getQuestions().stream().map(q -> q.getName().replace(n, "")).collect(Collectors.toList());
    }

    /**
     * Child category names in stored list order, without the suffix.
     */
    List<String> kinder(Category c) {
        em.clear();
        return em.find(Category.class, c.getId()).getCategories().stream().map(x -> x.getName().replace(n, "")).collect(Collectors.toList());
    }

    @Test
    void q1MoveCategoriesAndQuestionsWithinTheirBounds() {
        waehleKategorie(b);
        assertEquals("B" + n, tb.getSelected());
        // Selecting a category queues bindCopyPasteKeys(1) for the page.
        assertTrue(scripts().contains("bindCopyPasteKeys(1)"));
        // B moves up once to stand before A; a second move up is refused with a message, whose
        // spelling is kept as the code writes it.
        tb.move(-1);
        assertEquals(List.of("B", "A"), kinder(top));
        tb.move(-1);
        assertEquals(List.of("B", "A"), kinder(top));
        assertTrue(messages.contains("Kategore kann nicht mehr verschoben werden!"));
        waehleKategorie(top);
        tb.move(1);
        // Moving top is refused with the resource text Error.CategoryEmpty.
        assertTrue(messages.contains(letto.Conf.Res("Error.CategoryEmpty")), messages.toString());

        waehleKategorie(a);
        tree.selectQuestion(tree.getSelCat().getQuestions().get(0));
        assertEquals("q1" + n, tb.getSelected());
        assertEquals(q1.getId(), web.getQ().getId());
        // q1 moves down twice to the end; the third move leaves the order q2, q3, q1.
        tb.move(1);
        tb.move(1);
        assertEquals(List.of("q2", "q3", "q1"), namen(a));
        tb.move(1);
        assertEquals(List.of("q2", "q3", "q1"), namen(a));
    }

    @Test
    void q1ClipboardCutAndCopyArePastedOnce() {
        waehleKategorie(a);
        tb.copy();
        // Categories cannot be copied: a message appears and the clipboard stays empty.
        assertTrue(messages.contains("Kopieren von Kategorien ist nicht möglich!"));
        assertNull(tb.getCopyObject());

        tree.selectQuestion(tree.getSelCat().getQuestions().get(0));
        // Cut marks the clipboard entry; pasting it into B moves q1 out of A and empties the
        // clipboard, so a second paste only reports an empty clipboard.
        tb.cut();
        assertTrue(tb.getCopyObject().isCut());
        waehleKategorie(b);
        tb.paste();
        assertNull(tb.getCopyObject());
        assertEquals(List.of("q2", "q3"), namen(a));
        assertEquals(List.of("q1"), namen(b));
        tb.paste();
        assertTrue(messages.contains("Die Zwischenablage ist leer!"));
        assertEquals(List.of("q1"), namen(b));

        waehleKategorie(a);
        tree.selectQuestion(tree.getSelCat().getQuestions().get(1));
        tb.copy();
        waehleKategorie(b);
        tree.selectQuestion(tree.getSelCat().getQuestions().get(0));
        // Copying q3 onto B with q1 selected inserts the copy after q1; the copy has a new id
        // while A keeps its q3.
        tb.paste();                           // behind the selected question of B
        assertEquals(List.of("q2", "q3"), namen(a));
        assertEquals(List.of("q1", "q3"), namen(b));
        em.clear();
        assertNotEquals(q3.getId(), em.find(Category.class, b.getId()).getQuestions().get(1).getId());

        // a cut category moves into the selected one
        waehleKategorie(b);
        // Cutting category B and pasting with A selected makes B a child of A.
        tb.cut();
        waehleKategorie(a);
        tb.paste();
        assertEquals(List.of("A"), kinder(top));
        assertEquals(List.of("B"), kinder(a));
    }

    @Test
    void q1DeleteAndPasteAfterTheSelectionWasClearedDoNothing() {
        waehleKategorie(a);
        // After clearSelection, delete and paste act on nothing and top keeps A and B.
        tb.clearSelection();
        tb.delete();
        tb.paste();
        assertEquals(List.of("A", "B"), kinder(top));
    }

    /**
     * Builds a test with one group and one question per argument, with points 0, 1, 2 and so on to
     * trace row order, and questions alternating q1 and q2; equal non-null numbers share one
     * FragenGruppe through computeIfAbsent. gruppe(null, 1, 1, null, 1) gives rows with points 1,
     * 2 and 4 in group 1. The group's node becomes the selected test node.
     */
    TestGruppe gruppe(Integer... fragenGruppen) throws Exception {
        utx.begin();
        Map<Integer, FragenGruppe> fg = new HashMap<>();
        daten.database.Test t = new daten.database.Test();
        TestGruppe g = new TestGruppe();
        g.setTest(t);
        t.getTestGruppe().add(g);
        int i = 0;
        for (Integer nr : fragenGruppen) {
            TestFrage tf = new TestFrage();
            tf.setQuestion(i % 2 == 0 ? q1 : q2);
            tf.setPoints(i++);
            if (nr != null) tf.setGruppeVonFragen(fg.computeIfAbsent(nr, k -> { FragenGruppe f = new FragenGruppe(); f.setNr(k); em.persist(f); return f; }));
            tf.setTestGruppe(g);
            g.getTestFragen().add(tf);
        }
        em.persist(t);
        utx.commit();
        TestTreeNode node = new TestTreeNode("gruppe", "Gruppe", null);
        node.setTestGruppe(g);
        testTree.setSelectedTestNode(node);
        return g;
    }

    /**
     * Points of the group's questions in stored order, which trace the rows made by gruppe.
     */
    List<Double> punkte(TestGruppe g) {
        em.clear();
        return em.find(TestGruppe.class, g.getId()).getTestFragen().stream().map(TestFrage::getPoints).collect(Collectors.toList());
    }

    @Test
    void q2DropIntoAForeignQuestionGroupMovesBeforeIt() throws Exception {
        // as dropped: [none, G1, G1, X (dropped at 3), G1] -> X goes before the run of G1
        TestGruppe g = gruppe(null, 1, 1, null, 1);
        // The rows carry points 0 to 4; after dropping row 0 at index 3 the saved order is 0, 3,
        // 1, 2, 4.
        qList.onTestRowReorder(new ReorderEvent(TABELLE, AJAX, 0, 3));
        assertEquals(List.of(0.0, 3.0, 1.0, 2.0, 4.0), punkte(g));
        // dropped at the end or into its own group: the order stays, the group is saved
        g = gruppe(null, 1, 1, 1);
        // Four rows with rows 1 to 3 in group 1: dropping row 0 at index 2 leaves the points 0, 1,
        // 2, 3.
        qList.onTestRowReorder(new ReorderEvent(TABELLE, AJAX, 0, 2));
        assertEquals(List.of(0.0, 1.0, 2.0, 3.0), punkte(g));

        // a category list is saved in the order the table left it
        waehleKategorie(a);
        // The in-memory list of A is reversed and onRowReorder stores that order, giving q3, q2,
        // q1.
        Collections.reverse(tree.getSelCat().getQuestions());
        qList.onRowReorder(new ReorderEvent(TABELLE, AJAX, 0, 2));
        assertEquals(List.of("q3", "q2", "q1"), namen(a));
    }

    @Test
    void q1TestQuestionsMoveAndAreCutIntoAnotherGroup() throws Exception {
        TestGruppe g1 = gruppe(null, null, null);
        TestTreeNode n1 = testTree.getSelectedTestNode();
        testTree.selectTestQuestion(g1.getTestFragen().get(0));
        // The first question, with points 0, moves down one place, giving 1, 0, 2.
        tb.move(1);
        assertEquals(List.of(1.0, 0.0, 2.0), punkte(g1));
        // The cut question is pasted after the only question of a new group, so g2 holds points 0
        // and 0, g1 keeps 1 and 2, and the clipboard is emptied.
        tb.cut();
        TestGruppe g2 = gruppe((Integer) null);
        testTree.selectTestQuestion(testTree.getSelectedTestNode().getTestGruppe().getTestFragen().get(0));
        tb.paste();
        assertEquals(List.of(0.0, 0.0), punkte(g2));
        assertEquals(List.of(1.0, 2.0), punkte(g1));
        assertNull(tb.getCopyObject());
        testTree.setSelectedTestNode(n1);
        testTree.selectTestQuestion(n1.getTestGruppe().getTestFragen().get(0));
        // Deleting the first question left in g1 leaves only points 2.
        tb.delete();
        assertEquals(List.of(2.0), punkte(g1));
    }

    @Test
    void q1ATestIsPastedIntoItsFolderBesideAGradeBookTest() throws Exception {
        utx.begin();
        LehrerKlasse lk = new LehrerKlasse();
        lk.setUser(login.getUser());
        em.persist(lk);
        Activities ordner = new Activities();
        ordner.setLehrerKlasse(lk);
        em.persist(ordner);
        // The teacher class gets one folder holding T1, and two tests outside any folder.
        for (String name : new String[] {"T1", "Beurteilung", "Beurteilung2"}) { // the grade book's tests lie in no folder
            Activity a = new Activity();
            a.setName(name);
            a.setIdLk(lk.getId());
            if (name.equals("T1")) { a.setParent(ordner); ordner.getActivities().add(a); }
            em.persist(a);
        }
        utx.commit();
        testTree.init();
        // The first child of the root is the teacher class and its first child the folder; copying
        // T1 onto the folder selects the new node "Kopie von T1".
        TestTreeNode ordnerNode = (TestTreeNode) testTree.getRoot().getChildren().get(0).getChildren().get(0);
        kopiere((TestTreeNode) ordnerNode.getChildren().get(0), ordnerNode);
        assertEquals(List.of(), messages);
        assertEquals("Kopie von T1", testTree.getSelectedTestNode().getName());
        // a grade-book test is cut into the folder, the other one is deleted
        for (String name : new String[] {"Beurteilung", "Beurteilung2"}) {
            TestTreeNode n = (TestTreeNode) testTree.getRoot().getChildren().get(0).getChildren().stream()
                    .filter(x -> name.equals(((TestTreeNode) x).getName())).findFirst().get();
            testTree.setSelectedTestNode(n);
            tb.setSelection(SelTree.Test, n);
            if (name.equals("Beurteilung2")) { tb.delete(); continue; }
            tb.cut();
            // The folder node is looked up from the root again each round, not reused from before
            // the cut.
            ordnerNode = (TestTreeNode) testTree.getRoot().getChildren().get(0).getChildren().get(0);
            testTree.setSelectedTestNode(ordnerNode);
            tb.setSelection(SelTree.Test, ordnerNode);
            tb.paste();
        }
        assertEquals(List.of(), messages);
        // The folder holds T1, its copy and the pasted Beurteilung; with Beurteilung2 deleted the
        // teacher class has three activities.
        assertEquals(java.util.Set.of("T1", "Kopie von T1", "Beurteilung"), new java.util.HashSet<>(em.createQuery(
                "SELECT a.name FROM Activity a WHERE a.parent.id = :id", String.class).setParameter("id", ordner.getId()).getResultList()));
        assertEquals(3L, em.createQuery("SELECT COUNT(a) FROM Activity a WHERE a.idLk = :id", Long.class).setParameter("id", lk.getId()).getSingleResult());
    }

    @Test
    void q1AGradeBookTestCopiedOntoItsClassIsASecondTestOfThatTeacherClass() throws Exception {
        utx.begin();
        Schule s = new Schule();
        em.persist(s);
        Abteilung ab = new Abteilung();
        ab.setSchule(s);
        em.persist(ab);
        Klasse k = new Klasse();
        k.setAbteilung(ab);
        em.persist(k);
        // A teacher class of the test's teacher for a class that belongs to a department of a
        // school, with one grade book entry named SA.
        LehrerKlasse lk = new LehrerKlasse(login.getUser(), k, null);
        em.persist(lk);
        KlassenBeurteilung kb = new KlassenBeurteilung();
        kb.setLehrerKlasse(lk);
        kb.setName("SA");
        em.persist(kb);
        utx.commit();
        melnoRa.dialoge.CreateTest ct = new melnoRa.dialoge.CreateTest();
        inject(ct, "em", em);
        inject(ct, "utx", utx);
        // createTestKB builds a test activity for the grade book entry, found through its activity
        // id.
        Activity test = em.find(Activity.class, ct.createTestKB(kb.getId()).getIdActivity());
        utx.begin();
        em.remove(kb); // its link to the test: the clean-up of a school year (S3) deletes the activities of every year
        TestFrage tf = new TestFrage();
        tf.setQuestion(q1);
        // q1 goes into the first group of that test, linked on both sides.
        tf.setTestGruppe(test.getTest().getTestGruppe().get(0));
        tf.getTestGruppe().getTestFragen().add(tf);
        em.persist(tf);
        utx.commit();
        testTree.init();
        // The first child of the root is the class; its first child, the test SA, is copied onto
        // the class itself.
        TestTreeNode klasse = (TestTreeNode) testTree.getRoot().getChildren().get(0);
        kopiere((TestTreeNode) klasse.getChildren().get(0), klasse);
        assertEquals(List.of(), messages);
        em.clear();
        // Both tests lie outside any folder; ordered by id, the copy comes second and must hold q1
        // as well.
        List<Activity> tests = em.createQuery("SELECT a FROM Activity a WHERE a.idLk = :id AND a.parent IS NULL ORDER BY a.id", Activity.class)
                .setParameter("id", lk.getId()).getResultList();
        assertEquals(List.of("SA", "Kopie von SA"), tests.stream().map(Activity::getName).collect(Collectors.toList()));
        assertEquals(List.of(q1.getId()), tests.get(1).getTest().getTestGruppe().get(0).getTestFragen().stream()
                .map(f -> f.getQuestion().getId()).collect(Collectors.toList()));
    }

    @Test
    void p1AddRemoveConfigureAndSavePlugins() throws Exception {
        // The temp paths are static, so they stay set for any test run after this one.
        ConfigApplication.tempFilePath = Files.createTempDirectory("plugins").toString();
        ConfigApplication.tempWebPath = "/temp";
        // Opening q1 gives one sub-question, and posting its cloze text back leaves that count at
        // one.
        web.showQuestion(q1.getId());
        // as the page posts the opened (calculated) question: its text leaves its part, a dataset can be added
        assertEquals(1, web.getQ().getSubQuestions().size());
        web.setClozeText(web.getClozeText());
        assertEquals(1, web.getQ().getSubQuestions().size());
        // A dataset R with range 1-10 and unit Ohm can be added, then the preview is painted.
        assertNotNull(web.getQ().addNewDataset("R", "1-10", "Ohm"));
        web.paintVorschau();
        PluginHandler plugin = new PluginHandler();
        inject(plugin, "moodleWeb", web);
        plugin.loadPlugins();
        // loadPlugins queues the script that opens the plugin dialog.
        assertTrue(scripts().contains("openDialog('pluginDial');"));
        for (String typ : new String[] {"TemplateInputAndConf", "MultiMeter", "Uhr"}) {
            plugin.setPluginTyp(typ);
            plugin.addPlugin();
        }
        // Each added plugin is named Plugin plus its count, in the order added.
        assertEquals(List.of("Plugin1", "Plugin2", "Plugin3"), new ArrayList<>(plugin.getPluginList().keySet()));
        plugin.removePlugin(new AjaxBehaviorEvent(ENTFERNEN, AJAX));
        assertEquals(List.of("Plugin1", "Plugin2"), new ArrayList<>(plugin.getPluginList().keySet()));

        QuestionPlugin vorlage = plugin.getPluginList().get("Plugin1");
        // Configuring the template plugin selects its confDial view and opens the dialog with the
        // type's name in its title.
        plugin.configPlugin(vorlage);
        assertEquals("template/confDial.xhtml", plugin.getConfDialView());
        assertTrue(scripts().contains("openDialogWithHelp('piConfDialog', 'TemplateInputAndConf Konfiguration');"), scripts().toString());
        // The answer set on confTemplate, the bean the Request resolves, is stored as Plugin1's
        // parameters.
        confTemplate.setAnswer("farbe=rot");
        plugin.storePluginParams();

        QuestionPlugin mm = plugin.getPluginList().get("Plugin2");
        // Setting the temp config to "Ux" and calling pluginChange renders an image below the temp
        // web path.
        mm.setTempConfig("Ux");
        plugin.pluginChange(mm);
        assertTrue(plugin.getPluginImage().startsWith("<img src=\"/temp/tmp"), plugin.getPluginImage());

        plugin.ok();
        // ok writes each plugin as a bracketed entry with name, type and quoted config, adds a
        // dataset Ux and queues the plugins' context menus.
        assertEquals("[PI Plugin1 TemplateInputAndConf \"farbe=rot\"],[PI Plugin2 MultiMeter \"Ux\"]", web.getQ().getPlugins());
        assertNotNull(web.getQ().getDataset("Ux"));
        assertTrue(scripts().stream().anyMatch(s -> s.startsWith("initPluginContextMenues('Plugin: Plugin1(TemplateInputAndConf)")), scripts().toString());
        plugin.onClose();
    }
}
