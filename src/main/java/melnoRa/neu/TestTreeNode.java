/*
 * A PrimeFaces tree node that can carry a teacher-class, an activities folder, a test or a test
 * group, set through setters next to its name. The class does not check which of these are set or
 * that only one is.
 */
package melnoRa.neu;

import daten.database.Activities;
import daten.database.Activity;
import daten.database.LehrerKlasse;
import daten.database.TestGruppe;

import org.primefaces.model.DefaultTreeNode;

/** A node of the test tree: a teacher-class, a folder (Activities), a test (Activity) or a group of its test. */
public class TestTreeNode extends DefaultTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * Each of these four references stays null until its setter is called.
     */
    private Activities activities;
    private Activity activity;
    private TestGruppe testGruppe;
    private LehrerKlasse lehrerKlasse;

    public TestTreeNode(String type, String name, TestTreeNode parent) {
        super(type, name, parent);
    }

    public String getName() {
        // The name is the node's data as passed to the constructor, so data set later as a
        // non-String would make this cast throw.
        return (String) getData();
    }

    public Activities getActivities() {
        return activities;
    }

    public void setActivities(Activities activities) {
        this.activities = activities;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public TestGruppe getTestGruppe() {
        return testGruppe;
    }

    public void setTestGruppe(TestGruppe testGruppe) {
        this.testGruppe = testGruppe;
    }

    public LehrerKlasse getLehrerKlasse() {
        return lehrerKlasse;
    }

    public void setLehrerKlasse(LehrerKlasse lehrerKlasse) {
        this.lehrerKlasse = lehrerKlasse;
    }
}
