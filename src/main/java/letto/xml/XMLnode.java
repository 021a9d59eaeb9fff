package letto.xml;

import at.letto.tools.html.HTMLtool;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.moodle.MoodleUnit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for the XML import and export of questions.
 * The writers return one element per line, indented by tabs and ending in a line feed.
 * The NodeImport readers are offered every child node of an element: each returns the default
 * unless the node is an element with the given tag name whose content can be read.
 */
public class XMLnode {

    /** Export formats: the program's own, Moodle, the database exchange and a readable one. */
    public enum XMLMODE { letto, moodle, sql, standard }

    // ------------------------------------------------------------------------------------------
    // Writers
    // ------------------------------------------------------------------------------------------

    public static String tab(int tabs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs; i++) sb.append('\t');
        return sb.toString();
    }

    /** Escapes the XML special characters of a text; null gives an empty text. */
    private static String escape(String s) {
        return s == null ? "" : HTMLtool.StringToXML(s);
    }

    /** A CDATA section of the text; a "]]>" inside the text is split over two sections. */
    private static String cdata(String s) {
        if (s == null) s = "";
        return "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    private static String endTag(String tag) {
        return "</" + tag + ">";
    }

    public static String XMLInt(int tabs, String tag, long v) {
        return tab(tabs) + "<" + tag + ">" + v + endTag(tag) + "\n";
    }

    public static String XMLDouble(int tabs, String tag, double v) {
        return tab(tabs) + "<" + tag + ">" + Double.toString(v) + endTag(tag) + "\n";
    }

    public static String XMLBoolean(int tabs, String tag, boolean v) {
        return tab(tabs) + "<" + tag + ">" + (v ? "true" : "false") + endTag(tag) + "\n";
    }

    public static String XMLString(int tabs, String tag, String v) {
        return tab(tabs) + "<" + tag + ">" + escape(v) + endTag(tag) + "\n";
    }

    /** A date as yyyy-MM-dd HH:mm:ss; null gives an empty element. */
    public static String XMLDate(int tabs, String tag, Date v) {
        return XMLString(tabs, tag, v == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v));
    }

    public static String XMLCData(int tabs, String tag, String v) {
        return tab(tabs) + "<" + tag + ">" + cdata(v) + endTag(tag) + "\n";
    }

    /** {@code <tag><text>v</text></tag>}, the Moodle form of names. */
    public static String XMLTagText(int tabs, String tag, String v) {
        return tab(tabs) + "<" + tag + ">\n"
                + tab(tabs + 1) + "<text>" + escape(v) + "</text>\n"
                + tab(tabs) + endTag(tag) + "\n";
    }

    /** The tag of a question as Moodle {@code <tags>} block, inside a question written at tabs+1. */
    public static String XMLTag(String tag, int tabs) {
        if (tag == null || tag.length() == 0) return "";
        return tab(tabs + 2) + "<tags>\n"
                + XMLTagText(tabs + 3, "tag", tag)
                + tab(tabs + 2) + "</tags>\n";
    }

    /**
     * Maxima code: in standard mode each line followed by {@code <br/>}, otherwise as CDATA.
     */
    public static String XMLMaxima(int tabs, String tag, String code, XMLMODE mode) {
        if (code == null) code = "";
        if (mode == XMLMODE.standard) {
            StringBuilder sb = new StringBuilder();
            sb.append(tab(tabs)).append("<").append(tag).append(">\n");
            for (String line : code.split("\n"))
                sb.append(tab(tabs + 1)).append(escape(line)).append("<br/>\n");
            sb.append(tab(tabs)).append(endTag(tag)).append("\n");
            return sb.toString();
        }
        return XMLCData(tabs, tag, code);
    }

    /** A Moodle text block {@code <tag format="html"><text>…</text></tag>}. */
    private static String moodleTextBlock(int tabs, String tag, String text) {
        return tab(tabs) + "<" + tag + " format=\"html\">\n"
                + tab(tabs + 1) + "<text>" + cdata(text) + "</text>\n"
                + tab(tabs) + endTag(tag) + "\n";
    }

    /** The Moodle {@code <answer>} elements of a question written at tabs+1. */
    public static String XMLAnswers(List<Answer> answers, XMLMODE mode, int tabs) {
        StringBuilder sb = new StringBuilder();
        if (answers == null) return "";
        for (Answer a : answers) {
            sb.append(tab(tabs + 2)).append("<answer fraction=\"").append(Double.toString(a.getFraction()))
              .append("\" format=\"html\">\n");
            sb.append(tab(tabs + 3)).append("<text>").append(cdata(a.getText())).append("</text>\n");
            sb.append(moodleTextBlock(tabs + 3, "feedback", a.getFeedback()));
            sb.append(XMLString(tabs + 3, "tolerance", a.getTolerance()));
            if (mode != XMLMODE.moodle) {
                sb.append(XMLCData(tabs + 3, "einheit", a.getEinheit()));
                sb.append(XMLCData(tabs + 3, "maxima", a.getMaxima()));
                sb.append(XMLCData(tabs + 3, "loesung", a.getAnswer()));
            }
            sb.append(tab(tabs + 2)).append("</answer>\n");
        }
        return sb.toString();
    }

    /** The Moodle {@code <subquestion>} elements of a matching question written at tabs+1. */
    public static String XMLSubQuestions(List<Answer> answers, int tabs) {
        StringBuilder sb = new StringBuilder();
        if (answers == null) return "";
        for (Answer a : answers) {
            sb.append(tab(tabs + 2)).append("<subquestion format=\"html\">\n");
            sb.append(tab(tabs + 3)).append("<text>").append(cdata(a.getText())).append("</text>\n");
            sb.append(tab(tabs + 3)).append("<answer>\n");
            sb.append(tab(tabs + 4)).append("<text>").append(cdata(a.getAnswer())).append("</text>\n");
            sb.append(tab(tabs + 3)).append("</answer>\n");
            sb.append(tab(tabs + 2)).append("</subquestion>\n");
        }
        return sb.toString();
    }

    /** {@code <units><unit><multiplier/><unit_name/></unit>…</units>}; nothing for no units. */
    public static String XMLUnits(List<MoodleUnit> units, int tabs) {
        if (units == null || units.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(tab(tabs + 2)).append("<units>\n");
        for (MoodleUnit u : units) {
            sb.append(tab(tabs + 3)).append("<unit>\n");
            sb.append(XMLDouble(tabs + 4, "multiplier", u.getMultiplier()));
            sb.append(XMLString(tabs + 4, "unit_name", u.getUnit_name()));
            sb.append(tab(tabs + 3)).append("</unit>\n");
        }
        sb.append(tab(tabs + 2)).append("</units>\n");
        return sb.toString();
    }

    /** A value range "min-max", each a number with an optional SI prefix, e.g. "0.5m-1000". */
    private static final Pattern BEREICH = Pattern.compile(
            "^\\s*(-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?\\s*[pnu\u00b5mcdkMGT]?)\\s*-\\s*(-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?\\s*[pnu\u00b5mcdkMGT]?)\\s*$");

    /** The Moodle {@code <dataset_definitions>} block of a question written at tabs+1. */
    public static String XMLDatasetDefinitions(List<MoodleDatasetDefinition> definitions, int tabs) {
        if (definitions == null || definitions.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(tab(tabs + 2)).append("<dataset_definitions>\n");
        for (MoodleDatasetDefinition d : definitions) {
            String items = d.getItems();
            String[] werte = (items == null || items.trim().length() == 0) ? new String[0] : items.split(";");
            sb.append(tab(tabs + 3)).append("<dataset_definition>\n");
            sb.append(XMLTagText(tabs + 4, "status", "private"));
            sb.append(XMLTagText(tabs + 4, "name", d.getName()));
            sb.append(XMLString(tabs + 4, "type", "calculated"));
            sb.append(XMLTagText(tabs + 4, "distribution", "uniform"));
            Matcher m = BEREICH.matcher(d.getZahlenbereich() == null ? "" : d.getZahlenbereich());
            if (m.matches()) {
                sb.append(XMLTagText(tabs + 4, "minimum", m.group(1).replace(" ", "")));
                sb.append(XMLTagText(tabs + 4, "maximum", m.group(2).replace(" ", "")));
            }
            sb.append(XMLString(tabs + 4, "einheit", d.getEinheit()));
            sb.append(XMLInt(tabs + 4, "itemcount", werte.length));
            sb.append(tab(tabs + 4)).append("<dataset_items>\n");
            for (int i = 0; i < werte.length; i++) {
                sb.append(tab(tabs + 5)).append("<dataset_item>\n");
                sb.append(XMLInt(tabs + 6, "number", i + 1));
                sb.append(XMLString(tabs + 6, "value", werte[i].trim()));
                sb.append(tab(tabs + 5)).append("</dataset_item>\n");
            }
            sb.append(tab(tabs + 4)).append("</dataset_items>\n");
            sb.append(XMLInt(tabs + 4, "number_of_items", werte.length));
            sb.append(tab(tabs + 3)).append("</dataset_definition>\n");
        }
        sb.append(tab(tabs + 2)).append("</dataset_definitions>\n");
        return sb.toString();
    }

    /** The {@code <hint>} elements of a question written at tabs+1. */
    public static String XMLHints(List<MoodleText> hints, XMLMODE mode, int tabs) {
        if (hints == null) return "";
        StringBuilder sb = new StringBuilder();
        for (MoodleText h : hints) {
            if (h == null) continue;
            sb.append(h.toXML(tabs + 2, "hint", null, mode));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Readers
    // ------------------------------------------------------------------------------------------

    private static boolean isTag(Node node, String tag) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tag);
    }

    /** The text content of a node, an empty text for none. */
    public static String getStringNode(Node node) {
        if (node == null) return "";
        String s = node.getTextContent();
        return s == null ? "" : s;
    }

    /** The joined CDATA sections directly under the node, an empty text for none. */
    public static String getCDataNode(Node node) {
        String ret = cdataChildren(node);
        return ret == null ? "" : ret;
    }

    private static String cdataChildren(Node node) {
        if (node == null) return null;
        StringBuilder sb = null;
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            if (c.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                if (sb == null) sb = new StringBuilder();
                sb.append(c.item(i).getNodeValue());
            }
        }
        return sb == null ? null : sb.toString();
    }

    /** The first child element with the name, or null. */
    private static Node child(Node node, String tag) {
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++)
            if (isTag(c.item(i), tag)) return c.item(i);
        return null;
    }

    public static String NodeImportString(String def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        return getStringNode(node);
    }

    public static String LettoImportCData(String def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        return getStringNode(node);
    }

    public static String NodeImportCData(String def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        String ret = cdataChildren(node);
        return ret == null ? def : ret;
    }

    /** The content of the {@code <text>} child of the element. */
    public static String NodeImportTagText(String def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        Node t = child(node, "text");
        if (t == null) return def;
        return getStringNode(t);
    }

    /** Reads a whole number; the words true and false count as 1 and 0. */
    private static Long parseLong(String s) {
        s = s.trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
        }
        if (s.equalsIgnoreCase("true")) return 1L;
        if (s.equalsIgnoreCase("false")) return 0L;
        try {
            return Math.round(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long NodeImportLong(long def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        Long v = parseLong(getStringNode(node));
        return v == null ? def : v;
    }

    public static int NodeImportInt(int def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        Long v = parseLong(getStringNode(node));
        return v == null ? def : v.intValue();
    }

    public static double NodeImportDouble(double def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        try {
            return Double.parseDouble(getStringNode(node).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean NodeImportBoolean(boolean def, Node node, String tag) {
        if (!isTag(node, tag)) return def;
        String s = getStringNode(node).trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        Long v = parseLong(s);
        return v == null ? def : v != 0;
    }

    /** A flag stored as a number: 1/0, true/false, or the number itself. */
    public static int NodeImportBoolean(int def, Node node, String tag) {
        return NodeImportInt(def, node, tag);
    }

    /** A Moodle text element ({@code <tag format="html"><text/><file/>…</tag>}) as a new MoodleText. */
    public static MoodleText NodeImportMoodleText(Question owner, MoodleText current, Node node, String tag, XMLMODE mode) {
        if (!isTag(node, tag)) return current;
        return readMoodleText(owner, node);
    }

    /** Appends each Moodle text element with the tag name (e.g. hints) to the list. */
    public static void NodeImportMoodleTexts(Question owner, Vector<MoodleText> texts, Node node, String tag, XMLMODE mode) {
        if (!isTag(node, tag)) return;
        texts.add(readMoodleText(owner, node));
    }

    private static MoodleText readMoodleText(Question owner, Node node) {
        MoodleText text = new MoodleText(owner);
        Node t = child(node, "text");
        text.setText(t == null ? getCDataNode(node) : getStringNode(t));
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node f = c.item(i);
            if (!isTag(f, "file")) continue;
            MoodleFile file = new MoodleFile(text);
            NamedNodeMap attr = f.getAttributes();
            Node name = attr.getNamedItem("name");
            file.setFilename(name == null ? "" : name.getNodeValue());
            file.getImage().setInhalt(getStringNode(f).trim(), true);
            text.addfile(file);
        }
        return text;
    }
}
