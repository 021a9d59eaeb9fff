package melnoRa.neu;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import at.letto.ServerConfiguration;
import at.letto.database.service.CategoryServiceInfo;
import at.letto.database.service.LoadSaveCategoryServiceJSF;
import at.letto.user.dto.UserDto;
import daten.database.Category;
import daten.database.Question;
import letto.components.Msg;
import letto.login.Login;
import melnoRa.CopyObject;
import melnoRa.LettoWeb;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

/** The category tree of the question editor and its selection. */
@Named
@SessionScoped
public class TreeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Category selCat;
    private Question selQuestion;

    /** Marks the question in its category as the selection of the tree. */
    public void selectNodeQuestion(Category c, Question q) {
        getRoot(); // a tree built later (first page view) would clear the mark
        selCat = c;
        selQuestion = q;
    }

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

    private CategoryTreeNode root;
    private TreeNode selNode;

    public TreeService getTreeService() {
        return new TreeService(em, utx);
    }

    /** Builds the category tree of the login user anew; nothing is selected afterwards. */
    public void init() {
        root = getTreeService().buildTree(login.getUser().getId());
        selNode = null;
        selCat = null;
        selQuestion = null;
    }

    public TreeNode getRoot() {
        if (root == null) init();
        return root;
    }

    public TreeNode getSelNode() {
        return selNode;
    }

    public void setSelNode(TreeNode selNode) {
        this.selNode = selNode;
    }

    public Category getSelCat() {
        return selCat;
    }

    public Question getSelQuestion() {
        return selQuestion;
    }

    /** A category of the tree was clicked: its questions are listed. */
    public void onNodeSelect(NodeSelectEvent event) {
        selNode = event.getTreeNode();
        selCat = getTreeService().getCategory((CategoryTreeNode) selNode);
        selQuestion = null;
        tb.setSelection(SelTree.Kategorie, selCat);
    }

    /** A question of the list was clicked: it is opened in the editor. */
    public void selectQuestion(Question q) {
        selQuestion = q;
        tb.setSelection(SelTree.Question, q);
        moodleWeb.showQuestion(q.getId());
    }

    public void saveSelCat() {
        saveCat(selCat);
    }

    public void saveCat(Category c) {
        if (c == null) return;
        try {
            utx.begin();
            Category m = em.merge(c);
            utx.commit();
            if (c == selCat) selCat = m;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Kategorie konnte nicht gespeichert werden", e.getMessage());
        }
    }

    /** Builds the tree anew and selects the category of the node again. */
    public void reload_Tree(CategoryTreeNode node) {
        Integer id = node == null || node.getCategory() == null ? null : node.getCategory().getId();
        init();
        if (id == null) return;
        selNode = findNode(root, id);
        selCat = getTreeService().getCategory((CategoryTreeNode) selNode);
        for (TreeNode n = selNode; n != null; n = n.getParent()) n.setExpanded(true);
        if (selNode != null) selNode.setSelected(true);
    }

    private CategoryTreeNode findNode(TreeNode n, int id) {
        for (TreeNode c : n.getChildren()) {
            if (((CategoryTreeNode) c).getCategory().getId() == id) return (CategoryTreeNode) c;
            CategoryTreeNode f = findNode(c, id);
            if (f != null) return f;
        }
        return null;
    }

    /** Moves the selected question by delta places in the list of its category. */
    public void moveQuestion(int delta) {
        if (selCat == null || selQuestion == null) return;
        int p = selCat.getQuestions().indexOf(selQuestion);
        if (p < 0 || p + delta < 0 || p + delta >= selCat.getQuestions().size()) {
            Msg.warn("Frage kann nicht mehr verschoben werden!", "");
            return;
        }
        selCat.getQuestions().add(p + delta, selCat.getQuestions().remove(p));
        saveSelCat();
    }

    /** Pastes the clipboard's question behind the selected question. */
    public void moveQuestion() {
        if (selCat == null) return;
        int p = selCat.getQuestions().indexOf(selQuestion);
        pasteQuestion(p < 0 ? selCat.getQuestions().size() : p + 1);
    }

    /** Pastes the clipboard into the selected category: a cut category moves there, a question is added at the end. */
    public void moveClipToCategory() {
        CopyObject clip = tb.getCopyObject();
        if (selCat == null || clip == null) { Msg.warn("Die Zwischenablage ist leer!", ""); return; }
        if (clip.getObject() instanceof Category) {
            Category c = (Category) clip.getObject();
            if (clip.getFrom() == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"), ""); return; }
            if (!getTreeService().getCategoryService().moveCategory(selCat.getId(), ((Category) clip.getFrom()).getId(), c.getId(), -1, login.getUser()))
                Msg.err("Kategorie konnte nicht verschoben werden", "");
            init();
        } else pasteQuestion(selCat.getQuestions().size());
    }

    private void pasteQuestion(int pos) {
        CopyObject clip = tb.getCopyObject();
        if (clip == null || !(clip.getObject() instanceof Question)) { Msg.warn("In der Zwischenablage ist keine Frage!", ""); return; }
        Question q = (Question) clip.getObject();
        try {
            utx.begin();
            if (clip.isCut()) {
                Category from = em.merge((Category) clip.getFrom());
                from.getQuestions().remove(q);
                if (from.getId() == selCat.getId()) selCat.getQuestions().remove(q);
                q = em.merge(q);
            } else {
                q = q.clone();
                em.persist(q);
            }
            q.setCategory(selCat);
            selCat.getQuestions().add(Math.min(pos, selCat.getQuestions().size()), q);
            selCat = em.merge(selCat);
            utx.commit();
            reload_Tree((CategoryTreeNode) selNode); // the counts of the tree
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Frage konnte nicht eingefügt werden", e.getMessage());
        }
    }

    public void copyQuestion(boolean cut) {
        if (selQuestion == null) { Msg.err("Es ist keine Frage ausgewählt!", ""); return; }
        tb.setCopyObject(new CopyObject(selQuestion, cut, selCat));
    }

    public void cutCategory() {
        if (selCat == null) return;
        tb.setCopyObject(new CopyObject(selCat, true, selCat.getParent()));
    }

    /** Deletes the selected category if it is empty (the service refuses otherwise). */
    public void deleteCategory() {
        if (selCat == null) return;
        UserDto u = new UserDto();
        u.setId(login.getUser().getId());
        u.setName(login.getUser().getName());
        u.setAdmin(login.isAdmin());
        CategoryServiceInfo info = getTreeService().getCategoryService().deleteCategory(selCat.getId(), false, u);
        if (!info.isSuccess()) { Msg.err(info.getErrMsg(), ""); return; }
        init();
        tb.clearSelection();
    }

    /** Removes the selected question from its category; it is deleted unless a test uses it. */
    public void delQuestion() {
        if (selCat == null || selQuestion == null) return;
        try {
            utx.begin();
            selCat.getQuestions().remove(selQuestion);
            selCat = em.merge(selCat);
            Question q = em.merge(selQuestion);
            q.setCategory(null);
            if (!LoadSaveCategoryServiceJSF.questionInTest(q, em)) em.remove(q);
            utx.commit();
            selQuestion = null;
            tb.clearSelection();
            reload_Tree((CategoryTreeNode) selNode); // the counts of the tree
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Frage konnte nicht gelöscht werden", e.getMessage());
        }
    }
}
