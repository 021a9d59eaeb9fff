package letto;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import daten.database.Activity;
import daten.database.GlobalConfig;
import daten.database.Test;
import daten.database.TestVersuch;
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

    @PersistenceContext
    private EntityManager em;
    @Resource
    private UserTransaction utx;
    @Inject
    private TestHandler testHandler;

    /** An opened view: the page and the bean method (with its arguments) that fills it. */
    private static class ViewEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        final String view, bean, method;
        final Object[] args;
        ViewEntry(String view, String bean, String method, Object[] args) {
            this.view = view;
            this.bean = bean;
            this.method = method;
            this.args = args;
        }
    }

    /** The views opened one from the other, the current one last. */
    private final List<ViewEntry> views = new ArrayList<>();

    /** The CDI bean of this name (null when there is none). */
    public static Object findBean(String name) {
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> bean = bm.resolve(bm.getBeans(name));
        if (bean == null) return null;
        CreationalContext<?> cc = bm.createCreationalContext(bean);
        return bm.getReference(bean, bean.getBeanClass(), cc);
    }

    public void setViewName(String view, String bean, String method, Object... args) {
        setViewName(view, null, bean, method, args);
    }

    /**
     * Opens the view (page "/view.xhtml") and records the bean method that fills it, so that
     * reloadView and backToOldView can fill it again. Opening the current view once more replaces
     * its entry. A bean name starting with "NONE-" is not called again. The whole page is shown
     * anew, so the ids to update are not needed.
     */
    public void setViewName(String view, String updateIds, String bean, String method, Object... args) {
        ViewEntry e = new ViewEntry(view, bean, method, args);
        if (!views.isEmpty() && views.get(views.size() - 1).view.equals(view)) views.set(views.size() - 1, e);
        else views.add(e);
        navigate(view);
    }

    /** Goes back to the view opened earlier under this name, without a new entry. */
    public void setViewNameNoStackBack(String view) {
        while (!views.isEmpty() && !views.get(views.size() - 1).view.equals(view)) views.remove(views.size() - 1);
        if (views.isEmpty()) views.add(new ViewEntry(view, null, null, null));
        navigate(view);
    }

    public void backToOldView() {
        backToOldView(false);
    }

    /** Leaves the current view for the one before; with reload that one is filled again. */
    public void backToOldView(boolean reload) {
        if (views.size() > 1) views.remove(views.size() - 1);
        if (views.isEmpty()) return;
        if (reload) reloadView();
        else navigate(views.get(views.size() - 1).view);
    }

    /** Fills the current view again by calling its bean method. */
    public void reloadView() {
        if (views.isEmpty()) return;
        ViewEntry e = views.get(views.size() - 1);
        if (e.bean == null || e.bean.startsWith("NONE-")) {
            navigate(e.view);
            return;
        }
        Object b = findBean(e.bean);
        int n = e.args == null ? 0 : e.args.length;
        for (Method mt : b.getClass().getMethods()) {
            if (mt.getName().equals(e.method) && mt.getParameterCount() == n) {
                try {
                    mt.invoke(b, n == 0 ? new Object[0] : e.args);
                } catch (Exception ex) {
                    throw new IllegalStateException("Die Ansicht " + e.view + " kann nicht neu geladen werden", ex);
                }
                return;
            }
        }
    }

    private void navigate(String view) {
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc == null) return;
        ExternalContext ec = fc.getExternalContext();
        try {
            ec.redirect(ec.getRequestContextPath() + "/" + view + ".jsf");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The view now shown (null before the first). */
    public String getViewName() {
        return views.isEmpty() ? null : views.get(views.size() - 1).view;
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    /** Opens the results of the test of this activity. */
    public void showTestResults(int idActivity) {
        Activity a = Activity.find(idActivity, em);
        if (a == null || a.getTest() == null) return;
        showTestResultsFromTest(a.getTest().getId());
    }

    /** Opens the results view of this test: its attempts and their printouts. */
    public void showTestResultsFromTest(int idTest) {
        em.getEntityManagerFactory().getCache().evict(Test.class, idTest); // with the attempts made since
        Test t = Test.find(idTest, em);
        if (t == null) return;
        activity = t.getActivity();
        testHandler.setA(activity);
        setViewName("test/ergebnisse", "moodle", "showTestResultsFromTest", idTest);
    }

    /** Opens the results of the test of this attempt, with this attempt as the current one. */
    public void showTestResultsFromTestVersuch(int idTestversuch) {
        TestVersuch v = em.find(TestVersuch.class, idTestversuch);
        if (v == null) return;
        showTestResultsFromTest(v.getTest().getId());
        testHandler.setTestVersuch(v);
    }

    /** Shows or hides the activity for the pupils and returns the new visibility. */
    public boolean changeVisibilityById(int idActivity) {
        try {
            utx.begin();
            Activity a = em.find(Activity.class, idActivity);
            a.setVisible(!a.isVisible());
            utx.commit();
            return a.isVisible();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception ignore) {
            }
            throw new IllegalStateException("Die Sichtbarkeit kann nicht geändert werden: " + e.getMessage(), e);
        }
    }

    /** Opens the activity in the main view. */
    public void selectActivityById(int idActivity, boolean select) {
        Activity a = Activity.find(idActivity, em);
        if (a == null) return;
        activity = a;
        testHandler.setA(a);
        navigateTo(new TreeLink(a.getName(), a), select);
        setViewNameNoStackBack("main");
    }
}
