/*
 * Drives LoadSaveCategoryServiceJSF against the test database. Each test builds category trees
 * with questions, a competence and per-user rights inside transactions, then reads the tree back
 * as DTOs. It checks counts, rights, child order, moves, renames, inserts, deletes and the removal
 * of questions. Each test instance has its own EntityManager and transaction. A timestamp suffix
 * keeps this run's names apart from data already in the shared database, and em.clear between
 * steps makes each check read what was stored.
 */
package at.letto.database.service;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.TestDatabase;
import at.letto.category.dto.CategoryDTO;
import at.letto.category.dto.CategoryTreeDto;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.UserRights;
import at.letto.user.dto.UserDto;
import daten.database.Category;
import daten.database.Kompetenz;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleRechte;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.TestFrage;
import daten.database.User;
import java.util.List;
import java.util.stream.Collectors;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import org.junit.jupiter.api.Test;

/** Job Q11: the category tree of a user and its changes, on the MariaDB test database. */
class LoadSaveCategoryServiceJSFTest {

    /**
     * The service shares this EntityManager and transaction, so the test's own changes and the
     * service's changes meet in the same context.
     */
    final EntityManager em = TestDatabase.createEntityManager();
    final UserTransaction utx = TestDatabase.transactionOf(em);
    final LoadSaveCategoryServiceJSF service = new LoadSaveCategoryServiceJSF(em, utx, null);
    /**
     * The suffix comes from System.nanoTime, so names from one run differ from those of earlier
     * runs.
     */
    final String n = "" + System.nanoTime();

    /**
     * Links the new category to its parent on both sides and persists it. It needs an open
     * transaction, which its callers begin.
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
     * Makes the same two-sided link for a question and also needs an open transaction.
     */
    Question frage(Category c) {
        Question q = new Question(QuestionType.MoodleCalculated);
        q.setName("Frage " + n);
        q.setCategory(c);
        c.getQuestions().add(q);
        em.persist(q);
        return q;
    }

    /**
     * Opens and commits its own transaction, so it must be called while none is open.
     */
    User user() throws Exception {
        utx.begin();
        User u = new User();
        u.setName("lehrer" + n);
        em.persist(u);
        utx.commit();
        return u;
    }

    /**
     * A minimal user DTO that carries only the id, the name and the admin flag.
     */
    static UserDto dto(User u, boolean admin) {
        UserDto d = new UserDto();
        d.setId(u.getId());
        d.setName(u.getName());
        d.setAdmin(admin);
        return d;
    }

    /**
     * Finds a node by id and casts it; orElseThrow throws NoSuchElementException when the tree
     * lacks the id.
     */
    CategoryTreeDto knoten(List<CategoryDTO> baum, int id) {
        return (CategoryTreeDto) baum.stream().filter(c -> c.getId() == id).findFirst().orElseThrow();
    }

    /**
     * Keeps the stream order, so the list shows the children in the order the tree returns them;
     * nodes with no parent are skipped.
     */
    List<Integer> kinder(List<CategoryDTO> baum, Category parent) {
        return baum.stream().filter(c -> c.getIdParent() != null && c.getIdParent() == parent.getId())
                .map(CategoryDTO::getId).collect(Collectors.toList());
    }

    @Test
    void q11TreeWithCountsAndRightsThenMoveRenameInsertDeleteAndRemoveQuestions() throws Exception {
        User u = user();
        utx.begin();
        Kompetenz k = new Kompetenz();
        k.setKompetenz("Ohmsches Gesetz " + n);
        em.persist(k);
        Category root = kategorie(null, "Wurzel" + n);
        Category haupt = kategorie(root, "Elektro" + n);
        Category a = kategorie(haupt, "A" + n);
        Category b = kategorie(haupt, "B" + n);
        Category a1 = kategorie(a, "A1" + n);
        a.setKomp(k);
        frage(a);
        frage(a);
        // Gives this user change and insert rights on A but no delete right, as the asserts on A
        // read back.
        MoodleRechte r = new MoodleRechte(u, true, false, true);
        r.setCategory(a);
        a.getRechte().add(r);
        utx.commit();
        // Clearing the context makes the service load everything from the database.
        em.clear();

        List<CategoryDTO> baum = service.getTreeCategories(u.getId());
        CategoryTreeDto ta = knoten(baum, a.getId());
        assertEquals("A" + n, ta.getName());
        assertEquals(haupt.getId(), ta.getIdParent());
        assertEquals(2, ta.getAnzQuestions());
        assertEquals("Ohmsches Gesetz " + n, ta.getKompetenz());
        assertTrue(ta.isQChange());
        assertFalse(ta.isQDelete());
        assertTrue(ta.isQInsert());
        CategoryTreeDto tb = knoten(baum, b.getId());
        // B has no rights row for the user, so all three flags are false.
        assertEquals(0, tb.getAnzQuestions());
        assertFalse(tb.isQChange() || tb.isQDelete() || tb.isQInsert());
        assertEquals(List.of(a.getId(), b.getId()), kinder(baum, haupt));

        // drag A1 to the first place below the main category: it becomes global, the user gets all rights
        assertTrue(service.moveCategory(haupt.getId(), a.getId(), a1.getId(), 0, em.find(User.class, u.getId())));
        baum = service.getTreeCategories(u.getId());
        assertEquals(List.of(a1.getId(), a.getId(), b.getId()), kinder(baum, haupt));
        CategoryTreeDto ta1 = knoten(baum, a1.getId());
        assertTrue(ta1.isGlobalCategory());
        assertTrue(ta1.isQChange() && ta1.isQDelete() && ta1.isQInsert());

        // saveCategoryName returns null on success.
        assertNull(service.saveCategoryName(b.getId(), "B neu" + n));
        CategoryServiceInfo neu = service.insertCat(haupt.getId(), "Mess/Technik" + n, false, dto(u, true));
        assertTrue(neu.isSuccess());
        baum = service.getTreeCategories(u.getId());
        assertEquals("B neu" + n, knoten(baum, b.getId()).getName());
        // The "/" in the new name is stored as "-", and the new category is appended after the
        // existing children.
        assertEquals("Mess-Technik" + n, knoten(baum, neu.getValue()).getName());
        assertEquals(List.of(a1.getId(), a.getId(), b.getId(), neu.getValue()), kinder(baum, haupt));

        // B is the third child of the main category
        CategoryServiceInfo del = service.deleteCategory(b.getId(), false, dto(u, true));
        assertTrue(del.isSuccess(), del.getErrMsg());
        // The returned value 2 matches B's zero-based position among the children of the main
        // category.
        assertEquals(2, del.getValue());
        em.clear();
        assertNull(em.find(Category.class, b.getId()));

        utx.begin();
        // delAllQuestions runs inside a transaction opened around it.
        service.delAllQuestions(a.getId());
        utx.commit();
        assertEquals(0, knoten(service.getTreeCategories(u.getId()), a.getId()).getAnzQuestions());
    }

    @Test
    void rightsFollowThePathOfTheCategory() {
        // These categories are built in memory only and never persisted; the root has no name and
        // does not show up in the path.
        Category root = new Category();
        Category lehrer = new Category();
        lehrer.setName("Lehrer");
        lehrer.setParent(root);
        Category max = new Category();
        max.setName("Max");
        max.setParent(lehrer);
        Category mechanik = new Category();
        mechanik.setName("Mechanik");
        mechanik.setParent(max);
        assertEquals("Lehrer/Max/Mechanik", service.getCategoryPath(mechanik));

        UserDto u = new UserDto();
        u.setId(7);
        u.setName("MAX");
        Question eigene = new Question(QuestionType.MoodleCalculated);
        eigene.setIdUser(7);
        Question fremde = new Question(QuestionType.MoodleCalculated);
        fremde.setIdUser(8);
        // Without a user the result is NoRights.
        assertEquals(UserRights.NoRights, service.checkRights(mechanik, null, null, null, em));
        // The name check ignores case, so "MAX" matches the category "Max". At its parent "Lehrer"
        // the user gets MainCategory, and inside his own category he gets Owner.
        assertEquals(UserRights.MainCategory, service.checkRights(lehrer, u, null, null, em));
        assertEquals(UserRights.Owner, service.checkRights(mechanik, u, null, null, em));
        assertEquals(UserRights.Owner, service.checkRights(mechanik, u, eigene, null, em));
        // A question of another user id inside one's own category gives Owner_foreign_Question.
        assertEquals(UserRights.Owner_foreign_Question, service.checkRights(mechanik, u, fremde, null, em));
        u.setName("Eva");
        // A user whose name matches no category on the path gets null rather than NoRights.
        assertNull(service.checkRights(mechanik, u, null, null, em));
    }

    @Test
    void removingQuestionsWalksTheSubcategoriesTakesDatasetsAndFilesAndKeepsThoseOfATest() throws Exception {
        utx.begin();
        Category root = kategorie(null, "Wurzel" + n);
        Category c = kategorie(root, "C" + n);
        Category s = kategorie(c, "S" + n);
        Question frei = frage(c);
        // frei gets a dataset definition and a text with a file, and is persisted again after
        // these are attached.
        MoodleDatasetDefinition ds = new MoodleDatasetDefinition(frei, "U", "1-10", "V");
        frei.getDatasetDefinitions().add(ds);
        MoodleText text = new MoodleText(frei);
        frei.getMoodleTexte().add(text);
        MoodleFile bild = new MoodleFile(text);
        text.getFiles().add(bild);
        em.persist(frei);
        Question unten = frage(s);
        // imTest is referenced by a TestFrage, so the removal has to keep it.
        Question imTest = frage(c);
        TestFrage tf = new TestFrage();
        tf.setQuestion(imTest);
        em.persist(tf);
        utx.commit();
        em.clear();

        utx.begin();
        service.delAllQuestions(c.getId());
        utx.commit();
        em.clear();
        assertNull(em.find(Question.class, frei.getId()));
        // the database deletes the datasets and the files of the texts
        assertEquals(0L, em.createQuery("select count(d) from MoodleDatasetDefinition d where d.id = :id").setParameter("id", ds.getId()).getSingleResult());
        assertEquals(0L, em.createQuery("select count(f) from MoodleFile f where f.id = :id").setParameter("id", bild.getId()).getSingleResult());
        // The question in the subcategory S is removed too, so the removal walks below C.
        assertNull(em.find(Question.class, unten.getId()));
        Question behalten = em.find(Question.class, imTest.getId());
        assertNotNull(behalten);
        // The question used in a test survives but loses its category, and C ends up with no
        // questions.
        assertNull(behalten.getCategory());
        assertTrue(em.find(Category.class, c.getId()).getQuestions().isEmpty());
    }

    @Test
    void insertDeleteAndMoveKeepTheirRules() throws Exception {
        User u = user();
        utx.begin();
        Category root = kategorie(null, "Wurzel" + n);
        Category haupt = kategorie(root, "Haupt" + n);
        Category a = kategorie(haupt, "A" + n);
        Category a1 = kategorie(a, "A1" + n);
        Category b = kategorie(haupt, "B" + n);
        utx.commit();
        em.clear();

        CategoryServiceInfo leer = service.insertCat(haupt.getId(), " ", false, dto(u, false));
        assertFalse(leer.isSuccess());
        assertEquals("Es kann keine namenlose Kategorie eingefügt werden!", leer.getErrMsg());

        // moved deeper than directly below a main category: stays as it is, no rights are given
        assertTrue(service.moveCategory(a.getId(), haupt.getId(), b.getId(), 5, em.find(User.class, u.getId())));
        List<CategoryDTO> baum = service.getTreeCategories(u.getId());
        assertEquals(List.of(a1.getId(), b.getId()), kinder(baum, a));
        CategoryTreeDto tb = knoten(baum, b.getId());
        assertFalse(tb.isGlobalCategory());
        assertFalse(tb.isQChange() || tb.isQDelete() || tb.isQInsert());

        // a category with subcategories is deleted only with force, then with all of them
        em.clear();
        CategoryServiceInfo ohne = service.deleteCategory(a.getId(), false, dto(u, true));
        assertFalse(ohne.isSuccess());
        assertTrue(ohne.getErrMsg().startsWith("Fehler beim Löschen der Kategorie: "), ohne.getErrMsg());
        em.clear();
        assertNotNull(em.find(Category.class, a.getId()));
        CategoryServiceInfo mit = service.deleteCategory(a.getId(), true, dto(u, true));
        assertTrue(mit.isSuccess(), mit.getErrMsg());
        // With force the value is 0, which is A's position among the children of Haupt, and A, A1
        // and B are all deleted.
        assertEquals(0, mit.getValue());
        em.clear();
        assertNull(em.find(Category.class, a.getId()));
        assertNull(em.find(Category.class, a1.getId()));
        assertNull(em.find(Category.class, b.getId()));
    }

    @Test
    void aTeacherInsertsAndDeletesOnlyBelowTheCategoryOfHisName() throws Exception {
        User u = user();
        utx.begin();
        // The nested calls build the root, the main category, and the teacher's own category named
        // exactly as the user.
        Category haupt = kategorie(kategorie(null, "Wurzel" + n), "Mathe" + n);
        Category eigen = kategorie(haupt, u.getName());
        // These are categories below another teacher's category and below a name that only starts
        // with the user's name.
        Category fremd = kategorie(kategorie(haupt, "anton" + n), "Geometrie");
        Category aehnlich = kategorie(kategorie(haupt, u.getName() + "a"), "Algebra");
        utx.commit();
        em.clear();
        for (Category c : new Category[] {fremd, aehnlich}) {
            // A non-admin may neither insert nor delete there; the delete returns the fixed rights
            // message and the category remains.
            assertFalse(service.insertCat(c.getId(), "Neu", false, dto(u, false)).isSuccess());
            CategoryServiceInfo del = service.deleteCategory(c.getId(), false, dto(u, false));
            assertEquals("Sie haben nicht die Berechtigung zum Löschen in dieser Kategorie!", del.getErrMsg());
            em.clear();
            assertNotNull(em.find(Category.class, c.getId()));
        }
        // Below the category named as the user, both the insert and the delete of the new child
        // succeed.
        CategoryServiceInfo neu = service.insertCat(eigen.getId(), "Neu", false, dto(u, false));
        assertTrue(neu.isSuccess(), neu.getErrMsg());
        assertTrue(service.deleteCategory(neu.getValue(), false, dto(u, false)).isSuccess());
    }

    @Test
    void anEmptyTopCategoryIsDeleted() throws Exception {
        utx.begin();
        Category oben = kategorie(null, "Oben" + n);
        utx.commit();
        em.clear();
        // An admin can delete a category with no parent and no children; user() runs its own
        // transaction here because none is open.
        CategoryServiceInfo del = service.deleteCategory(oben.getId(), false, dto(user(), true));
        assertTrue(del.isSuccess(), del.getErrMsg());
        em.clear();
        assertNull(em.find(Category.class, oben.getId()));
    }
}
