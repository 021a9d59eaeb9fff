package at.letto.math;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import plugins.QuestionPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plugin tag in a text: [PIG name "params"/] (image) or [PIA name "params"]message[/PIA] (plugin
 * with a message); the type is PI followed by one letter.
 */
public class PluginInfo {

    private static final Pattern TAG = Pattern.compile("\\[(PI[A-Z])\\s+([^\\s\\]\"/]+)(?:\\s+\"([^\"]*)\")?\\s*(/?)\\]");

    /** Span of the whole tag (with the closing tag of a PIA). */
    public int posStart, posEnd;
    /** Span of the message of a PIA tag. */
    public int startPluginMsg, endPluginMsg;
    public String typ;
    public String name;
    public String params;

    /** All plugin tags of the text, ordered by their start. */
    public static List<PluginInfo> searchForPlugins(String text, LettoQuestion q) {
        List<PluginInfo> ret = new ArrayList<>();
        if (text == null) return ret;
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            PluginInfo p = new PluginInfo();
            p.typ = m.group(1);
            p.name = m.group(2);
            p.params = m.group(3) == null ? "" : m.group(3);
            p.posStart = m.start();
            p.posEnd = p.startPluginMsg = p.endPluginMsg = m.end();
            if (p.typ.equals("PIA") && m.group(4).isEmpty()) {
                Matcher e = Pattern.compile("\\[/PIA(\\s+" + Pattern.quote(p.name) + ")?\\s*\\]").matcher(text);
                if (e.find(m.end())) {
                    p.endPluginMsg = e.start();
                    p.posEnd = e.end();
                }
            }
            ret.add(p);
        }
        return ret;
    }

    private QuestionPlugin plugin(LettoQuestion q) {
        LettoPlugin p = q == null ? null : q.getPlugin(name);
        return p instanceof QuestionPlugin ? (QuestionPlugin) p : null;
    }

    /** The HTML replacing the tag: the plugin's HTML, or an element naming the plugin for its image. */
    public String toHtml(LettoQuestion q, boolean dblClick) {
        QuestionPlugin p = plugin(q);
        if (p == null) return "[Plugin " + name + " nicht gefunden]";
        String html = p.getHTML(params, q);
        if (html != null && !html.isEmpty()) return html;
        return "<span class=\"plugin" + (dblClick ? " plugindblclick" : "") + "\" data-plugin=\"" + name
                + "\" data-params=\"" + params.replace("\"", "&quot;") + "\">" + name + "</span>";
    }

    /** The Maxima code with every plugin tag replaced by the Maxima code of that plugin. */
    public static String reloadMaximaFull(LettoQuestion q, String code) {
        if (code == null) return null;
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (PluginInfo info : searchForPlugins(code, q)) {
            if (info.posStart < start) continue;
            sb.append(code, start, info.posStart);
            QuestionPlugin p = info.plugin(q);
            String maxima = p == null ? null : p.getMaxima(info.params, q);
            if (maxima != null) sb.append(maxima);
            start = info.posEnd;
        }
        return sb.append(code.substring(start)).toString();
    }
}
