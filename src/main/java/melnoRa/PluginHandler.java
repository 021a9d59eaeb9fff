/*
 * Manages, per session, the plugins attached to the current question, which comes from
 * moodleWeb.getQ(). init takes the question's plugin map and builds a help instance of the first
 * plugin type. The dialog then edits that map through addPlugin, removePlugin, configPlugin and
 * loadPluginImage. ok writes the map back into the question as a text list, runs generateDatasets
 * on each plugin under a timer, then runs the question's plugin script and repaints the preview.
 * Plugins are always built by reflection from a type name, through a (name, config) constructor.
 */
package melnoRa;

import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;
import at.letto.tools.service.implementation.TempImageService;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;

import daten.database.Question;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.event.AjaxBehaviorEvent;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.TestHandler;
import letto.components.Msg;
import letto.config.application.ConfigApplication;

import org.primefaces.PrimeFaces;

import plugins.PluginHandlerConfig;
import plugins.QuestionPlugin;
import plugins.QuestionPluginJSF;

// JSF version
@Named(value = "plugin")
@SessionScoped
public class PluginHandler implements Serializable {
    private static final long serialVersionUID = -1952373215759756336L;

    @PersistenceContext private EntityManager em;
    @Resource private UserTransaction utx;
    @Inject private LettoWeb moodleWeb;
    @Inject private ConfigApplication configApplication;

    /**
     * Web reference to the image of the last rendered plugin, or "" when nothing was rendered or
     * rendering failed.
     */
    private String pluginImage;

    /**
     * Plugin shown in the help or config dialog; pluginChangeTyp, configPlugin and loadPluginImage
     * replace it, and storePluginParams writes into it.
     */
    private QuestionPlugin loadedPlugin;

    /**
     * Type picked in the dialog; addPlugin builds its new plugin from it.
     */
    private String pluginTyp;

    public PluginHandler() {
    }

    public void pluginFocus(QuestionPlugin pi) {
        loadPluginImage(pi);
    }

    /**
     * Reloads the question's plugins, then builds a throwaway instance of typ named "PluginHelp"
     * with empty config; if the class or constructor is missing, loadedPlugin keeps its old value.
     */
    public void pluginChangeTyp(String typ) {
        try {
            moodleWeb.getQ().loadPlugins();

            String name = QuestionPlugin.getPluginClassName(typ);

            Class<?> c = Class.forName(name);
            Constructor<?> constructor = c.getConstructor(String.class, String.class);
            loadedPlugin = (QuestionPlugin) constructor.newInstance("PluginHelp", "");
        } catch (Exception e) {
        }
    }

    public void pluginChange(QuestionPlugin pi) {
        loadPluginImage(pi);
    }

    /**
     * Resolves the class for the plugin's edited type and opens its help page in the browser,
     * keyed by the class's simple name; on failure no script is sent.
     */
    public void pluginHelp(QuestionPlugin pi) {
        String name;
        try {
            name = QuestionPlugin.getPluginClassName(pi.getTempTyp());
            Class<?> c = Class.forName(name);
            PrimeFaces.current().executeScript("openHelpInBrowser('"+c.getSimpleName()+"')");
        } catch (Exception e) {
        }
    }

    // JSF variable
    private String confDialView = "";

    /**
     * Keyed by plugin name and kept in insertion order, so the first entry used by loadPluginImage
     * and the row index used by removePlugin follow display order.
     */
    private LinkedHashMap<String, QuestionPlugin> pluginList;
    /**
     * Handler of the plugin whose config dialog is open; null when the plugin supplies none, and
     * getConfDialParam then yields "".
     */
    private PluginHandlerConfig configHandler;

    /**
     * Plugins without a config view are ignored. The help page name is built from the type, e.g.
     * type "X" gives "X Konfiguration"; JSF plugins are initialised after the dialog script is
     * queued.
     */
    public void configPlugin(QuestionPlugin pi) {
        if (pi.getJsfRessourceConfigDialog()==null || pi.getJsfRessourceConfigDialog().isEmpty()) return;
        loadedPlugin = pi;
        confDialView = pi.getJsfRessourceConfigDialog();
        String helpPage = pi.getTempTyp() + " Konfiguration";
        String script = "openDialogWithHelp('piConfDialog', '" + helpPage + "');";
        configHandler = pi.getPluginHandlerConfig();
        if (configHandler != null) configHandler.setPlugin(pi);
        PrimeFaces.current().executeScript(script);
        if (pi instanceof QuestionPluginJSF) ((QuestionPluginJSF)pi).initConfigPlugin();
    }

    public String getConfDialParam() {
        if (configHandler == null) return ("");
        return configHandler.getAnswer();
    }

    /**
     * Expects configPlugin to have run first, so that loadedPlugin is the plugin being configured.
     */
    public void storePluginParams() {
        loadedPlugin.setTempConfig(getConfDialParam());
    }


    /**
     * A null plugin falls back to the first list entry; with an empty list it returns leaving
     * pluginImage "". A new instance is built from the temp type and temp config, so unsaved type
     * or config edits take effect, and it replaces the list entry under the same name.
     */
    public void loadPluginImage(QuestionPlugin plugin) {
        pluginImage = "";
        Question q = moodleWeb.getQ();
        if (plugin == null) {
            try {
                // On an empty map, toArray()[0] throws; the catch turns that into a null plugin.
                Map.Entry<String ,QuestionPlugin> x = (Map.Entry<String, QuestionPlugin>)pluginList.entrySet().toArray()[0];
                plugin = x.getValue();
            } catch (Exception e) {
                plugin = null;
            }
        }
        if (plugin == null) {
            return;
        }
        String name = QuestionPlugin.getPluginClassName(plugin.getTempTyp());
        Class<?> c;
        try {
            c = Class.forName(name);
            Constructor<?> constructor = c.getConstructor(String.class, String.class);
            QuestionPlugin pluginClass = (QuestionPlugin) constructor.newInstance(plugin.getName(), plugin.getTempConfig());
            loadedPlugin = pluginClass;
            // Putting under an existing key keeps the entry's place in the LinkedHashMap, so row
            // order is unchanged.
            pluginList.put(loadedPlugin.getName(), loadedPlugin);
            ImageService imgService = getTempPluginImageService();
            FileDTO img = pluginClass.getImage("", q, imgService);
            pluginImage = imgService.getImageWeb(img, true);
        } catch (Exception e) {
        }
    }

    private TempImageService tempPluginService;
    /**
     * Created once per session with a file name of "tmp" plus the current milliseconds plus
     * ".png". If construction fails, the application-wide service is returned; it is not cached,
     * so the next call tries again.
     */
    public ImageService getTempPluginImageService() {
        if (tempPluginService != null) return tempPluginService;
        try {
            tempPluginService = new TempImageService(ConfigApplication.tempFilePath, ConfigApplication.tempWebPath, "tmp"+(new Date().getTime())+".png");
            return tempPluginService;
        } catch (Exception exception) {
            return configApplication.pluginImageService;
        }
    }

    /**
     * Joins entries with commas as [PI name type "config"]. Trace: name Plugin1, type T, config
     * x="1"] gives [PI Plugin1 T "x="1" ]"], where the inserted space keeps "] out of the config
     * text.
     */
    public String getPluginString() {
        StringBuilder sb = new StringBuilder();
        for (QuestionPlugin x : pluginList.values()) {
            if (sb.length() > 0) sb.append(",");
            sb.append("[PI ");
            sb.append(x.getName()+" ");
            sb.append(x.getTempTyp()+" ");
            sb.append("\""+x.getTempConfig().trim().replaceAll("\"]", "\" ]")+"\"");
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Names the new plugin "Plugin" + (size+1), adding "_" until it is unique. Example: after
     * removing Plugin1 from {Plugin1, Plugin2}, size is 1, "Plugin2" is taken, so the name becomes
     * "Plugin2_". An unknown type adds nothing.
     */
    public void addPlugin() {
        HashMap<String, QuestionPlugin> pi = pluginList;
        QuestionPlugin pluginClass = null;
        String name = QuestionPlugin.getPluginClassName(pluginTyp);
        Class<?> c;
        try {
            c = Class.forName(name);
            Constructor<?> constructor = c.getConstructor(String.class, String.class);
            String piName = "Plugin"+(pi.size()+1);
            if (pi.containsKey(piName))
                while (pi.containsKey(piName)) piName += "_";
            pluginClass = (QuestionPlugin) constructor.newInstance(piName, "");
            pi.put(pluginClass.getName(), pluginClass);
        } catch (Exception e) {
        }
    }

    /**
     * A client id such as "plugin_form:pi:2:del" yields index 2, and the third entry in map order
     * is removed. Ids that do not match are ignored.
     */
    public void removePlugin(AjaxBehaviorEvent event) {
        Pattern p = Pattern.compile("plugin_form:pi:(?<nr>\\d+).*");
        Matcher m1 = p.matcher(event.getComponent().getClientId());
        if (m1.matches()) {
            int piNr = Integer.parseInt(m1.group("nr"));
            Map.Entry<String ,QuestionPlugin> x = (Map.Entry<String, QuestionPlugin>)pluginList.entrySet().toArray()[piNr];
            pluginList.remove(x.getKey());
        }
    }


    /**
     * The question's plugin text is set before datasets are generated. A non-OK timer status only
     * reports that plugin and continues with the rest. Any exception skips the remaining steps and
     * shows a single message.
     */
    public void ok() {
        Question q = moodleWeb.getQ();
        try {
            q.setPlugins(getPluginString().trim());
            for (String piName : pluginList.keySet()) {
                if (TestHandler.execWithTimer(pluginList.get(piName), LettoTimer.getSelQuestionTimer(),"generateDatasets", q).status != TimerCall.RESULT.OK)
                    Msg.err("Datensätze des Plugins "+piName+" konnten nicht erzeugt werden", "");
            }
            PrimeFaces.current().executeScript(q.getPluginContext());
            moodleWeb.paintVorschau();
        } catch (Exception e) {
            Msg.err("Plugins konnten nicht übernommen werden", e.getMessage());
        }
    }

    /**
     * Rereads the question's state before the dialog opens, so it shows current plugins.
     */
    public void loadPlugins() {
        init();
        PrimeFaces.current().executeScript("openDialog('pluginDial');");
    }

    /**
     * Does nothing when no question is loaded. The first type from getPlugins becomes the help
     * plugin.
     */
    @PostConstruct
    public void init() {
        if (moodleWeb.getQ()==null) return;
        try {
            pluginList = moodleWeb.getQ().getPluginList();
            String[] x = QuestionPlugin.getPlugins();
            if (x.length > 0) pluginChangeTyp(x[0]);
            pluginImage = "";
        } catch (Exception e) {
        }
    }

    /**
     * Removes the session's temp image only if it was created.
     */
    @PreDestroy
    public void onClose() {
        if (tempPluginService != null) tempPluginService.delete();
    }

    public String getPluginImage() {
        return pluginImage;
    }

    public void setPluginImage(String pluginImage) {
        this.pluginImage = pluginImage;
    }

    public String getPluginTyp() {
        return pluginTyp;
    }

    public void setPluginTyp(String pluginTyp) {
        this.pluginTyp = pluginTyp;
    }

    public String[] getPluginTypes() {
        return QuestionPlugin.getPlugins();
    }

    public HashMap<String, QuestionPlugin> getPluginList() {
        return pluginList;
    }


    public QuestionPlugin getLoadedPlugin() {
        return loadedPlugin;
    }

    public void setLoadedPlugin(QuestionPlugin loadedPlugin) {
        this.loadedPlugin = loadedPlugin;
    }

    public String getConfDialView() {
        return confDialView;
    }

    public void setConfDialView(String confDialView) {
        this.confDialView = confDialView;
    }

    public void setPluginList(LinkedHashMap<String, QuestionPlugin> pluginList) {
        this.pluginList = pluginList;
    }
}
