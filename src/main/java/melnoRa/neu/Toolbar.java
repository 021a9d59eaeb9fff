/*
 * Session-scoped toolbar state that records what the user last selected in the category tree, the
 * test tree or a question list, and routes toolbar actions (move, delete, copy, cut, paste, help)
 * to the bean that owns that kind of element. The Selection inner object holds the current kind
 * and object, plus the last tree kind chosen, which getSelNode uses to find the tree node. Setting
 * a selection also re-binds the browser's copy/paste keys through a PrimeFaces script. A change of
 * logged-in user reloads both trees.
 */
package melnoRa.neu;

import at.letto.ServerConfiguration;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.Category;

import java.io.Serializable;

import javax.annotation.PostConstruct;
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
import melnoRa.HelpBean;
import melnoRa.LettoWeb;

import org.primefaces.PrimeFaces;
import org.primefaces.model.TreeNode;

@Named("tb")
@SessionScoped
public class Toolbar implements Serializable{

	private static final long serialVersionUID = 1L;
	@Inject
	private TreeBean tree;
	@Inject
	private TestTree testTree;
	@Inject
	private QuestionList qList;
	@Inject
	private LettoWeb moodleWeb;
	@Inject
	private HelpBean help;
	@Inject
	private Login login;
	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;
	private CopyObject copyObject;
	private Selection selection;

	/**
	 * Id of the user the trees were loaded for; checkUser compares it with the current login to
	 * detect a change of user.
	 */
	int idUser = -1;

	@PostConstruct
	public void init() {
	  idUser = login.getUser().getId();
	}

	/**
	 * Resolves the node from lastSelected rather than selTree, so a question selected after a
	 * category still yields that category's node.
	 */
	public TreeNode getSelNode() {
		if (selection == null) return null;
		if (selection.lastSelected == null) return null;
		if (selection.lastSelected.equals(SelTree.Kategorie)) return tree.getSelNode();
		if (selection.lastSelected.equals(SelTree.Test)) return testTree.getSelectedTestNode();
		return null;
	}

	public boolean isTestNode() {
		if (selection == null || selection.lastSelected == null) return false;
		return selection.lastSelected.equals(SelTree.Test) || selection.lastSelected.equals(SelTree.TestQuestion);
	}

	public void setSelection(SelTree name, Object selected) {
		setSelection(name,selected,false);
	}

	public void reload(boolean initTestTree) {
		init();
		tree.init();
		if (initTestTree) testTree.init();
		}

	/**
	 * Reuses the existing Selection object when there is one, so lastSelected survives a switch to
	 * a question or sub-question. The script enables copy/paste keys for every kind except
	 * SubQuestion and a null kind. With update set, only the tree matching the new kind is
	 * re-rendered.
	 */
	public void setSelection(SelTree name, Object selected, boolean update) {
		if (selection == null) selection = new Selection(name,selected);
		else {
			selection.setSelTree(name);
			selection.setSelected(selected);
		}
		if (getCopyPaste())  PrimeFaces.current().executeScript("bindCopyPasteKeys(1)");
		else  PrimeFaces.current().executeScript("bindCopyPasteKeys(0)");
		if (update) {
			if (selection.selTree.equals(SelTree.Kategorie)) {PrimeFaces.current().ajax().update("tree");}
			else if (selection.selTree.equals(SelTree.Test)) {PrimeFaces.current().ajax().update("treeTests");}
		}
	}

	/**
	 * Empties the selection without running the copy/paste key script, unlike resetSelection, and
	 * leaves lastSelected as it was.
	 */
	public void clearSelection() {
		if (selection == null) selection = new Selection(null,null);
		selection.setSelected(null);
		selection.setSelTree(null);
	}

	public void resetSelection() {
		setSelection(null, null);
	}

	public boolean getCopyPaste() {
		if (selection==null) return false;
		if (selection.selTree == null) return false;
		if (selection.selTree.equals(SelTree.SubQuestion)) return false;
        return true;
	}

	/**
	 * Dispatches a move by i positions: Kategorie goes to moveCategory, SubQuestion goes to the
	 * sub-question mover, and kinds other than these and Test go to the question list.
	 */
	public void move(int i) {
		if (selection==null) return;
		if (selection.selTree == null) return;
		if (selection.selTree.equals(SelTree.Kategorie)) moveCategory(i);
		else if (selection.selTree.equals(SelTree.Test)) ;
		else if (selection.selTree.equals(SelTree.SubQuestion)) moodleWeb.moveSubquestion(i);
		else qList.moveQuestion(i);
	}

    /**
     * Reorders the selected test activity or category among its siblings by i. Example: an element
     * at index 2 with i = -1 is removed and reinserted at 1. A target outside 0 to size-1 only
     * shows a warning.
     */
    public void moveCategory(int i) {
    	if (selection==null) return;
		int pos = -1;
		TreeNode selNode = getSelNode();
    	switch (selection.selTree) {
    	case Test : {
    		if (selNode instanceof TestTreeNode) {
    		    TestTreeNode n = (TestTreeNode)selNode;
    		    if (n.getActivity() == null)
    		      { Msg.err("Ausgewählte Kategorie enthält keinen Test oder verschiebbare Aktivität",""); return;}
    		    Activities par = n.getActivity().getParent();
    			Activity a = n.getActivity();
    			int p = par.getActivities().indexOf(a);
    			if (p<0) { Msg.err("Ausgewählte Kategorie kann nicht verschoben werden",""); return;}
    			if (p+i >=0 && p+i < par.getActivities().size()) {
    				par.getActivities().remove(p);
    				par.getActivities().add(p+i, a);
					try {
						utx.begin();
						// merge returns the managed parent, so the activity is looked up again in
						// the merged list before the test tree is updated with it.
						par = em.merge(par);
						utx.commit();
				    	pos = par.getActivities().indexOf(a);
				    	a = pos>=0 ? par.getActivities().get(pos) : null;
						testTree.update(par, a);
					} catch (Exception e) {
						// Rollback failures are ignored so that the original error is the one
						// reported.
						try {utx.rollback();}catch(Exception e1) {}
						Msg.err(e.getMessage(), e.getStackTrace().toString());
						e.printStackTrace();
						Msg.err("Fehler beim Speichern des Verschiebens in der DB","");
			    		return;
					}
    			} else {
    		    	Msg.warn("Kategore kann nicht mehr verschoben werden!","");
    		    	return;
    			}
    		}
    		break;
    	}
    	case Kategorie : {
    		if (selNode == null) {
    			Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!","");
    			return;
    		}
    		if (selNode instanceof CategoryTreeNode) {
    			Category c = tree.getTreeService().getCategory((CategoryTreeNode)selNode);
    			if (c == null) {
        			Msg.err("Beim Verschieben muss eine Kategorie ausgewählt sein!","");
        			return;
    			}
       			Category parent = c.getParent();
      			if (parent == null) { Msg.err(ServerConfiguration.service.Res("Error.CategoryEmpty"),""); return; }
      		    pos = c.getParent().getCategories().indexOf(c);
      		    if (pos+i >=0 && pos+i < parent.getCategories().size() ) {
        			parent.getCategories().remove(pos);
        			parent.getCategories().add(pos+i,c);
        			// The parent is saved first, and the tree is then rebuilt around the moved
        			// node.
        			tree.saveCat(parent);
        			tree.reload_Tree((CategoryTreeNode)selNode);
      		    } else {
      		    	Msg.warn("Kategore kann nicht mehr verschoben werden!","");
      		    	return;
      		    }
    		}
    		break;
    	}
    	}
    }

	/** löscht ausgewählte Elemente */
	public void delete() {
		if (selection==null || selection.selTree==null) return;
		switch (selection.selTree) {
		case Test : testTree.deleteSelected(); break;
		case Kategorie : tree.deleteCategory(); break;
		case Question : tree.delQuestion(); break;
		case TestQuestion : testTree.delTestQuestion(); break;
		}
	}

	public void copy() {
		if (selection==null) return;
		if (selection.selTree == null) return;
		if (selection.selTree.equals(SelTree.Question)) tree.copyQuestion(false);
		else if (selection.selTree.equals(SelTree.Kategorie)) Msg.err("Kopieren von Kategorien ist nicht möglich!","Verwenden sie CTRL+X zum Verschieben.");
		else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.copyTestQuestion(false);
		else if (selection.selTree.equals(SelTree.Test)) testTree.copyActivity(false);
	}

	public void cut() {
		if (selection==null) return;
		if (selection.selTree == null) return;
		if (selection.selTree.equals(SelTree.Question)) tree.copyQuestion(true);
		else if (selection.selTree.equals(SelTree.Kategorie)) {tree.cutCategory(); Msg.info("Kategorie wurde ausgeschnitten","");}
		else if (selection.selTree.equals(SelTree.Test)) testTree.copyActivity(true);
		else if (selection.selTree.equals(SelTree.TestQuestion)) testTree.copyTestQuestion(true);
	}

	public void paste() {
		if (selection==null || selection.selTree==null) return;
		if (selection.selTree.equals(SelTree.Question))    tree.moveQuestion();
		else if (selection.selTree.equals(SelTree.Kategorie)) {
		    if (isTestNode())  testTree.insertClipToTest();
		    else tree.moveClipToCategory();
		} else if (selection.selTree.equals(SelTree.Test))   testTree.insertClipToTest();
		else if (selection.selTree.equals(SelTree.TestQuestion))    testTree.insertClipToTest();
		// The clipboard object is cleared after every paste, whichever branch ran.
		copyObject = null;
	}

	/**
	 * Any exception, such as a null kind or nothing selected in the tree, falls through to an
	 * empty string.
	 */
	public String getSelected() {
		if (selection==null) return "";
		try{
			if (selection.selTree.equals(SelTree.Question))    return tree.getSelQuestion().getName();
			else if (selection.selTree.equals(SelTree.Kategorie))   {
				if (isTestNode()) return testTree.getSelectedTestNode().getName();
				else return tree.getSelCat().getName();
			} else if (selection.selTree.equals(SelTree.Test))      return testTree.getSelectedTestNode().getName();
			else if (selection.selTree.equals(SelTree.TestQuestion))      return testTree.getSelectedTestQuestion().getQuestion().getName();
			else return "";
		} catch(Exception e) {}
		return "";
	}

	public void help() {
		if (selection == null) {help.loadHelp("globalhelp");return;}
		// Help pages are keyed by the name of the enum constant.
		if (selection.selTree != null) help.loadHelp(selection.selTree.toString());
		else help.loadHelp("globalhelp");
	}

	/**
	 * Detects that another user has logged into this session; reload reads the new id again and
	 * reinitialises both trees.
	 */
	public void checkUser() {
		if (idUser != login.getUser().getId()) {
			idUser = login.getUser().getId();
			reload(true);
		}
	}

	public CopyObject getCopyObject() {
		return copyObject;
	}

	public void setCopyObject(CopyObject copyObject) {
		this.copyObject = copyObject;
	}

	public Selection getSelection() {
		return selection;
	}

	public void setSelection(Selection selection) {
		this.selection = selection;
	}

    /**
     * Holds the current selection kind and object. lastSelected records only the last Test or
     * Kategorie kind, so it keeps pointing at a tree while questions are selected.
     */
    public class Selection {
    	SelTree selTree;
    	Object  selected;
    	SelTree lastSelected;
		public void setSelTree(SelTree selTree) {
			this.selTree = selTree;
			if (selTree != null &&
				 (selTree.equals(SelTree.Test)
				 || selTree.equals(SelTree.Kategorie))) lastSelected = selTree;
		}

		Selection(SelTree sel, Object selected) {
			selTree = sel;
			this.selected = selected;
			// Follows the same rule as setSelTree: only the two tree kinds update lastSelected.
			if (sel != null &&
					 (sel.equals(SelTree.Test)
					 || sel.equals(SelTree.Kategorie))) lastSelected = selTree;
		}
		public SelTree getSelTree() {
			return selTree;
		}
		public Object getSelected() {
			return selected;
		}
		public SelTree getLastSelected() {
			return lastSelected;
		}
		public void setSelected(Object selected) {
			this.selected = selected;
		}
		public void setLastSelected(SelTree lastSelected) {
			this.lastSelected = lastSelected;
		}
    }
}
