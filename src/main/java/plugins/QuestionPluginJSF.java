package plugins;

import javax.faces.context.FacesContext;

import lombok.Getter;

/**
 * A plugin whose input, result display and configuration dialog are JSF fragments (paths below the
 * plugins' resource folder, e.g. "uhr/uhr.xhtml") backed by named beans. A plugin sets them in the
 * hooks setHandlerNameInput(), setHandlerNameConfigDialog(), setRessourceInput() and
 * setJsfRessourceConfigDialog(), which the constructor calls; without a config dialog fragment the
 * plugin has no configuration dialog.
 */
@Getter
public abstract class QuestionPluginJSF extends QuestionPlugin {

    private static final long serialVersionUID = 1L;

    private String handlerNameInput = "";
    private String handlerNameConfigDialog = "";
    private String jsfRessourceInput = "";
    private String jsfRessourceResult = "";
    private String jsfRessourceConfigDialog = "";

    public QuestionPluginJSF(String name, String params) {
        super(name, params);
        setHandlerNameInput();
        setHandlerNameConfigDialog();
        setRessourceInput();
        setJsfRessourceConfigDialog();
    }

    // hooks: the plugin sets its own names and fragments
    public void setHandlerNameInput() {
    }

    public void setHandlerNameConfigDialog() {
    }

    public void setRessourceInput() {
    }

    public void setJsfRessourceConfigDialog() {
    }

    public void setHandlerNameInput(String beanName) {
        this.handlerNameInput = beanName;
    }

    public void setHandlerNameConfigDialog(String beanName) {
        this.handlerNameConfigDialog = beanName;
    }

    public void setJsfRessourceInput(String path) {
        this.jsfRessourceInput = path;
    }

    public void setJsfRessourceResult(String path) {
        this.jsfRessourceResult = path;
    }

    public void setJsfRessourceConfigDialog(String path) {
        this.jsfRessourceConfigDialog = path;
    }

    @Override
    public String getJsfRessourceConfigDialog() {
        return jsfRessourceConfigDialog;
    }

    /** The named bean of the configuration dialog, if it is a PluginHandlerConfig. */
    @Override
    public PluginHandlerConfig getPluginHandlerConfig() {
        if (handlerNameConfigDialog == null || handlerNameConfigDialog.isEmpty()) return null;
        FacesContext fc = FacesContext.getCurrentInstance();
        if (fc == null) return null;
        Object bean = fc.getApplication().evaluateExpressionGet(fc, "#{" + handlerNameConfigDialog + "}", Object.class);
        return bean instanceof PluginHandlerConfig ? (PluginHandlerConfig) bean : null;
    }

    /** Prepares the configuration dialog: its bean gets this plugin. */
    public void initConfigPlugin() {
        PluginHandlerConfig h = getPluginHandlerConfig();
        if (h != null) h.setPlugin(this);
    }
}
