package letto;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import daten.database.Activity;
import daten.database.GlobalConfig;
import letto.components.TreeLink;
import letto.config.application.ConfigApplication;
import letto.login.Login;

/** The main view of a session: what is opened (a class, an activity) and the picture of the school. */
@Named
@SessionScoped
public class moodle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Login login;

    @Inject
    private ConfigApplication configApplication;

    private TreeLink link;
    private Activity activity;
    private String image = "";

    /** Start of the main view for the user now logged in: nothing opened yet. */
    public void init() {
        link = null;
        activity = null;
        refreshImage();
    }

    /** The picture of the chosen school (config key "image", Base64). */
    public void refreshImage() {
        GlobalConfig c = configApplication.get("image", login.getSchule());
        image = c != null && c.getText() != null ? c.getText() : "";
    }

    /** Opens the target of the link in the main view. */
    public void navigateTo(TreeLink link, boolean select) {
        this.link = link;
    }

    public void selectActivity(Activity a) {
        activity = a;
        navigateTo(new TreeLink(a.getName(), a), true);
    }

    public TreeLink getLink() {
        return link;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getImage() {
        return image;
    }
}
