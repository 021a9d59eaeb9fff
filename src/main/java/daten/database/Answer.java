package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.tex.Tex;
import lombok.Getter;
import lombok.Setter;
import letto.xml.XMLnode;

/**
 * One answer of a subquestion: the answer text (a formula for calculated parts, the option text
 * for choices, the left item for matching), its fraction in percent, unit, tolerance, feedback and
 * the expected solution shown to the user (for matching the right item).
 */
@Entity
public class Answer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    @ManyToOne
    @Getter
    @Setter
    private SubQuestion parent;

    @Lob
    private String text = "";

    /** Fraction of the points in percent (100 = fully correct). */
    private double fraction = 0;

    @Lob
    private String feedback = "";

    @Column(length = 200)
    private String einheit = "";

    @Column(length = 50)
    private String tolerance = "";

    /** The expected solution as shown to the user; for matching the right item. */
    @Lob
    private String answer = "";

    @Lob
    private String maxima = "";

    /** Working copy of the Maxima formula while the solutions are calculated. */
    @Transient
    public String MaximaSubFeld = "";

    /** Expected result for the loaded dataset. */
    @Transient
    @Getter
    @Setter
    private CalcErgebnis erg;

    @Transient
    @Getter
    @Setter
    private String textHtml = "";

    @Transient
    @Getter
    @Setter
    private String answerImg = "";

    /** The pupil's answer stored for this option (matching: the right item assigned to it). */
    @Transient
    @Setter
    private String answerServer = "";

    /** Whether the pupil ticked this option. */
    @Transient
    @Getter
    @Setter
    private boolean serverCB = false;

    public Answer() {
    }

    public Answer(SubQuestion parent) {
        this.parent = parent;
    }

    /**
     * Reads a Moodle {@code <answer fraction="…"><text/><feedback><text/></feedback><tolerance/>…</answer>}
     * (with the program's extra elements einheit, maxima and loesung), or for matching a
     * {@code <subquestion><text>left</text><answer><text>right</text></answer></subquestion>}.
     */
    public Answer(SubQuestion parent, Node node, XMLnode.XMLMODE mode) {
        this.parent = parent;
        if (node.getNodeName().equals("subquestion")) {
            fraction = 100;
            NodeList c = node.getChildNodes();
            for (int i = 0; i < c.getLength(); i++) {
                Node n = c.item(i);
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                if (n.getNodeName().equals("text")) text = XMLnode.getStringNode(n);
                if (n.getNodeName().equals("answer")) answer = textChild(n, "");
            }
            return;
        }
        Node f = node.getAttributes() == null ? null : node.getAttributes().getNamedItem("fraction");
        if (f != null) setFraction(f.getNodeValue());
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            switch (n.getNodeName()) {
                case "text": text = XMLnode.getStringNode(n); break;
                case "feedback": feedback = textChild(n, feedback); break;
                case "tolerance": tolerance = XMLnode.getStringNode(n).trim(); break;
                case "einheit": einheit = XMLnode.getStringNode(n); break;
                case "maxima": maxima = XMLnode.getStringNode(n); break;
                case "loesung": answer = XMLnode.getStringNode(n); break;
                case "id": id = XMLnode.NodeImportLong(id, n, "id"); break;
                default: break;
            }
        }
        // Moodle writes the variables of calculated answers as {a}; the parser takes them without braces
        if (parent != null && parent.getMode() == SQMODE.CALCULATED)
            text = text.replaceAll("\\{([a-zA-Z][a-zA-Z0-9_]*)\\}", "$1");
    }

    private static String textChild(Node n, String def) {
        NodeList c = n.getChildNodes();
        for (int i = 0; i < c.getLength(); i++)
            if (c.item(i).getNodeType() == Node.ELEMENT_NODE && c.item(i).getNodeName().equals("text"))
                return XMLnode.getStringNode(c.item(i));
        return def;
    }

    /** The answer in the program's own XML format, read back by {@link #Answer(SubQuestion, Node, XMLnode.XMLMODE)}. */
    public String toLettoXML(int tabs) {
        return XMLnode.tab(tabs) + "<answer fraction=\"" + fraction + "\">\n"
                + XMLnode.XMLInt(tabs + 1, "id", id)
                + XMLnode.XMLCData(tabs + 1, "text", text)
                + XMLnode.tab(tabs + 1) + "<feedback>\n" + XMLnode.XMLCData(tabs + 2, "text", feedback)
                + XMLnode.tab(tabs + 1) + "</feedback>\n"
                + XMLnode.XMLString(tabs + 1, "tolerance", tolerance)
                + XMLnode.XMLCData(tabs + 1, "einheit", einheit)
                + XMLnode.XMLCData(tabs + 1, "maxima", maxima)
                + XMLnode.XMLCData(tabs + 1, "loesung", answer)
                + XMLnode.tab(tabs) + "</answer>\n";
    }

    public Answer clone(SubQuestion newParent) {
        return clone(newParent, false);
    }

    public Answer clone(SubQuestion newParent, boolean copyId) {
        Answer a = new Answer(newParent);
        if (copyId) a.id = id;
        a.text = text;
        a.fraction = fraction;
        a.feedback = feedback;
        a.einheit = einheit;
        a.tolerance = tolerance;
        a.answer = answer;
        a.maxima = maxima;
        a.erg = erg;
        a.textHtml = textHtml;
        a.answerImg = answerImg;
        return a;
    }

    // ------------------------------------------------------------------------------------------

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public double getFraction() {
        return fraction;
    }

    /** Takes the percentage as text, e.g. "100", "50" or "33.3%"; unreadable text gives 0. */
    public void setFraction(String fraction) {
        try {
            this.fraction = Double.parseDouble(fraction.replace("%", "").trim());
        } catch (Exception e) {
            this.fraction = 0;
        }
    }

    /** The fraction in percent; above 0 means a correct option. */
    public double getGrade() {
        return fraction;
    }

    public void setGrade(double grade) {
        this.fraction = grade;
    }

    public String getFeedback() {
        return feedback == null ? "" : feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback == null ? "" : feedback;
    }

    public String getEinheit() {
        return einheit == null ? "" : einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit == null ? "" : einheit;
    }

    public String getTolerance() {
        return tolerance == null ? "" : tolerance;
    }

    public void setTolerance(String tolerance) {
        this.tolerance = tolerance == null ? "" : tolerance.trim();
    }

    /** The tolerance as a number (a trailing % is ignored), 0 when it is empty or unreadable. */
    public double getDoubleTolerance() {
        try {
            return Double.parseDouble(getTolerance().replace("%", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The tolerance for comparing results; the default tolerance when none is given. */
    public CalcToleranz getToleranz() {
        try {
            return new CalcToleranz(getTolerance());
        } catch (RuntimeException e) {
            return new CalcToleranz();
        }
    }

    public String getAnswer() {
        return answer == null ? "" : answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer == null ? "" : answer;
    }

    public String getMaxima() {
        return maxima == null ? "" : maxima;
    }

    public void setMaxima(String maxima) {
        this.maxima = maxima == null ? "" : maxima;
    }

    public String getAnswerServer() {
        return answerServer == null ? "" : answerServer;
    }

    /**
     * Target unit of the answer, with the dataset definitions of the question. Throws a
     * RuntimeException when the unit text cannot be read.
     */
    public ZielEinheit getZielEinheit() {
        Question q = parent == null ? null : parent.getParent();
        if (q == null) return new ZielEinheit(getEinheit());
        return new ZielEinheit(getEinheit(), q.getLettoDatasetDefinitions());
    }

    /**
     * TeX of the solution of a calculated answer: the calculated result (else the stored solution
     * or the formula), for a multi answer question the option with its fraction when results are
     * printed.
     */
    public String toTEX(int dsNr, Tex.PRINTMODE printmode, QuestionType type, String einheit) {
        String loesung;
        if (erg != null) loesung = erg.toString();
        else {
            loesung = getAnswer().length() > 0 ? getAnswer() : getText();
            if (einheit != null && einheit.length() > 0) loesung += " " + einheit;
        }
        if (type == QuestionType.MoodleCalculated_Multi) {
            String pre = printmode.ergebnis() && fraction > 0 ? "(" + prozent(fraction) + "\\%) " : "";
            return pre + Tex.stringToTex(loesung);
        }
        return (printmode.ergebnis() ? "L\\\"osung: " : "") + Tex.stringToTex(loesung);
    }

    private static String prozent(double p) {
        return p == Math.rint(p) ? Long.toString((long) p) : Double.toString(p);
    }

    /**
     * The answer of dataset number datasetIndex in the readable "standard" export: formula, result
     * calculated for that dataset, unit and fraction.
     */
    public String toXML(int datasetIndex, XMLnode.XMLMODE mode, int tabs, QuestionType type) {
        Question q = parent == null ? null : parent.getParent();
        String ergebnis = getAnswer();
        if (q != null) {
            try {
                q.loadDataset(datasetIndex, null);
                q.calcResults();
                if (erg != null) ergebnis = erg.toString();
            } catch (RuntimeException e) {
                ergebnis = getAnswer();
            }
        }
        return XMLnode.tab(tabs + 2) + "<antwort prozent=\"" + prozent(fraction) + "\">\n"
                + XMLnode.XMLString(tabs + 3, "formel", getText())
                + XMLnode.XMLString(tabs + 3, "ergebnis", ergebnis)
                + XMLnode.XMLString(tabs + 3, "einheit", getEinheit())
                + XMLnode.tab(tabs + 2) + "</antwort>\n";
    }

    @Override
    public String toString() {
        return getText();
    }
}
