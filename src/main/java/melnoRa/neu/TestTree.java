/*
 * Builds and edits a tree of the logged-in teacher's tests, with class, folder, test and group
 * levels, and keeps the selected node and test question for the toolbar and the question editor.
 * init loads the tree from the database, and getRoot calls it on first use. Every change runs in
 * its own user transaction and is merged into the database. After a test is deleted or pasted, the
 * tree is rebuilt by init or update. Test questions are reordered, deleted or pasted in the
 * selected group's list, and saveTestGruppe then writes that list and swaps the node's group for
 * the merged copy.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.LehrerKlasse;
import daten.database.Question;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;
import melnoRa.CopyObject;
import melnoRa.LettoWeb;

import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

/** The tree of the teacher's tests: teacher-class, folder (Activities), test (Activity), group of the test. */
@Named
@SessionScoped
public class TestTree implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private Login login;
    @Inject
    private Toolbar tb;
    @Inject
    private LettoWeb moodleWeb;

    /**
     * Built by init and replaced on each rebuild, so nodes held elsewhere belong to the old tree
     * after deleteSelected or update.
     */
    private TestTreeNode root;
    private TestTreeNode selectedTestNode;
    /**
     * Holds a question only while a group node is selected; onNodeSelect and init reset it to
     * null.
     */
    private TestFrage selectedTestQuestion;

    /**
     * Reads the teacher-classes of the logged-in user in id order, and for each one its folders
     * and their tests. The tests with this class's idLk and no parent are added last. Both the
     * selected node and the selected question are cleared.
     */
    public void init() {
        root = new TestTreeNode("root", "", null);
        List<LehrerKlasse> lks = em.createQuery("SELECT lk FROM LehrerKlasse lk WHERE lk.user.id = :id ORDER BY lk.id", LehrerKlasse.class)
                .setParameter("id", login.getUser().getId()).getResultList();
        for (LehrerKlasse lk : lks) {
            // A teacher-class without a class is labelled by its own id.
            TestTreeNode k = new TestTreeNode("klasse", lk.getKlasse() == null ? "" + lk.getId() : lk.getKlasse().getName(), root);
            k.setLehrerKlasse(lk);
            for (Activities f : em.createQuery("SELECT a FROM Activities a WHERE a.lehrerKlasse.id = :id ORDER BY a.id", Activities.class)
                    .setParameter("id", lk.getId()).getResultList()) {
                TestTreeNode fn = new TestTreeNode("ordner", f.getName(), k);
                fn.setActivities(f);
                for (Activity a : f.getActivities()) testNode(a, fn);
            }
            // the tests the grade book makes lie in no folder: they hang at the class
            for (Activity a : em.createQuery("SELECT a FROM Activity a WHERE a.idLk = :id AND a.parent IS NULL ORDER BY a.id", Activity.class)
                    .setParameter("id", lk.getId()).getResultList()) testNode(a, k);
        }
        selectedTestNode = null;
        selectedTestQuestion = null;
    }

    /**
     * The test node is created even when the activity has no test; it then simply has no group
     * children.
     */
    private void testNode(Activity a, TestTreeNode parent) {
        TestTreeNode an = new TestTreeNode("test", a.getName(), parent);
        an.setActivity(a);
        if (a.getTest() == null) return;
        // Groups are labelled by position, for example "Gruppe 1" and "Gruppe 2", so the labels
        // change when a group before them is removed.
        int nr = 1;
        for (TestGruppe g : a.getTest().getTestGruppe()) {
            TestTreeNode gn = new TestTreeNode("gruppe", "Gruppe " + nr++, an);
            gn.setTestGruppe(g);
        }
    }

    public TreeNode getRoot() {
        if (root == null) init();
        return root;
    }

    public TestTreeNode getSelectedTestNode() {
        return selectedTestNode;
    }

    public void setSelectedTestNode(TestTreeNode node) {
        selectedTestNode = node;
    }

    public TestFrage getSelectedTestQuestion() {
        return selectedTestQuestion;
    }

    /** A node of the test tree was clicked: a group lists its questions. */
    public void onNodeSelect(NodeSelectEvent event) {
        selectedTestNode = (TestTreeNode) event.getTreeNode();
        selectedTestQuestion = null;
        tb.setSelection(SelTree.Test, selectedTestNode);
    }

    /** A question of the selected group was clicked: it is opened in the editor. */
    public void selectTestQuestion(TestFrage tf) {
        selectedTestQuestion = tf;
        tb.setSelection(SelTree.TestQuestion, tf);
        // Loads the question that the test question refers to into the session's editor, so edits
        // there change the question and not the test question.
        moodleWeb.showQuestion(tf.getQuestion().getId());
    }

    private TestGruppe selGruppe() {
        return selectedTestNode == null ? null : selectedTestNode.getTestGruppe();
    }

    /**
     * Moves the selected question within its group. In a group of 4, p=2 with delta=-1 moves it to
     * index 1, while p=3 with delta=1 only shows a warning.
     */
    public void moveTestQuestion(int delta) {
        TestGruppe g = selGruppe();
        if (g == null || selectedTestQuestion == null) return;
        int p = g.getTestFragen().indexOf(selectedTestQuestion);
        if (p < 0 || p + delta < 0 || p + delta >= g.getTestFragen().size()) {
            Msg.warn("Frage kann nicht mehr verschoben werden!", "");
            return;
        }
        // remove(p) shortens the list before add, so the target index p+delta is counted in the
        // shortened list.
        g.getTestFragen().add(p + delta, g.getTestFragen().remove(p));
        saveTestGruppe(g);
    }

    /** Saves the group with its questions in their order; the tree's node then holds the saved group. */
    public void saveTestGruppe(TestGruppe g) {
        try {
            utx.begin();
            // merge returns a managed copy, and g stays detached, so the node and the selection
            // must be moved over to the copy.
            TestGruppe m = em.merge(g);
            utx.commit();
            // The swap happens only when the saved group is the one in the selected node, compared
            // by reference; saving another group (the source of a cut) leaves the selection alone.
            if (selectedTestNode != null && selectedTestNode.getTestGruppe() == g) {
                selectedTestNode.setTestGruppe(m);
                // The selected question is found again by its position, assuming the merged list
                // keeps g's order.
                int p = g.getTestFragen().indexOf(selectedTestQuestion);
                selectedTestQuestion = p < 0 ? null : m.getTestFragen().get(p);
            }
        } catch (Exception e) {
            // On failure the in-memory list of g keeps the change that was not saved.
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Testgruppe konnte nicht gespeichert werden", e.getMessage());
        }
    }

    /** Builds the tree anew and selects the node of the activity (or of its folder). */
    public void update(Activities parent, Activity a) {
        // Rebuilds the tree, then looks at every child of every class node, which is either a
        // folder node or a test node lying in no folder.
        init();
        for (TreeNode k : root.getChildren())
            for (TreeNode f : k.getChildren()) {
                TestTreeNode fn = (TestTreeNode) f;
                if (a != null && fn.getActivity() != null && fn.getActivity().getId() == a.getId()) select(fn);
                if (fn.getActivities() == null) continue; // a test of the grade book, in no folder
                if (parent != null && fn.getActivities().getId() == parent.getId()) select(fn);
                // A matching test inside the folder is selected after the folder, so when both
                // match, the test node ends up selected.
                for (TreeNode n : f.getChildren())
                    if (a != null && ((TestTreeNode) n).getActivity().getId() == a.getId()) select((TestTreeNode) n);
            }
    }

    private void select(TestTreeNode n) {
        if (selectedTestNode != null) selectedTestNode.setSelected(false);
        selectedTestNode = n;
        n.setSelected(true);
        // Expands every ancestor of the node so the selected node is visible.
        for (TreeNode p = n.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
    }

    /** Deletes the selected test (with its groups) or the selected group of a test. */
    public void deleteSelected() {
        if (selectedTestNode == null) return;
        Activity a = selectedTestNode.getActivity();
        TestGruppe g = selectedTestNode.getTestGruppe();
        if (a == null && g == null) { Msg.err("Nur Tests und Testgruppen können gelöscht werden!", ""); return; }
        try {
            utx.begin();
            if (a != null) {
                // The activity is first removed from its folder's list, so the folder no longer
                // refers to it when it is removed.
                if (a.getParent() != null) em.merge(a.getParent()).getActivities().removeIf(x -> x.getId() == a.getId());
                Activity m = em.merge(a);
                Test t = m.getTest();
                // The activity is removed before its test.
                em.remove(m);
                if (t != null) em.remove(t);
            } else {
                // For a group, the group is only dropped from the merged test's list of groups.
                Test t = em.merge(g.getTest());
                t.getTestGruppe().removeIf(x -> x.getId() == g.getId());
            }
            utx.commit();
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Löschen nicht möglich", e.getMessage());
            // Returns before the rebuild, so the tree stays as it was when the delete fails.
            return;
        }
        init();
        tb.clearSelection();
    }

    public void delTestQuestion() {
        TestGruppe g = selGruppe();
        if (g == null || selectedTestQuestion == null) return;
        // The group list is changed in memory first and is written by saveTestGruppe.
        g.getTestFragen().remove(selectedTestQuestion);
        selectedTestQuestion = null;
        saveTestGruppe(g);
        tb.clearSelection();
    }

    public void copyTestQuestion(boolean cut) {
        if (selectedTestQuestion == null) { Msg.err("Es ist keine Testfrage ausgewählt!", ""); return; }
        // The source is the selected group; a cut paste takes the question out of it.
        tb.setCopyObject(new CopyObject(selectedTestQuestion, cut, selGruppe()));
    }

    public void copyActivity(boolean cut) {
        Activity a = selectedTestNode == null ? null : selectedTestNode.getActivity();
        if (a == null) { Msg.err("Es ist kein Test ausgewählt!", ""); return; }
        // The source is the test's folder, or null for a test lying in no folder.
        tb.setCopyObject(new CopyObject(a, cut, a.getParent()));
    }

    /**
     * Pastes the clipboard into the selected node: a question or test question into the selected
     * group (behind the selected test question), a test into the selected folder (or the folder of
     * the selected test), or at the selected class (or the class of a selected test in no folder).
     * Cut items leave their old place.
     */
    public void insertClipToTest() {
        CopyObject clip = tb.getCopyObject();
        // There must be a clipboard item and a selected node.
        if (clip == null || selectedTestNode == null) { Msg.warn("Die Zwischenablage ist leer!", ""); return; }
        Object o = clip.getObject();
        if (o instanceof Activity) { insertActivity((Activity) o, clip.isCut()); return; }
        TestGruppe g = selGruppe();
        if (g == null) { Msg.err("Fragen können nur in eine Testgruppe eingefügt werden!", ""); return; }
        Question q;
        // A plain question gets 1 point, while a test question keeps its points.
        double punkte = 1;
        if (o instanceof Question) q = (Question) o;
        else if (o instanceof TestFrage) {
            TestFrage alt = (TestFrage) o;
            q = alt.getQuestion();
            punkte = alt.getPoints();
            if (clip.isCut()) {
                TestGruppe from = (TestGruppe) clip.getFrom();
                // When source and target are the same group, the old entry is removed only in
                // memory and is saved with the target below. A different source group is saved on
                // its own first.
                if (from.getId() == g.getId()) g.getTestFragen().removeIf(x -> x.getId() == alt.getId());
                else {
                    from.getTestFragen().removeIf(x -> x.getId() == alt.getId());
                    saveTestGruppe(from);
                }
            }
        } else { Msg.err("Das kann nicht in einen Test eingefügt werden!", ""); return; }
        TestFrage tf = new TestFrage();
        tf.setQuestion(q);
        tf.setPoints(punkte);
        tf.setTestGruppe(g);
        // The new entry goes right after the selected question, for example at index 2 when index
        // 1 is selected; with no selection, indexOf gives -1 and the entry is appended.
        int p = g.getTestFragen().indexOf(selectedTestQuestion);
        g.getTestFragen().add(p < 0 ? g.getTestFragen().size() : p + 1, tf);
        saveTestGruppe(g);
    }

    private void insertActivity(Activity a, boolean cut) {
        Activity sel = selectedTestNode.getActivity();
        // The target folder is the selected folder or the selected test's folder. With a group
        // node selected, both the folder and lk stay null and the paste is refused.
        Activities ziel = selectedTestNode.getActivities() != null ? selectedTestNode.getActivities() : sel != null ? sel.getParent() : null;
        // on a class, or on a test in no folder, the test lands at the class in no folder, as the grade book's tests do
        TestTreeNode klasse = sel != null ? (TestTreeNode) selectedTestNode.getParent() : selectedTestNode;
        // A folder's teacher-class takes precedence over the class node's.
        LehrerKlasse lk = ziel != null ? ziel.getLehrerKlasse() : klasse.getLehrerKlasse();
        if (ziel == null && lk == null) { Msg.err("Tests können nur in einen Ordner oder eine Klasse eingefügt werden!", ""); return; }
        try {
            utx.begin();
            // The folder is merged inside the transaction so that adding the test to its list is
            // persisted.
            Activities z = ziel == null ? null : em.merge(ziel);
            Activity neu;
            if (cut) {
                // A cut test leaves its old folder and keeps its id and test.
                if (a.getParent() != null) em.merge(a.getParent()).getActivities().removeIf(x -> x.getId() == a.getId());
                neu = em.merge(a);
            } else {
                // A copy gets a new test with new groups and test questions, but each new test
                // question refers to the same Question, so the questions themselves are shared
                // with the original.
                neu = new Activity();
                neu.setName("Kopie von " + a.getName());
                neu.setActivityType(a.getActivityType());
                if (a.getTest() != null) {
                    Test t = new Test();
                    t.setActivity(neu);
                    t.neueGruppierung(); // every test has one (see updateDatabase)
                    for (TestGruppe g : a.getTest().getTestGruppe()) {
                        TestGruppe ng = new TestGruppe();
                        ng.setTest(t);
                        for (TestFrage f : g.getTestFragen()) {
                            TestFrage nf = new TestFrage();
                            nf.setQuestion(f.getQuestion());
                            nf.setPoints(f.getPoints());
                            nf.setGruppeVonFragen(f.getGruppeVonFragen());
                            nf.setTestGruppe(ng);
                            ng.getTestFragen().add(nf);
                        }
                        t.getTestGruppe().add(ng);
                    }
                    em.persist(t);
                    neu.setTest(t);
                }
                em.persist(neu);
            }
            // A null folder leaves the test at the class, in no folder.
            neu.setParent(z);
            if (lk != null) {
                neu.setIdLk(lk.getId());
                neu.setLehrerKlasse(em.find(LehrerKlasse.class, lk.getId())); // the read-only mapping of idLk, kept so in the cache
            }
            if (z != null) z.getActivities().add(neu);
            utx.commit();
            // Rebuilds the tree and selects the pasted test's node.
            update(z, neu);
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Test konnte nicht eingefügt werden", e.getMessage());
        }
    }
}
