/*
 * Session-scoped bean that reorders questions in the category question list and the test question
 * list, and supplies the entries of the question context menu. Moves are routed by the toolbar's
 * current selection kind to the category tree or the test tree. After a drag reorder inside a test
 * group, a question dropped into the middle of a question group is pulled out to just before that
 * group, and the group is then saved.
 */
package melnoRa.neu;

import daten.database.FragenGruppe;
import daten.database.TestFrage;
import daten.database.TestGruppe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import org.primefaces.event.ReorderEvent;

@Named("qList")
@SessionScoped
public class QuestionList implements Serializable{

	private static final long serialVersionUID = 1L;
	@Inject
	private TreeBean tree;
	@Inject
	private TestTree testTree;
	@Inject
	private Toolbar tb;


	@PersistenceContext
	private EntityManager em;
	@Resource
	private UserTransaction utx;

	@PostConstruct
	public void init() {
	}

	/**
	 * Shifts the selected question by i positions. It does nothing without a selection, and only
	 * Question and TestQuestion selections are handled, each by the tree that owns them.
	 */
	public void moveQuestion(int i) {
		Toolbar.Selection selection = tb.getSelection();
		if (selection == null) return;
		switch (selection.selTree) {
		case Question: {tree.moveQuestion(i); break;}
		case TestQuestion: {
			testTree.moveTestQuestion(i); break;}
		}

	}

	public void onRowReorder(ReorderEvent event) {
		tree.saveSelCat();
	}

	/**
	 * Keeps question groups contiguous after a drag. If the question dropped at i sits between two
	 * grouped questions and does not share the group of its successor, it is moved to just before
	 * the start of that group. Example: indices 2 to 4 hold group 7 and a question is dropped at
	 * 3; y walks back to 1, the first entry outside group 7, and the question moves to 2. If i-1
	 * belongs to a different group, the walk stops at once and nothing moves.
	 */
	public void onTestRowReorder(ReorderEvent event) {
		int i = event.getToIndex();
		TestGruppe g = testTree.getSelectedTestNode().getTestGruppe();
		List<TestFrage> tf = g.getTestFragen();
		// The bounds check guarantees that both neighbours, i-1 and i+1, exist before they are
		// read.
		if (g.getTestFragen().size()-1 > i && i>0 && tf.get(i+1).getGruppeVonFragen() != null && tf.get(i-1).getGruppeVonFragen() != null) {
			int gNr = tf.get(i+1).getGruppeVonFragen().getNr();
			if (tf.get(i).getGruppeVonFragen() == null ||
					 gNr != tf.get(i).getGruppeVonFragen().getNr()) {
				// Frage vor den Beginn der Fragengruppe verschieben, in die sie hineingezogen wurde
				int y = i; 
				FragenGruppe gf = null;
				do {					
					// The index is decremented before the bounds test, so reaching index -1 yields
					// null and ends the loop, which keeps y+1 at 0 or above.
					gf = --y>=0 ? tf.get(y).getGruppeVonFragen() : null;
				} while (gf != null && y>=0 && gf.getNr()==gNr);
				if (i != y+1) {
					TestFrage testfrage = g.getTestFragen().remove(i);
					g.getTestFragen().add(y+1,testfrage);
				}
			}
		}
		// The group is saved in every case, including when no move was needed.
		testTree.saveTestGruppe(g);
    }

	public class QuestionContextMenu{
		private String name;
		private String icon;
		public QuestionContextMenu(String name, String icon) {
			setName(name);
			setIcon(icon);
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
	}

	public List<QuestionContextMenu> getQuestionContextMenu(){
		List<QuestionContextMenu> m = new ArrayList<>();
		String[] types = {"MoodleClozeCalc","MoodleMatching","MoodleMultichoice","MoodleEssay","MoodleCalculated","MoodleCloze"};
	    // A new list is built on each call, and each icon name is the type prefixed with ui-icon-.
	    for (String typ:types) m.add(new QuestionContextMenu(typ,"ui-icon-"+typ));
	    return m;
	}

}
