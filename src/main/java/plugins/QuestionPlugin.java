package plugins;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcToleranz;
import at.letto.tools.dto.FileDTO;
import at.letto.tools.service.ImageService;

import daten.database.Answer;
import daten.moodle.ScoreInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Base of the question plugins. A question stores its plugins as text
 * {@code [PI name typ "config"],...}; the type names a registered plugin class, which has a public
 * (String name, String params) constructor.
 */
public abstract class QuestionPlugin implements LettoPlugin, Serializable {

    private static final long serialVersionUID = 1L;

    /** Registered plugin types: type name to class name, in registration order. */
    private static final LinkedHashMap<String, String> pluginKlassen = new LinkedHashMap<>();
    static {
        pluginKlassen.put("Uhr", "plugins.uhr.Uhr");
        pluginKlassen.put("MultiMeter", "plugins.multimeter.MultiMeter");
        pluginKlassen.put("TemplateInputAndConf", "plugins.template.TemplateInputAndConf");
    }

    /** One entry of the plugin text: [PI name typ "config"]; the config ends at the first "]. */
    private static final Pattern PI_DEF = Pattern.compile("\\[PI\\s+(\\S+)\\s+(\\S+)\\s+\"(.*?)\"\\]", Pattern.DOTALL);

    private final String name;
    private String typ;
    private String tempTyp;
    private String tempConfig;

    /** Size of the drawn image in pixels. */
    protected int width = 400;
    protected int height = 400;
    /** Width of the displayed image in percent of the page width. */
    protected int ImageWidthProzent = 100;

    public QuestionPlugin(String name, String params) {
        this.name = name;
        this.typ = typFuerKlasse(getClass().getName());
        this.tempTyp = typ;
        this.tempConfig = params == null ? "" : params;
    }

    // ------------------------------------------------------------------------------------------
    // Registry
    // ------------------------------------------------------------------------------------------

    private static synchronized String typFuerKlasse(String klasse) {
        for (Map.Entry<String, String> e : pluginKlassen.entrySet())
            if (e.getValue().equals(klasse)) return e.getKey();
        return klasse.substring(klasse.lastIndexOf('.') + 1);
    }

    /** The class name of a plugin type, null for an unknown type. */
    public static synchronized String getPluginClassName(String typ) {
        if (typ == null) return null;
        return pluginKlassen.get(typ);
    }

    /** The names of all registered plugin types. */
    public static synchronized String[] getPlugins() {
        return pluginKlassen.keySet().toArray(new String[0]);
    }

    /**
     * Registers a plugin type; the class must be loadable, extend QuestionPlugin and have a
     * (String, String) constructor.
     */
    public static boolean registerPlugin(String name, String classpath) {
        if (name == null || name.trim().isEmpty() || classpath == null) return false;
        try {
            Class<?> c = Class.forName(classpath.trim(), true, ladeKlassenLader());
            if (!QuestionPlugin.class.isAssignableFrom(c)) return false;
            c.getConstructor(String.class, String.class);
        } catch (Throwable e) {
            return false;
        }
        synchronized (QuestionPlugin.class) {
            pluginKlassen.put(name.trim(), classpath.trim());
        }
        return true;
    }

    private static ClassLoader ladeKlassenLader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : QuestionPlugin.class.getClassLoader();
    }

    /** Creates a plugin of the type; an unknown type or a failing constructor throws a RuntimeException. */
    public static QuestionPlugin newPlugin(String name, String typ, String params) {
        String klasse = getPluginClassName(typ);
        if (klasse == null) throw new RuntimeException("Unbekannter Plugin-Typ: " + typ);
        QuestionPlugin pi;
        try {
            Class<?> c;
            try {
                c = Class.forName(klasse, true, ladeKlassenLader());
            } catch (ClassNotFoundException e) {
                c = Class.forName(klasse);
            }
            Constructor<?> constructor = c.getConstructor(String.class, String.class);
            pi = (QuestionPlugin) constructor.newInstance(name, params == null ? "" : params);
        } catch (Exception e) {
            throw new RuntimeException("Plugin " + name + " vom Typ " + typ + " konnte nicht erzeugt werden", e);
        }
        pi.typ = typ;
        pi.tempTyp = typ;
        return pi;
    }

    /**
     * Reads the plugin text of a question ({@code [PI name typ "config"],...}) into a map name to
     * plugin in text order. Entries of unknown types are left out; an empty text gives an empty map.
     */
    public static LinkedHashMap<String, QuestionPlugin> loadPlugins(String def) {
        LinkedHashMap<String, QuestionPlugin> ret = new LinkedHashMap<>();
        if (def == null) return ret;
        Matcher m = PI_DEF.matcher(def);
        while (m.find()) {
            try {
                QuestionPlugin pi = newPlugin(m.group(1), m.group(2), m.group(3));
                ret.put(pi.getName(), pi);
            } catch (RuntimeException e) {
                System.out.println("Plugin " + m.group(1) + " konnte nicht geladen werden: " + e.getMessage());
            }
        }
        return ret;
    }

    // ------------------------------------------------------------------------------------------
    // Instance
    // ------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTyp() {
        return typ;
    }

    /** The type as edited in the plugin dialog. */
    public String getTempTyp() {
        return tempTyp;
    }

    /** The configuration as edited in the plugin dialog. */
    public String getTempConfig() {
        return tempConfig;
    }

    public void setTempConfig(String tempConfig) {
        this.tempConfig = tempConfig == null ? "" : tempConfig;
    }

    /** The JSF fragment of the configuration dialog; null: the plugin has none. */
    public String getJsfRessourceConfigDialog() {
        return null;
    }

    /** The bean behind the configuration dialog; null: the plugin has none. */
    public PluginHandlerConfig getPluginHandlerConfig() {
        return null;
    }

    /** Hook over the whole question text before the plugin regions are replaced; unchanged by default. */
    public String modifyAngabeTextkomplett(String text, LettoQuestion q) {
        return text;
    }

    /** The replacement of the content of this plugin's region [PI name]…[/PI name]; unchanged by default. */
    public String modifyAngabe(String inhalt, LettoQuestion q) {
        return inhalt;
    }

    /**
     * Draws the plugin image for the parameters as PNG file named after its content; the caller
     * hands it to the image service.
     */
    public FileDTO getImage(String params, LettoQuestion q, ImageService imageService) {
        parseDrawParams(params == null ? "" : params, q);
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            paint(g);
        } finally {
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            byte[] png = out.toByteArray();
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(png)) hash.append(String.format("%02x", b));
            return new FileDTO("plugin" + hash + ".png", png);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Plugin-Bild konnte nicht erzeugt werden", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // What every plugin implements
    // ------------------------------------------------------------------------------------------

    public abstract String getPluginVersion();

    /** Scores the student's answer text against the answer. */
    public abstract ScoreInfo score(String antwort, CalcToleranz tol, Answer answer, double points);

    /** The dataset variables the plugin uses. */
    public abstract Vector<String> getVars();

    /** Draws the plugin image (width x height). */
    public abstract void paint(Graphics2D g);

    /** Reads the drawing parameters of an image tag before paint. */
    public abstract void parseDrawParams(String params, LettoQuestion q);

    /** The text the plugin adds to the question. */
    public abstract String getAngabe(String params);

    /** Image tags for the editor: {label, tag, description}. */
    public abstract Vector<String[]> getImageTemplates();

    /** HTML of the plugin for the parameters. */
    public abstract String getHTML(String params, LettoQuestion q);

    /** Maxima code of the plugin for the parameters. */
    public abstract String getMaxima(String params, LettoQuestion q);

    /** Adds the datasets the plugin needs to the question (called by name under a time limit). */
    public abstract void generateDatasets(LettoQuestion q);
}
