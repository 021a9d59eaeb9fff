/*
 * Models one scored part of a question as a JPA entity and moves it between text forms: the
 * program's own XML, the export XML with a subquestion element, the bracketed cloze text of the
 * editor, and Moodle cloze blocks on import. setAnswerTextSubQuest spreads a pupil's input over
 * the answers as ticks and server answers. score reads the input from a TestAntwort, passes it
 * through setAnswerTextSubQuest, dispatches on the mode to one scoring helper and keeps the status
 * in the transient scored field. The transient fields are not persisted, so after loading they
 * start at their defaults.
 */
package daten.database;

import at.letto.dto.enums.Schwierigkeit;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcBewertung;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.tex.Tex;
import daten.moodle.ScoreInfo;
import letto.xml.XMLnode;
import lombok.Getter;
import lombok.Setter;
import plugins.QuestionPlugin;

/**
 * A part of a question: a gap of a cloze question, or the answers of a single part question, with
 * its mode, points (grade), answers, Maxima code and competences. The pupil's current input and
 * the scoring result are kept in transient fields.
 */
@Entity
@Table(name = "subquestion")
public class SubQuestion implements LettoSubQuestion, Serializable {

    private static final long serialVersionUID = 1L;

    /** Separator of several values in one input (ticked options, matched items). */
    public static final String SPLIT = "|&|";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    @ManyToOne
    @Getter
    @Setter
    private Question parent;

    @Column(length = 200)
    private String name = "";

    /**
     * Stored by ordinal, and toLettoXML also writes the ordinal, so the order of the SQMODE
     * constants must not change.
     */
    @Enumerated(EnumType.ORDINAL)
    private SQMODE mode = SQMODE.TEXT;

    /**
     * Weight of this part; score multiplies it by korr to get the target points.
     */
    @Getter
    private double grade = 1;

    /**
     * Answers load eagerly and keep their list order through the order column; taking one out of
     * the list deletes its row.
     */
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = {CascadeType.ALL})
    @OrderColumn
    private List<Answer> answers = new ArrayList<>();

    @Lob
    private String maxima = "";

    /**
     * Stored by ordinal; Mischen makes reihenfolgeFestlegen shuffle the display order.
     */
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;

    /** Plugin of a PLUGIN part: the plugin name, followed by its parameters (separated by ";" or ","). */
    @Column(length = 200)
    private String pluginParams = "";

    /**
     * Package-visible list; its rows are deleted by the database together with this part
     * (CascadeOnDelete) and are removed when they are taken out of the list.
     */
    @OneToMany(mappedBy = "subQuestion", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    List<KompetenzSubquestion> kompetenzenLink = new ArrayList<>();

    // ---- transient state of the loaded and answered question ---------------------------------

    @Transient
    private String answerTextSubQuest = "";

    /**
     * Status of the last score call; a null reads as NotScored through getScored.
     */
    @Transient
    private Score scored = Score.NotScored;

    @Transient
    @Getter
    @Setter
    private String scoreText = "";

    @Transient
    @Getter
    @Setter
    private String scoreInfo = "";

    @Transient
    @Getter
    @Setter
    private CalcErgebnis erg;

    @Transient
    @Getter
    @Setter
    private String textFeedback = "";

    /** The answers in the order they are shown (fixed by reihenfolgeFestlegen). */
    @Transient
    private List<Answer> answersOrdered = null;

    /**
     * No-argument constructor that JPA needs; the mode stays TEXT.
     */
    public SubQuestion() {
    }

    /** A new part with the mode that fits the type of the question (TEXT for cloze questions). */
    public SubQuestion(Question parent) {
        this.parent = parent;
        this.mode = defaultMode(parent);
    }

    /**
     * Calculated and numerical types start as CALCULATED, multichoice and true/false as
     * MULTICHOICE, and matching as ZUORDNUNG; a missing question, a missing type or any other type
     * gives TEXT.
     */
    private static SQMODE defaultMode(Question q) {
        if (q == null || q.getQuestionType() == null) return SQMODE.TEXT;
        switch (q.getQuestionType()) {
            case MoodleCalculated:
            case MoodleCalculated_Multi:
            case MoodleCalculated_Simple:
            case MoodleNumerical:
                return SQMODE.CALCULATED;
            case MoodleMultichoice:
            case MoodleTrueFalse:
                return SQMODE.MULTICHOICE;
            case MoodleMatching:
                return SQMODE.ZUORDNUNG;
            default:
                return SQMODE.TEXT;
        }
    }

    /**
     * The given answer gets this part as its parent before it is added, so both sides of the
     * relation agree.
     */
    public SubQuestion(Question parent, Answer firstAnswer) {
        this(parent);
        firstAnswer.setParent(this);
        answers.add(firstAnswer);
    }

    /** Reads the program's own {@code <subquestion>} element written by {@link #toLettoXML(int)}. */
    public SubQuestion(Question parent, Node node) {
        this.parent = parent;
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            // Each field import is called for every child element with the field's current value
            // passed in; answer elements add an Answer read in letto mode, in document order.
            id = XMLnode.NodeImportLong(id, n, "id");
            name = XMLnode.LettoImportCData(name, n, "name");
            int m = XMLnode.NodeImportInt(mode.ordinal(), n, "mode");
            // The stored ordinal is only applied when it is a valid SQMODE index, so an unknown
            // number keeps the current mode.
            if (m >= 0 && m < SQMODE.values().length) mode = SQMODE.values()[m];
            grade = XMLnode.NodeImportDouble(grade, n, "grade");
            maxima = XMLnode.LettoImportCData(maxima, n, "maxima");
            AntwortenMischen am = AntwortenMischen.getType(XMLnode.NodeImportInt(shuffleAnswers.ordinal(), n, "shuffleAnswers"));
            // A null from AntwortenMischen.getType keeps the current setting.
            if (am != null) shuffleAnswers = am;
            pluginParams = XMLnode.LettoImportCData(pluginParams, n, "pluginParams");
            if (n.getNodeName().equals("answer")) answers.add(new Answer(this, n, XMLnode.XMLMODE.letto));
        }
    }

    /** Reads a {@code <subquestion>} element of a cloze calc question written by {@link #toXML(XMLnode.XMLMODE, int)}. */
    public SubQuestion(Question parent, Node node, XMLnode.XMLMODE xmlMode) {
        this.parent = parent;
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            name = XMLnode.NodeImportTagText(name, n, "name");
            // In this format the mode is read back by constant name with valueOf; a name that is
            // no SQMODE constant leaves the mode unchanged.
            String m = XMLnode.NodeImportString(null, n, "mode");
            if (m != null) {
                try {
                    mode = SQMODE.valueOf(m.trim());
                } catch (IllegalArgumentException e) {
                    // unknown mode: keep the default
                }
            }
            grade = XMLnode.NodeImportDouble(grade, n, "grade");
            // These lower-case tag names match the ones written by toXML, not the camel-case ones
            // of toLettoXML.
            AntwortenMischen am = AntwortenMischen.getType(XMLnode.NodeImportInt(shuffleAnswers.ordinal(), n, "shuffleanswers"));
            if (am != null) shuffleAnswers = am;
            pluginParams = XMLnode.NodeImportString(pluginParams, n, "pluginparams");
            if (n.getNodeName().equals("answer")) answers.add(new Answer(this, n, xmlMode));
        }
    }

    /**
     * Builds the subquestion from a Moodle cloze block such as {@code {1:NUMERICAL:=5:0.1#gut~%50%4:1}}
     * (weight, type, answers separated by "~", "=" or "%n%" for the fraction, "#" for feedback).
     */
    public SubQuestion(String cloze, String name, Question parent) {
        this.parent = parent;
        this.name = name;
        // At most one surrounding brace is stripped at each end, so the block may be passed with
        // or without them.
        String s = cloze.trim();
        if (s.startsWith("{")) s = s.substring(1);
        if (s.endsWith("}")) s = s.substring(0, s.length() - 1);
        // At most three parts, so colons inside the answer list stay in the third part. Example:
        // {1:NUMERICAL:=5:0.1#gut~%50%4:1} gives 1, NUMERICAL and =5:0.1#gut~%50%4:1.
        List<String> p = split(s, ':', 3);
        // Fewer than three parts is no valid block: the part becomes TEXT with no answers and
        // keeps the default grade of 1.
        if (p.size() < 3) {
            mode = SQMODE.TEXT;
            return;
        }
        try {
            // A weight that is not a number falls back to 1.
            grade = Double.parseDouble(p.get(0).trim());
        } catch (NumberFormatException e) {
            grade = 1;
        }
        String typ = p.get(1).trim().toUpperCase();
        mode = moodleMode(typ);
        // Example: =5:0.1#gut gives fraction 100, feedback gut, text 5 and tolerance 0.1, and
        // %50%4:1 gives fraction 50, text 4 and tolerance 1. Empty pieces, such as one after a
        // trailing ~, are skipped.
        for (String as : split(p.get(2), '~', 0)) {
            if (as.trim().length() == 0) continue;
            Answer a = new Answer(this);
            String rest = as;
            if (rest.startsWith("=")) {
                a.setFraction("100");
                rest = rest.substring(1);
            } else if (rest.startsWith("%")) {
                // An answer with an opening % but no closing one sets no fraction and keeps its
                // whole text, % included.
                int e = rest.indexOf('%', 1);
                if (e > 0) {
                    a.setFraction(rest.substring(1, e));
                    rest = rest.substring(e + 1);
                }
            }
            List<String> fb = split(rest, '#', 2);
            rest = fb.get(0);
            if (fb.size() > 1) a.setFeedback(unescape(fb.get(1)));
            // Only numeric parts take a tolerance after a colon; in other modes a colon stays part
            // of the answer text.
            if (mode == SQMODE.CALCULATED) {
                List<String> vt = split(rest, ':', 2);
                rest = vt.get(0);
                if (vt.size() > 1) a.setTolerance(unescape(vt.get(1)));
            }
            a.setText(unescape(rest).trim());
            answers.add(a);
        }
    }

    /**
     * Numerical names map to CALCULATED, every multiresponse variant to MULTICHOICE and every
     * multichoice variant to SINGLECHOICE, long or short form alike; any other name, e.g.
     * SHORTANSWER, gives TEXT.
     */
    private static SQMODE moodleMode(String typ) {
        switch (typ) {
            case "NUMERICAL":
            case "NM":
                return SQMODE.CALCULATED;
            case "MULTIRESPONSE":
            case "MR":
            case "MULTIRESPONSE_H":
            case "MRH":
            case "MULTIRESPONSE_S":
            case "MRS":
            case "MULTIRESPONSE_HS":
            case "MRHS":
                return SQMODE.MULTICHOICE;
            case "MULTICHOICE":
            case "MC":
            case "MULTICHOICE_V":
            case "MCV":
            case "MULTICHOICE_H":
            case "MCH":
            case "MULTICHOICE_S":
            case "MCS":
            case "MULTICHOICE_VS":
            case "MCVS":
            case "MULTICHOICE_HS":
            case "MCHS":
                return SQMODE.SINGLECHOICE;
            default:
                return SQMODE.TEXT;
        }
    }

    /**
     * Copies the persistent fields and builds new Answer and KompetenzSubquestion objects for the
     * copy; the transient input and score state is not copied. With copyId false the copy keeps
     * the id 0 it was created with.
     */
    public SubQuestion clone(Question newParent, boolean copyId) {
        SubQuestion sq = new SubQuestion(newParent);
        if (copyId) sq.id = id;
        sq.name = name;
        sq.mode = mode;
        sq.grade = grade;
        sq.maxima = maxima;
        sq.shuffleAnswers = shuffleAnswers;
        sq.pluginParams = pluginParams;
        for (Answer a : answers) sq.answers.add(a.clone(sq, copyId));
        // The copy always gets new link objects to the same competences, whatever copyId says.
        for (KompetenzSubquestion k : kompetenzenLink)
            sq.kompetenzenLink.add(new KompetenzSubquestion(sq, k.kompetenz, k.getLevel()));
        return sq;
    }

    // ------------------------------------------------------------------------------------------
    // Getters and setters
    // ------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SQMODE getMode() {
        return mode;
    }

    public void setMode(SQMODE mode) {
        this.mode = mode;
    }

    public void setGrade(double grade) {
        this.grade = grade;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * Replaces the list object itself; the answers' parent is not changed here.
     */
    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /** The first answer; an empty one is created when there is none. */
    public Answer getFirstAnswer() {
        // The new empty answer is added to the list, so calling this on a part without answers
        // gives it one.
        if (answers.isEmpty()) answers.add(new Answer(this));
        return answers.get(0);
    }

    public String getMaxima() {
        return maxima == null ? "" : maxima;
    }

    public void setMaxima(String maxima) {
        this.maxima = maxima == null ? "" : maxima;
    }

    public AntwortenMischen getShuffleAnswers() {
        // A null stored value reads as Mischen, the same default a new part has.
        return shuffleAnswers == null ? AntwortenMischen.Mischen : shuffleAnswers;
    }

    public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
        this.shuffleAnswers = shuffleAnswers;
    }

    public String getPluginParams() {
        return pluginParams == null ? "" : pluginParams;
    }

    public void setPluginParams(String pluginParams) {
        this.pluginParams = pluginParams;
    }

    public List<KompetenzSubquestion> getKompetenzenLink() {
        return kompetenzenLink;
    }

    /** The linked competences with their levels as a sorted text, equal texts mean equal competences. */
    public String getKompetenzenString() {
        // Example: links to competence 7 at level 2 and competence 3 at level 1 give 3:1,7:2, and
        // the sort makes the text independent of the list order. A link without a competence gives
        // an empty id, as in :1.
        List<String> l = new ArrayList<>();
        for (KompetenzSubquestion k : kompetenzenLink)
            l.add((k.kompetenz == null ? "" : Integer.toString(k.kompetenz.getId())) + ":" + k.getLevel());
        Collections.sort(l);
        return String.join(",", l);
    }

    public Score getScored() {
        return scored == null ? Score.NotScored : scored;
    }

    public void setScored(Score scored) {
        this.scored = scored;
    }

    public String getAnswerTextSubQuest() {
        return answerTextSubQuest == null ? "" : answerTextSubQuest;
    }

    /**
     * Sets the pupil's input of this part and marks the answers with it: for multiple choice the
     * ticked options (texts separated by "|&|"), for matching the right item chosen for each left
     * item (in the order of the left items, separated by "|&|").
     */
    public void setAnswerTextSubQuest(String answerText) {
        // Null becomes empty input; the text is kept as given, and only the split pieces are
        // trimmed.
        this.answerTextSubQuest = answerText == null ? "" : answerText;
        List<String> parts = splitInput(answerTextSubQuest);
        switch (mode) {
            // An answer counts as ticked when its trimmed text is one of the pieces; ticked
            // answers get their text as server answer, the others an empty one. Example: the input
            // A|&| C ticks the answers with the texts A and C.
            case MULTICHOICE:
            case SINGLECHOICE:
                for (Answer a : answers) {
                    a.setServerCB(parts.contains(a.getText().trim()));
                    a.setAnswerServer(a.isServerCB() ? a.getText() : "");
                }
                break;
            // The pieces go out in order to the answers with non-empty text, skipping the
            // distractors, and missing pieces give empty server answers. Example: x|&|y with the
            // answers L1, an empty one and L2 gives L1 x and L2 y.
            case ZUORDNUNG:
                int i = 0;
                for (Answer a : answers) {
                    if (a.getText().trim().isEmpty()) continue;
                    a.setAnswerServer(i < parts.size() ? parts.get(i) : "");
                    i++;
                }
                break;
            // Every answer gets the whole input as its server answer.
            default:
                for (Answer a : answers) a.setAnswerServer(answerTextSubQuest);
                break;
        }
    }

    /** The pupil's input of this part (as it is printed). */
    public String getAnswerText() {
        return getAnswerTextSubQuest();
    }

    /**
     * An empty input gives no pieces rather than one empty piece; limit -1 keeps empty trailing
     * pieces, so positions stay aligned with the matching items.
     */
    private static List<String> splitInput(String s) {
        List<String> ret = new ArrayList<>();
        if (s == null || s.isEmpty()) return ret;
        for (String p : s.split(Pattern.quote(SPLIT), -1)) ret.add(p.trim());
        return ret;
    }

    /** The answers in their display order; the stored order until reihenfolgeFestlegen ran. */
    public List<Answer> getAnswersOrdered() {
        // Until an order is fixed this returns the stored list itself, not a copy.
        return answersOrdered == null ? answers : answersOrdered;
    }

    /** Fixes the display order of the answers, shuffled when the part shuffles its answers. */
    public void reihenfolgeFestlegen() {
        // Shuffling a copy leaves the stored order alone; the copy does not follow later edits of
        // the answers, so call this again after changing them.
        answersOrdered = new ArrayList<>(answers);
        if (getShuffleAnswers() == AntwortenMischen.Mischen) Collections.shuffle(answersOrdered);
    }

    // ------------------------------------------------------------------------------------------
    // Matching
    // ------------------------------------------------------------------------------------------

    /** Left items of a matching part (answer texts that are not empty); index i belongs to answer i. */
    public Vector<String> getLinkeElemente(boolean shuffle) {
        // Items come in answer order and answers with empty text are skipped; shuffling breaks the
        // link between an index and its answer.
        Vector<String> ret = new Vector<>();
        for (Answer a : answers) if (!a.getText().trim().isEmpty()) ret.add(a.getText());
        if (shuffle) Collections.shuffle(ret);
        return ret;
    }

    /**
     * Right items of a matching part: the right item of each left item in the same order, then the
     * distractors (answers without a left item).
     */
    public Vector<String> getRechteElemente(boolean shuffle) {
        // Example: the answers (L1, R1), (L2, R2) and (empty, R3) give R1, R2, R3; an answer with
        // both texts empty gives no item.
        Vector<String> ret = new Vector<>();
        for (Answer a : answers) if (!a.getText().trim().isEmpty()) ret.add(a.getAnswer());
        for (Answer a : answers) if (a.getText().trim().isEmpty() && !a.getAnswer().trim().isEmpty()) ret.add(a.getAnswer());
        if (shuffle) Collections.shuffle(ret);
        return ret;
    }

    // ------------------------------------------------------------------------------------------
    // TeX, XML and cloze text
    // ------------------------------------------------------------------------------------------

    /** TeX of a BOOLSCH part: its conditions, with results and the pupil's input as the mode asks. */
    public String toTex(Tex.PRINTMODE printmode, VarHash vars) {
        StringBuilder ret = new StringBuilder("\\par ");
        ret.append("\\textbf{").append(Tex.stringToTex(getName())).append("}: ");
        boolean first = true;
        for (Answer a : answers) {
            if (!first) ret.append(", ");
            first = false;
            ret.append(Tex.stringToTex(a.getText()));
            // A result is only printed for answers whose result has been calculated (getErg not
            // null).
            if (printmode.ergebnis() && a.getErg() != null)
                ret.append(" $\\Rightarrow$ {\\color{blue}").append(Tex.stringToTex(a.getErg().toString())).append("}");
        }
        if (printmode.antwort()) {
            // The input is coloured by the status of the last score call, which is NotScored
            // before any scoring.
            ret.append(" \\hspace{5mm}").append(getScored().getScoreTexColor())
               .append(Tex.stringToTex(getAnswerText())).append("}");
        }
        ret.append("\\par\n");
        return ret.toString();
    }

    /** The part in the program's own XML format, read back by {@link #SubQuestion(Question, Node)}. */
    public String toLettoXML(int tabs) {
        StringBuilder ret = new StringBuilder();
        ret.append(XMLnode.tab(tabs)).append("<subquestion>\n");
        // Tag names and value forms must stay in step with the reading constructor: mode and
        // shuffleAnswers as ordinals, texts as CDATA.
        ret.append(XMLnode.XMLInt(tabs + 1, "id", id));
        ret.append(XMLnode.XMLCData(tabs + 1, "name", getName()));
        ret.append(XMLnode.XMLInt(tabs + 1, "mode", mode.ordinal()));
        ret.append(XMLnode.XMLDouble(tabs + 1, "grade", grade));
        ret.append(XMLnode.XMLCData(tabs + 1, "maxima", getMaxima()));
        ret.append(XMLnode.XMLInt(tabs + 1, "shuffleAnswers", getShuffleAnswers().ordinal()));
        ret.append(XMLnode.XMLCData(tabs + 1, "pluginParams", getPluginParams()));
        for (Answer a : answers) ret.append(a.toLettoXML(tabs + 1));
        ret.append(XMLnode.tab(tabs)).append("</subquestion>\n");
        return ret.toString();
    }

    /** A {@code <subquestion>} element of a cloze calc question written at tabs+1. */
    public String toXML(XMLnode.XMLMODE xmlMode, int tabs) {
        StringBuilder ret = new StringBuilder();
        ret.append(XMLnode.tab(tabs + 2)).append("<subquestion>\n");
        ret.append(XMLnode.XMLTagText(tabs + 3, "name", getName()));
        // Mode is written by name and the shuffle setting as an ordinal, under the lower-case tags
        // the reading constructor looks for.
        ret.append(XMLnode.XMLString(tabs + 3, "mode", mode.toString()));
        ret.append(XMLnode.XMLDouble(tabs + 3, "grade", grade));
        ret.append(XMLnode.XMLInt(tabs + 3, "shuffleanswers", getShuffleAnswers().ordinal()));
        ret.append(XMLnode.XMLString(tabs + 3, "pluginparams", getPluginParams()));
        ret.append(XMLnode.XMLAnswers(answers, xmlMode, tabs + 1));
        ret.append(XMLnode.tab(tabs + 2)).append("</subquestion>\n");
        return ret.toString();
    }

    /**
     * The part as it is written into the question text of the editor:
     * {@code [name:MODE@plugin:grade:answer~answer…]}, each answer "=" (100 %) or "%n%", then the
     * text, optionally "|unit" and "|tolerance", and "#feedback". Read back by
     * {@link #ClozeStringToSubQuestion(Question, String)}.
     */
    public String toClozeString() {
        // Example: a part named a with grade 2 and the answers 5 (100 %, unit m, tolerance 1%) and
        // 4 (50 %) gives [a:CALCULATED:2:=5|m|1%~%50%4] when its mode prints as CALCULATED.
        StringBuilder sb = new StringBuilder("[");
        sb.append(escape(getName(), true)).append(':').append(mode);
        // Plugin parameters follow the mode after @ and are escaped together with colons, so they
        // cannot split the header.
        if (!getPluginParams().isEmpty()) sb.append('@').append(escape(getPluginParams(), true));
        // zahl writes whole numbers without a fraction part, so the grade 2.0 appears as 2.
        sb.append(':').append(zahl(grade)).append(':');
        boolean first = true;
        for (Answer a : answers) {
            if (!first) sb.append('~');
            first = false;
            if (a.getFraction() == 100) sb.append('=');
            else sb.append('%').append(zahl(a.getFraction())).append('%');
            sb.append(escape(a.getText(), false));
            // The unit field is written, even when empty, whenever a tolerance follows, so the
            // tolerance always lands in the third |-field.
            if (!a.getEinheit().isEmpty() || !a.getTolerance().isEmpty()) sb.append('|').append(escape(a.getEinheit(), false));
            if (!a.getTolerance().isEmpty()) sb.append('|').append(escape(a.getTolerance(), false));
            if (!a.getFeedback().isEmpty()) sb.append('#').append(escape(a.getFeedback(), false));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Builds a part from the text between the brackets written by {@link #toClozeString()}. A bare
     * name gives a copy of the question's part of that name (a new TEXT part if there is none).
     */
    public static SubQuestion ClozeStringToSubQuestion(Question parent, String cloze) {
        // At most four parts, so colons in the answer list stay in the last part; a text with no
        // unescaped colon is taken as a bare name.
        List<String> p = split(cloze.trim(), ':', 4);
        if (p.size() < 2) {
            // Finds a part of the parent by the unescaped name and returns an unsaved copy of it
            // with the same parent; its transient state is not taken over.
            SubQuestion old = parent == null ? null : parent.findSubQuestion(unescape(cloze.trim()));
            if (old != null) return old.clone(parent, false);
            SubQuestion sq = new SubQuestion(parent);
            sq.setName(unescape(cloze.trim()));
            sq.setMode(SQMODE.TEXT);
            return sq;
        }
        SubQuestion sq = new SubQuestion(parent);
        sq.name = unescape(p.get(0).trim());
        // The mode field may carry plugin parameters after @; only the first unescaped @ splits.
        List<String> mp = split(p.get(1).trim(), '@', 2);
        String m = unescape(mp.get(0)).trim().toUpperCase();
        // SQMODE constant names come first, and anything else is read as a Moodle cloze type, so
        // MC gives SINGLECHOICE and an unknown word gives TEXT.
        try {
            sq.mode = SQMODE.valueOf(m);
        } catch (IllegalArgumentException e) {
            sq.mode = moodleMode(m);
        }
        if (mp.size() > 1) sq.pluginParams = unescape(mp.get(1)).trim();
        // A missing or non-numeric grade leaves the part at 1.
        if (p.size() > 2) {
            try {
                sq.grade = Double.parseDouble(p.get(2).trim());
            } catch (NumberFormatException e) {
                sq.grade = 1;
            }
        }
        if (p.size() > 3) {
            for (String as : split(p.get(3), '~', 0)) {
                if (as.trim().isEmpty()) continue;
                Answer a = new Answer(sq);
                String rest = as.trim();
                if (rest.startsWith("=")) {
                    a.setFraction("100");
                    rest = rest.substring(1);
                } else if (rest.startsWith("%")) {
                    int e = rest.indexOf('%', 1);
                    if (e > 0) {
                        a.setFraction(rest.substring(1, e));
                        rest = rest.substring(e + 1);
                    }
                } else {
                    // Unlike the Moodle block reader, an answer without = or %n% counts as fully
                    // right with 100.
                    a.setFraction("100");
                }
                List<String> fb = split(rest, '#', 2);
                if (fb.size() > 1) a.setFeedback(unescape(fb.get(1)));
                // Up to three |-fields: text, unit and tolerance, and any further | stays in the
                // tolerance. Example: 5|m|1% gives text 5, unit m and tolerance 1%.
                List<String> f = split(fb.get(0), '|', 3);
                a.setText(unescape(f.get(0)));
                if (f.size() > 1) a.setEinheit(unescape(f.get(1)));
                if (f.size() > 2) a.setTolerance(unescape(f.get(2)));
                sq.answers.add(a);
            }
        }
        return sq;
    }

    /**
     * Whole numbers below 1e15 in size print without a fraction part; fractional or larger values
     * use Double.toString, so 0.25 stays 0.25.
     */
    private static String zahl(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    /**
     * Puts a backslash before each backslash, tilde, hash, bar and at sign, and before colons when
     * colon is set, so split treats them as plain text.
     */
    private static String escape(String s, boolean colon) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '~' || c == '#' || c == '|' || c == '@' || (colon && c == ':')) sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Each escaping backslash is dropped and the character after it kept as is; a lone backslash
     * at the end stays.
     */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    /** Splits at unescaped separators into at most max parts (0 = no limit); escapes stay in the parts. */
    private static List<String> split(String s, char sep, int max) {
        // Escaped pairs are copied whole so a later unescape can remove them, and after max-1
        // splits the rest, separators included, forms the last part. Example: a:b\:c:d with ':'
        // and max 2 gives a and b\:c:d. An empty string gives one empty part.
        List<String> ret = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == sep && (max == 0 || ret.size() < max - 1)) {
                ret.add(cur.toString());
                cur = new StringBuilder();
            } else cur.append(c);
        }
        ret.add(cur.toString());
        return ret;
    }

    // ------------------------------------------------------------------------------------------
    // Scoring
    // ------------------------------------------------------------------------------------------

    /** The pupil's input for this part out of the stored answer of the test question. */
    private String eingabe(TestAntwort ta) {
        // Sources are tried in order: the stored input split by Question.splitCloze, taking the
        // piece at this part's position when the piece count equals the number of parts; then the
        // per-part TestAnswerSubQuestion answer; then the piece at that position if there is one;
        // else empty. Without a TestAntwort the current transient input is used.
        String e = ta == null ? null : ta.getEingabe();
        List<SubQuestion> all = parent == null ? null : parent.getSubQuestions();
        int idx = all == null ? -1 : all.indexOf(this);
        if (e != null && e.length() > 0) {
            // A leading inp: and then a leading answered are removed before splitting; limit -1
            // keeps empty pieces, so positions stay aligned with the parts.
            e = e.replaceAll("^inp:", "").replaceAll("^answered", "");
            String[] parts = e.split(Question.splitCloze, -1);
            if (idx >= 0 && all != null && parts.length == all.size()) return parts[idx];
            TestAnswerSubQuestion tas = ta.getAntwortenSubquestionsForSq(this);
            if (tas != null && tas.getAnswer() != null) return tas.getAnswer();
            if (idx >= 0 && idx < parts.length) return parts[idx];
            return "";
        }
        // With an empty stored input only the per-part record is used, and a missing record counts
        // as no input, not as the transient value.
        if (ta != null) {
            TestAnswerSubQuestion tas = ta.getAntwortenSubquestionsForSq(this);
            if (tas != null && tas.getAnswer() != null) return tas.getAnswer();
            return "";
        }
        return getAnswerTextSubQuest();
    }

    /**
     * Scores the pupil's input of this part. The points are the grade times korr (the scaling to
     * the points of the question in the test) times the fraction of the answer that was met.
     * schuelerErgebnisse holds the pupil's results of the parts scored before, under their names:
     * a result that is right when calculated from the pupil's earlier (wrong) results counts too.
     */
    public ScoreInfo score(TestAntwort testAntwort, VarHash schuelerErgebnisse, double korr) {
        // The input goes through setAnswerTextSubQuest first because the choice and matching
        // scorers read the ticks and server answers it sets on the answers.
        String input = eingabe(testAntwort);
        setAnswerTextSubQuest(input);
        // Example: grade 2 and korr 1.5 give 3 target points.
        double soll = grade * korr;
        ScoreInfo ret;
        switch (mode) {
            case IMAGE:
                // IMAGE parts get neither points nor target points; FREITEXT keeps its target
                // points but stays NotScored at 0 points.
                ret = new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, 0.0, Score.NotScored);
                break;
            case FREITEXT:
                ret = new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, soll, Score.NotScored);
                break;
            case TEXT:
            case REGEXP:
                ret = scoreText(input, soll);
                break;
            case SINGLECHOICE:
                ret = scoreSingleChoice(input, soll);
                break;
            case MULTICHOICE:
                ret = scoreMultiChoice(input, soll);
                break;
            case ZUORDNUNG:
                ret = scoreZuordnung(input, soll);
                break;
            case PLUGIN:
                ret = scorePlugin(input, soll);
                break;
            case CALCULATED:
            case BOOLSCH:
            // CALCULATED, BOOLSCH and any mode not listed are scored as calculated results.
            default:
                ret = scoreCalculated(input, soll, schuelerErgebnisse);
                break;
        }
        // Null points or target points from a scorer, such as a plugin, are filled in so that
        // callers always get numbers.
        if (ret.punkte == null) ret.punkte = 0.0;
        if (ret.sollpunkte == null) ret.sollpunkte = soll;
        // Keeps the status in the transient field that getScored and toTex read.
        scored = ret.status;
        return ret;
    }

    private ScoreInfo scoreText(String input, double soll) {
        String in = input.trim();
        double best = 0;
        for (Answer a : answers) {
            boolean caseSensitive = false;
            // The comparison is case-sensitive only when the answer's target unit is in FORCE
            // mode; an answer whose target unit cannot be built compares ignoring case.
            try {
                caseSensitive = a.getZielEinheit().getForce() == ZielEinheit.FORCEMODE.FORCE;
            } catch (RuntimeException e) {
                // no valid target unit: compare without case
            }
            boolean ok;
            if (mode == SQMODE.REGEXP) {
                try {
                    // The answer text is the regular expression and must match the whole trimmed
                    // input; an invalid pattern only fails that answer.
                    ok = Pattern.compile(a.getText().trim(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                            .matcher(in).matches();
                } catch (RuntimeException e) {
                    ok = false;
                }
            } else {
                ok = caseSensitive ? a.getText().trim().equals(in) : a.getText().trim().equalsIgnoreCase(in);
            }
            // The best fraction among the matching answers wins, so a 50 % answer does not hide a
            // 100 % answer listed after it.
            if (ok && a.getFraction() > best) best = a.getFraction();
        }
        return ratedScore(new CalcString(input), best, soll);
    }

    private ScoreInfo scoreSingleChoice(String input, double soll) {
        // Takes the best fraction among the ticked answers; when several are ticked, the best one
        // counts with no deduction.
        double best = 0;
        for (Answer a : answers)
            if (a.isServerCB() && a.getFraction() > best) best = a.getFraction();
        return ratedScore(new CalcString(input), best, soll);
    }

    private static ScoreInfo ratedScore(CalcErgebnis schueler, double fraction, double soll) {
        // Fractions above 100 are capped. Example: fraction 50 with 4 target points gives 2 points
        // and TEILWEISE_OK, and 0 or less gives FALSCH; anything above 99 already counts as OK
        // while the points stay proportional, so 99.5 gives 3.98.
        if (fraction > 100) fraction = 100;
        Score s = fraction > 99 ? Score.OK : fraction > 0 ? Score.TEILWEISE_OK : Score.FALSCH;
        return new ScoreInfo(schueler, new ZielEinheit(), soll * fraction / 100, soll, s);
    }

    /** Every option decided right (ticked when correct, not ticked when wrong) counts, every wrong decision counts against. */
    private ScoreInfo scoreMultiChoice(String input, double soll) {
        // Only options with non-empty text count. Example: 4 options with 3 decided right and 4
        // target points give 4·(2·3−4)/4 = 2 points; with only 2 right the result is 0 points and
        // FALSCH.
        int n = 0, richtig = 0;
        for (Answer a : answers) {
            if (a.getText().trim().isEmpty()) continue;
            n++;
            if (a.isServerCB() == (a.getFraction() > 0)) richtig++;
        }
        // With no option text the part itself is faulty, so the result is ANGABEFEHLER_EH with 0
        // points.
        if (n == 0) return new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, soll, Score.ANGABEFEHLER_EH);
        if (richtig == n) return new ScoreInfo(new CalcString(input), new ZielEinheit(), soll, soll, Score.MEHRFACHANTWORT_OK);
        double p = soll * Math.max(0, 2 * richtig - n) / n;
        return new ScoreInfo(new CalcString(input), new ZielEinheit(), p, soll,
                p > 0 ? Score.MEHRFACHANTWORT_TW_RICHTIG : Score.FALSCH);
    }

    private ScoreInfo scoreZuordnung(String input, double soll) {
        int n = 0, richtig = 0;
        for (Answer a : answers) {
            if (a.getText().trim().isEmpty()) continue;
            n++;
            // Compares the stored right item with the item the pupil chose for it, as set by
            // setAnswerTextSubQuest; points are proportional, so 2 of 3 right with 6 target points
            // gives 4.
            if (a.getAnswer().trim().equals(a.getAnswerServer().trim())) richtig++;
        }
        if (n == 0) return new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, soll, Score.ANGABEFEHLER_EH);
        if (richtig == n) return new ScoreInfo(new CalcString(input), new ZielEinheit(), soll, soll, Score.MEHRFACHANTWORT_OK);
        return new ScoreInfo(new CalcString(input), new ZielEinheit(), soll * richtig / n, soll,
                richtig > 0 ? Score.MEHRFACHANTWORT_TW_RICHTIG : Score.FALSCH);
    }

    private ScoreInfo scorePlugin(String input, double soll) {
        // The plugin name is the text before the first semicolon, comma or whitespace of the
        // parameters, and it is looked up in the parent's plugin list.
        String pluginName = getPluginParams().split("[;,\\s]")[0].trim();
        QuestionPlugin pi = null;
        if (parent != null) {
            LinkedHashMap<String, QuestionPlugin> pl = parent.getPluginList();
            if (pl != null) pi = pl.get(pluginName);
        }
        if (pi == null) return new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, soll, Score.ANGABEFEHLER_EH);
        Answer a = getFirstAnswer();
        // The plugin gets the first answer (created empty when there is none), its tolerance, and
        // the target points scaled by that answer's fraction.
        return pi.score(input, a.getToleranz(), a, soll * a.getFraction() / 100);
    }

    private ScoreInfo scoreCalculated(String input, double soll, VarHash schuelerErgebnisse) {
        ScoreInfo best = null;
        for (Answer a : answers) {
            // Each answer is tried with its fraction capped at 100, and the best result over all
            // answers is kept.
            double p = soll * Math.min(100, a.getFraction()) / 100;
            ScoreInfo si = scoreAnswer(input, a.getErg(), a.getEinheit(), p, a.getToleranz());
            // Only when the direct comparison fails and the answer's expression uses a name the
            // pupil already has a result for, the expected value is recomputed from the question
            // variables and those earlier results; an OK from that replaces the first result.
            // Example: part b expects 2*a, the pupil got a = 3 instead of 4, and 6 for b can then
            // count.
            if (si.status != Score.OK && si.status != Score.ANGABEFEHLER_EH && folgefehler(a, schuelerErgebnisse)) {
                // the expected result calculated with the pupil's results of the earlier parts
                try {
                    VarHash v = new VarHash();
                    v.addHashtableCalcErgebnis(parent.getVars());
                    v.addHashtableCalcErgebnis(schuelerErgebnisse);
                    CalcErgebnis alt = parent.GetLoesung(v, a.getText(), a.getZielEinheit(), a.getToleranz());
                    ScoreInfo si2 = scoreAnswer(input, alt, a.getEinheit(), p, a.getToleranz());
                    if (si2.status == Score.OK) si = si2;
                } catch (RuntimeException e) {
                    // keep the first result
                }
            }
            // Target points are the full part points, not the answer's reduced ones, so a partly
            // right answer shows as partial.
            si.sollpunkte = soll;
            // More points win; on equal points a real comparison replaces an ANGABEFEHLER_EH
            // result, so a faulty answer does not hide a proper FALSCH.
            if (best == null || si.punkte > best.punkte || (best.status == Score.ANGABEFEHLER_EH && si.status != Score.ANGABEFEHLER_EH))
                best = si;
        }
        // A part without answers gives ANGABEFEHLER_EH.
        if (best == null) best = new ScoreInfo(new CalcString(input), new ZielEinheit(), 0.0, soll, Score.ANGABEFEHLER_EH);
        return best;
    }

    private boolean folgefehler(Answer a, VarHash schuelerErgebnisse) {
        // A recalculation is only considered when there are question variables and earlier pupil
        // results.
        if (parent == null || schuelerErgebnisse == null || parent.getVars() == null) return false;
        // A key counts only as a whole name, with no letter, digit or underscore right before or
        // after it, so the key a matches in 2*a but not in area.
        for (String k : schuelerErgebnisse.keySet())
            if (Pattern.compile("(^|[^A-Za-z0-9_])" + Pattern.quote(k) + "([^A-Za-z0-9_]|$)").matcher(a.getText()).find())
                return true;
        return false;
    }

    /**
     * Compares the pupil's input with an expected result: OK with the full points when it is equal
     * within the tolerance (unit included), EINHEITENFEHLER less the question's unit penalty when
     * only the unit is wrong, ANGABEFEHLER_EH when there is no valid expected result,
     * NichtEntschieden when the input cannot be read, FALSCH otherwise.
     */
    public ScoreInfo scoreAnswer(String antwort, CalcErgebnis erg, String einheit, double points, CalcToleranz tol) {
        ZielEinheit ze;
        try {
            // A unit text that cannot be parsed falls back to an empty target unit instead of
            // failing the scoring.
            ze = new ZielEinheit(einheit == null ? "" : einheit);
        } catch (RuntimeException e) {
            ze = new ZielEinheit();
        }
        // Checks run in order (no valid expected result, then empty input, then unreadable input),
        // and only after them are the values compared.
        if (erg == null || erg instanceof CalcError)
            return new ScoreInfo(new CalcString(antwort), ze, 0.0, points, Score.ANGABEFEHLER_EH);
        if (antwort == null || antwort.trim().isEmpty())
            return new ScoreInfo(new CalcString(""), ze, 0.0, points, Score.FALSCH);
        CalcErgebnis schueler;
        try {
            // The input is evaluated numerically with an empty variable set, so it may be an
            // expression such as 2*3 but gets none of the question variables.
            schueler = ParserCache.getCache().calculate(antwort.trim(), new VarHash(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
        } catch (RuntimeException e) {
            return new ScoreInfo(new CalcString(antwort), ze, 0.0, points, Score.NichtEntschieden);
        }
        if (schueler == null || schueler instanceof CalcError)
            return new ScoreInfo(new CalcString(antwort), ze, 0.0, points, Score.NichtEntschieden);
        // A null tolerance compares with a default CalcToleranz.
        CalcBewertung.EQUAL_WITH_EH eq = schueler.equals(erg, tol == null ? new CalcToleranz() : tol);
        if (eq == CalcBewertung.EQUAL_WITH_EH.Equal)
            return new ScoreInfo(schueler, ze, points, points, Score.OK);
        if (eq == CalcBewertung.EQUAL_WITH_EH.EinheitFalsch) {
            // right value with a wrong unit: the question's unit penalty (a fraction) is deducted
            double penalty = parent == null ? 0 : Math.min(1, Math.max(0, parent.getUnitPenalty()));
            return new ScoreInfo(schueler, ze, points * (1 - penalty), points, Score.EINHEITENFEHLER);
        }
        return new ScoreInfo(schueler, ze, 0.0, points, Score.FALSCH);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Getter
    @Setter
    private Schwierigkeit schwierigkeit = Schwierigkeit.Normal;
}
