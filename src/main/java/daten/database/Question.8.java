package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.PluginInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.Cmd;
import at.letto.tools.html.HTMLtool;
import at.letto.tools.tex.TexPrintable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import letto.components.Msg;
import letto.xml.XMLsaveable;

import plugins.QuestionPlugin;

@SuppressWarnings({"JpaQlInspection", "JpaQlInspection"})
@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({
        @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
        @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id"),
        @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})
public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

    // ******************************************************************
    // ************************ IMG und Plugins *************************
    // ******************************************************************

    //Achtung inkl. [ ] wegen sauberer Ersetzung bei Ausgabe von Text
    public static Pattern imgPattern = Pattern.compile("[<\\[]\\s*(?<name>IMG(?<nr>[0-9]+)?)\\s*[>\\]]");    // <IMGxy > oder [IMGxy]
    @Transient
    private LinkedHashMap<String, QuestionPlugin> pluginList = null;        // HashMap der Plugins dieser Frage (Name - QuestionPlugin)

    // Replaces every plugin occurrence in t with its HTML. pluginInfos must be ordered by
    // posStart, because each substring starts at the previous posEnd. A PIA plugin keeps only its
    // message text between startPluginMsg and endPluginMsg. Plugins nested inside that message are
    // rendered in place and skipped by the outer loop (i++).
    private static String insPlugins(String t, daten.database.Question question, boolean dblClick) {
        List<PluginInfo> pluginInfos = PluginInfo.searchForPlugins(t, question);
        String erg = "";
        int start = 0;
        for (int i = 0; i < pluginInfos.size(); i++) {
            PluginInfo info = pluginInfos.get(i);
            int end = info.posStart;
            erg = erg + t.substring(start, end);
            if (info.typ.equals("PIA")) {
                start = info.startPluginMsg;
                // Plugins, die innerhalb dieses Plugins liegen, werden zuerst eingefügt
                while (i + 1 < pluginInfos.size() && pluginInfos.get(i + 1).posStart < info.posEnd) {
                    end = pluginInfos.get(i + 1).posStart;
                    erg = erg + t.substring(start, end);
                    erg = erg + pluginInfos.get(i + 1).toHtml(question, dblClick);
                    start = pluginInfos.get(i + 1).posEnd;
                    i++;
                }
                end = info.endPluginMsg;
                erg = erg + t.substring(start, end);
            } else {
                erg = erg + info.toHtml(question, dblClick);
            }
            start = info.posEnd;
        }
        erg = erg + t.substring(start);
        return erg;
    }

    private String insImg(String Angabe, MoodleText t, Boolean dblClick) {
        try {
            // Quotes are restored before plugins and image tags are searched.
            Angabe = Angabe.replaceAll("\\&quot;", "\"");
            Angabe = insPlugins(Angabe, t.getParent(), dblClick);
            Matcher matcher = imgPattern.matcher(Angabe);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String ImgNr = matcher.group("nr");
                // A tag without a number makes parseInt throw, and the catch then returns "".
                Integer i = Integer.parseInt(ImgNr);
                // An index without a file leaves its tag unreplaced, and appendTail copies it
                // through.
                if (i >= 0) {
                    MoodleFile file = t.getfile(i);
                    if (file != null) {
                        String img = t.getfile(i).getImageWeb(dblClick);
                        matcher.appendReplacement(buffer, img);
                    }
                }
            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (Exception e) {
            Msg.err("Fehler beim Einfügen eines Bildes", e.getMessage());
        }
        return "";
    }





    // ************************************************************************************
    // ************************************ Daten *****************************************
    // ************************************************************************************

    @Column(nullable = false,length = 200)
    private String name = "";                         // Name der Frage - zum identifizieren
    @Column(length = 200)
    private String tag = "";                         // Name der Fragengruppe
    //----------------------------------------------------------------------------------------------------
    private boolean konstanteMitProzent = true;            // Konstanten werden in % gespeichert (für Physik)
    //----------------------------------------------------------------------------------------------------
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;     // Antwortreihenfolge mischen?
    @Enumerated(EnumType.ORDINAL)
    private QuestionType questionType;
    @Lob
    private String plugins_2 = "";       // Plugins der Frage

    @OneToMany(mappedBy="parent", orphanRemoval=true, fetch = FetchType.EAGER, cascade=CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn
    private List<SubQuestion> subQuestions =  new ArrayList<SubQuestion>();       // wenn die Frage mehrere Teilfragen enthält

    private boolean useSymbolicMode;

    // ************************************************************************************
    // ********************************** Hilfsvariablen **********************************
    // ************************************************************************************
    @Transient
    private List<String> answ = null;

    // Joins the subquestion answers with "<c>" and prefixes "inp:". Cloze types use all
    // subquestions, essays the first two, all other types only the first. Returns "" when every
    // part is empty.
    public String getAnswerText() {
        StringBuilder t = new StringBuilder();
        boolean empty = true;
        int sqAnz = 1;
        if (questionType.equals(QuestionType.MoodleCloze) || questionType.equals(QuestionType.MoodleClozeCalc)) sqAnz = subQuestions.size();
        if (questionType.equals(QuestionType.MoodleEssay)) sqAnz = 2;
        for (int i=0; i<sqAnz; i++) {
            SubQuestion sq = subQuestions.get(i);
            if (i> 0) t.append("<c>");
            String x = sq.getAnswerTextSubQuest();
            if (!Cmd.isEmpty(x)) empty = false;
            t.append(x);
        }
        if (empty) return "";
        return "inp:" + t.toString();
    }

    public void setAnswers(TestAntwort a) {
        testAntwort = a;
        for (SubQuestion sq : getSubQuestions()) {
            sq.setAnswerTextSubQuest("");
        }
        // Previous answer texts are cleared first, so a null TestAntwort leaves all subquestions
        // empty.
        if (a == null) return;
        // Guarantees at least one subquestion with one answer once a TestAntwort is given.
        if (getSubQuestions().size() < 1) getSubQuestions().add(new SubQuestion(this));
        if (getSubQuestions().get(0).getAnswers().size() < 1) {
            Answer ans = new Answer(getSubQuestions().get(0));
            getSubQuestions().get(0).getAnswers().add(ans);
        }
        String answerText = a.getEingabe();
        if (answerText == null) return;
        if (answerText.length() == 0) return;
        int i = 0;
        boolean newInput = answerText.startsWith("inp:");
        newInput = false;
        // The "inp:" and "answered" prefixes are stripped before splitting on "<c>".
        answerText = answerText.replaceAll("^inp:", "");
        answerText = answerText.replaceAll("^answered", "");
        // String.split drops trailing empty parts, so "a<c>" yields one part. If the count differs
        // from the number of subquestions, each subquestion gets its stored answer from
        // TestAnswerSubQuestion instead of the joined text.
        if (answerText.split("<c>").length != subQuestions.size()) newInput = true;
        for (TestAnswerSubQuestion sub : a.getAntwortenSubquestions()) {
            SubQuestion sq = sub.getSubQuestion();
            Score sc = sub.getScored();
            if (sub.isLehrerScored()) {
                double soll, ist;
                switch (sc) {
                    case MEHRFACHANTWORT_OK:
                    case MEHRFACHANTWORT_TW_RICHTIG:
                    case EINHEITENFEHLER:
                    case FALSCH:
                    case OK:
                    case TEILWEISE_OK:
                        soll = sub.getSoll();
                        ist = sub.getIst();
                        // Teacher scores are remapped by points. ist above 98% of soll is full,
                        // ist below 0.02 absolute is wrong, anything else is partial. Example with
                        // soll 2: ist 1.97 gives full, 0.01 gives wrong, 1.0 gives partial.
                        if (ist > soll * 0.98) {
                            sc = Score.MEHRFACHANTWORT_OK_LEHRER;
                        } else if (ist < 0.02) {
                            sc = Score.FALSCH_Lehrer;
                        } else {
                            sc = Score.MEHRFACHANTWORT_TW_RICHTIG_LEHRER;
                        }
                        break;
                    default:
                }
            }
            // If any subquestion cannot take its score, the loop stops and answer texts come from
            // the split string below.
            try {
                sq.setScored(sc);
                sq.setScoreText(sub.getScoreText());
                sq.setScoreInfo(sub.getScoreInfo());
                if (newInput) sq.setAnswerTextSubQuest(sub.getAnswer());
            } catch (Exception e) {
                newInput = false;
                break;
            }
        }
        if (!newInput) {
            i = 0;
            String[] erg = answerText.split("<c>");
            for (SubQuestion sq : getSubQuestions()) {
                sq.setAnswerTextSubQuest((erg.length > i) ? erg[i] : "");
                i++;
            }
        }
        // For essays the second part is always taken from the joined text, and a missing part is
        // ignored.
        if (questionType.equals(QuestionType.MoodleEssay)) {
            try {
                String[] erg = answerText.split("<c>");
                subQuestions.get(1).setAnswerTextSubQuest(erg[1]);
            } catch (Exception e) {
            }
        }
    }

    public String getFeedbackSq(SubQuestion sq) {
        if (sq == null) return "";
        if (testAntwort == null) return "";
        TestAnswerSubQuestion tas = testAntwort.getAntwortenSubquestionsForSq(sq);
        return getAngabeMitZahlen(tas.getScoreText());
    }

    public List<String> getAnswerTexte() {
        // Built once per instance and shuffled once, so repeated calls return the same order.
        // Duplicate texts appear only once.
        if (answ != null) return answ;
        answ = new ArrayList<String>();
        for (SubQuestion sq : getSubQuestions()) {
            for (Answer a : sq.getAnswers()) {
                if (!answ.contains(a.getText())) answ.add(a.getText());
            }
        }
        Collections.shuffle(answ);
        return answ;
    }

    // Works on clones, so the question's answers keep their order. Each of the n random swaps may
    // swap a position with itself. With n > 0 there must be at least one answer.
    public List<Answer> shuffleAnswers(int n) {
        List<Answer> ret = new ArrayList<Answer>();
        for (Answer x : this.getFirstAnswers()) {
            ret.add(x.clone(x.getParent()));
        }
        for (int i = 0; i < n; i++) {
            int a = (int) (Math.random() * ret.size());
            int b = (int) (Math.random() * ret.size());
            Answer h = ret.get(a);
            ret.set(a, ret.get(b));
            ret.set(b, h);
        }
        return ret;
    }

    public String getTextWithAnswers() {
        String textQ = getQuestionText().getText();
        // DOTALL and the greedy first group make each pass match the last [Qn] in the text. Parts
        // are therefore peeled from the end and inserted at index 0. Example: "a[Q0]b[Q1]c" gives
        // texts a, b, c around Q0, Q1.
        Pattern p = Pattern.compile("^(.*)\\[(Q\\d+)\\](.*)$", Pattern.MULTILINE + Pattern.DOTALL);
        Matcher m;
        Vector<String> subText = new Vector<String>();
        Vector<SubQuestion> subQuestions = new Vector<SubQuestion>();
        while ((m = p.matcher(textQ)).find()) {
            textQ = m.group(1);
            subText.insertElementAt(m.group(3), 0);
            String sqName = m.group(2);
            SubQuestion sqx = null;
            for (SubQuestion sq : this.getSubQuestions()) {
                if (sq.getName().equals(sqName)) {
                    sqx = sq;
                }
            }
            // A name with no matching subquestion is rendered through an empty TEXT subquestion.
            if (sqx == null) {
                sqx = new SubQuestion(this);
                sqx.setMode(SQMODE.TEXT);
            }
            subQuestions.insertElementAt(sqx, 0);
        }
        // subText always holds one element more than subQuestions, since the text before the first
        // tag is added last.
        subText.insertElementAt(textQ, 0);
        String text = "";
        int i;
        for (i = 0; i < subQuestions.size(); i++) {
            text = text + subText.get(i);
            text = text + subQuestions.get(i).toClozeString();
        }
        text = text + subText.get(i);
        return text;
    }

    public String setSubQuestionsFromText(String text) {
        text = HTMLtool.XMLToString(text);
        // A bracket preceded by a backslash is never taken as a tag. Escaped brackets are
        // unescaped only in the joined text parts.
        Pattern p = Pattern.compile("^(|.*[^\\\\])\\[(.*[^\\\\])\\](.*)$", Pattern.MULTILINE + Pattern.DOTALL);
        Vector<String> subText = new Vector<String>();
        Vector<String> subQuestions = new Vector<String>();
        Matcher m;
        String suftext = "";
        while ((m = p.matcher(text)).find()) {
            String pre = m.group(1);
            String tag = m.group(2);
            String suf = m.group(3);
            // Image, listing, link and plugin tags are kept as literal text by carrying them in
            // suftext to the following text part.
            if (tag.matches("^IMG\\d+$") || tag.matches("^\\/?listing.*") || tag.matches("^\\/?LINK.*") || tag.matches("^\\/?PI.*")) {
                text = pre;
                suftext = "[" + tag + "]" + suf + suftext;
            } else {
                text = pre;
                subQuestions.insertElementAt(tag, 0);
                subText.insertElementAt(suf + suftext, 0);
                suftext = "";
            }
        }
        subText.insertElementAt(text + suftext, 0);
        String textQ = "";
        int i;
        List<SubQuestion> sqList = new ArrayList<SubQuestion>();
        for (i = 0; i < subQuestions.size(); i++) {
            textQ = textQ + subText.get(i).replaceAll("\\\\\\[", "[").replaceAll("\\\\\\]", "]");
            SubQuestion sq = SubQuestion.ClozeStringToSubQuestion(this, subQuestions.get(i));
            // Id 0 marks these as new subquestions. Names are renumbered Q0, Q1, ... in text
            // order, whatever the original tags were.
            sq.setId(0L);
            sq.setName("Q" + i);
            sqList.add(sq);
            textQ = textQ + "[Q" + i + "]";
        }
        this.setSubQuestions(sqList);
        textQ = textQ + subText.get(i);
        return textQ;
    }

    public void reihenfolgeFestlegen() {
        if (this.getSubQuestions().isEmpty()) return;
        for (SubQuestion sq : getSubQuestions()) {
            sq.reihenfolgeFestlegen();
        }
    }

    public SubQuestion findSubQuestion(String name) {
        if (name == null) return null;
        if (name.trim().length() == 0) return null;
        for (SubQuestion qx : this.getSubQuestions()) {
            if (name.equals("" + qx.getName() + "")) return qx;
        }
        return null;
    }

    public Vector<String> getDatasetNames() {
        Vector<String> names = new Vector<String>();
        for (MoodleDatasetDefinition x : getDatasetDefinitions()) {
            names.add(x.getName());
        }
        Collections.sort(names);
        return names;
    }

    // One above the highest trailing number in any subquestion name, and 0 when none has one.
    // Example: Q0, Q3, A7 gives 8.
    public int getFreeQuestNr() {
        Pattern p = Pattern.compile("(\\d+)$");
        int Free = -1;
        SubQuestion q;
        for (Iterator<?> I = this.getSubQuestions().iterator(); I.hasNext(); ) {
            q = (SubQuestion) I.next();
            String QName = q.getName();
            Matcher m = p.matcher(QName);
            if (m.find()) {
                int Nr = Integer.parseInt(m.group(1));
                if (Free < Nr) Free = Nr;
            }
        }
        return Free + 1;
    }

    public void delSubQuestion(String name) {
        for (SubQuestion sq : this.getSubQuestions()) {
            if (sq.getName().equals(name)) {
                // The break right after remove ends the iteration before the modified list is
                // traversed again. Only the first subquestion with that name is removed.
                this.getSubQuestions().remove(sq);
                break;
            }
        }
    }

    public String insSubQuestion(int nr, SQMODE question_mode, Kompetenz komp, Level level, String toleranz, String answerProzent) {
        // A negative nr picks the next free number.
        if (nr < 0) nr = getFreeQuestNr();
        SubQuestion new_q = new SubQuestion(this);
        new_q.setMode(question_mode);
        String name = "Q" + nr;
        new_q.setName(name);
        new_q.setGrade(1.0);
        if (komp != null) {
            new_q.getKompetenzenLink().clear();
            KompetenzSubquestion kl = new KompetenzSubquestion(new_q, komp, level);
            new_q.getKompetenzenLink().add(kl);
        }
        Answer a = new Answer(new_q);
        a.setFraction(answerProzent);
        a.setTolerance(toleranz);
        new_q.getAnswers().add(a);
        this.getSubQuestions().add(new_q);
        // Returns the tag with a trailing space, ready to insert into the question text.
        return "[" + name + "] ";
    }

    // ************************************************************************************
    // ******************************* Vorkommende Paremter *******************************
    // ************************************************************************************
    @Transient
    protected Integer maxAnzDatasets = null;

    // Stores the smallest item count over all dataset definitions, or 0 if there are none.
    // Example: 10, 5 and 8 items give 5. Call this again after changing the definitions, since the
    // value is cached.
    public void setMaxAnzDatasets() {
        if (getDatasetDefinitions().size() == 0) {
            maxAnzDatasets = 0;
            return;
        }
        maxAnzDatasets = getDatasetDefinitions().get(0).getNumber_of_items();
        for (MoodleDatasetDefinition ds : getDatasetDefinitions()) {
            if (maxAnzDatasets > ds.getNumber_of_items()) maxAnzDatasets = ds.getNumber_of_items();
        }
    }

    public int getMaxAnzDatasets() {
        if (maxAnzDatasets == null) setMaxAnzDatasets();
        return maxAnzDatasets.intValue();
    }




    // ************************************************************************************
    // ************************ Variablen, Konstanten und Werte ***************************
    // ************************************************************************************

    @Transient
    private VarHash consts;        // Konstanten
    @Transient
    private VarHash vars;        // Variablen für diese Aufgabe
    @Transient
    private VarHash cvars;        // konsts+vars
    // alle Funktionen, die vars und konstanten verwenden wollen müssen diese holen!!!
    @Transient
    private VarHash mvars;        // konsts+vars+calculierte Werte mit Maxima
    // alle Funktionen, die mvars konstanten verwenden wollen müssen diese holen!!!
    @Transient
    private VarHash varsMaxima;
    @Transient
    private int dsNr;            // der Datensatz, der geladen wurde
    @Transient
    private String testDataset;        // String den man als Testdaten bekommen hat (statt eines Datensatzes)
    @Transient
    private TestAntwort testAntwort;    // Antworten für die Teilfragen


    // ************************************************************************************
    // *********************** einheiten: Einheiten für LuaKonstanten *********************
    // ************************************************************************************

    @Transient
    private Vector<PhysicalDimension> einheiten;


    // ************************************************************************************
    // ****************************** Datensatz laden *************************************
    // ************************************************************************************

    @Override
    public VarHash getVars() { return cvars; }

    @Override
    public VarHash getMVars() { return mvars; }

    @Override
    public VarHash getVarsMaxima() { return varsMaxima; }

    public void postLoadQuestion() {

    }

    public void reloadDataset() {
        int ds = dsNr;
        // Passing "" here means a previously given test dataset is not reloaded.
        dsNr = -1;
        loadDataset(ds, "");
    }

    public void loadDataset(int dsNr, String testDataset) {
        // Returns early only when the same dataset number and an equal test dataset (both null or
        // equal) are requested and every cache is already built. reloadDataset sets dsNr to -1 to
        // force a rebuild.
        if (this.dsNr == dsNr && (testDataset == null && this.testDataset == null || this.testDataset != null && testDataset != null && this.testDataset.equals(testDataset)) && consts != null && vars != null && cvars != null && mvars != null && einheiten != null)
            return;

        this.dsNr = dsNr;
        this.testDataset = testDataset;
        //***************************************************************
        // Datensätze-Variablen aktualisieren
        //***************************************************************
        if (konstanteMitProzent) consts = new VarHash();
        else consts = Calculate.getConstants(Calculate.CONST.PHYSIC);
        vars = new VarHash();
        // Dataset values are loaded first, and a given test dataset is then read into the same
        // vars.
        getWerte(vars, dsNr);        // die Variablen zum  Datensatz holen

        // einen vorgegebenen Datensatz (im XML String) laden
        if (testDataset != null && !testDataset.isEmpty())
            ladeAngabeWerte(testDataset, vars);    // einen DS (aus der Angabe (XML String)) ins vars laden.

        cvars = new VarHash();
        cvars.addHashtableCalcErgebnis(consts);
        cvars.addHashtableCalcErgebnis(vars);

        VarHash mc = getMaximaConst();
        VarHash mv = getMaximaErg();

        //***************************************************************
        // Maxima
        //***************************************************************

        varsMaxima = new VarHash();
        varsMaxima.addHashtableCalcErgebnis(mc);
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NONE, CalcParams.CALCMODE.MAXIMA, this);
        cp.setSymbolicMode(useSymbolicMode);
        for (String name : mv.keySet()) {
            varsMaxima.putInsertVars(name, mv.get(name), mc, cp);
        }

        // ************************************************************************************
        // ************************ Variablen, Konstanten, Werte und Maxima *******************
        // ************************************************************************************

        mvars = new VarHash();
        // mvars is built only after varsMaxima is complete. Maxima results are evaluated against
        // cvars (constants plus dataset values), while varsMaxima used only the Maxima constants.
        mvars.addHashtableCalcErgebnis(cvars);
        cp.setSymbolicMode(useSymbolicMode);
        for (String name : varsMaxima.keySet()) {
            mvars.putInsertVars(name, varsMaxima.get(name), cvars, cp);
        }

        //***************************************************************
        // Einheiten-Variablen aktualisieren
        //***************************************************************
        einheiten = new Vector<PhysicalDimension>();


    }

    public String getTestDataset() {
        if (vars == null) return "";
        return vars.toString();
    }

    // ************************************************
    // ******************* Plugins ********************
    // ************************************************
    public void loadPlugins() {
        pluginList = QuestionPlugin.loadPlugins(plugins_2);
    }


    // ************************************************************************************
    // ******************************** Ergebnisse berechnen ******************************
    // ************************************************************************************



    public void calcResults() {
        // Requires loadDataset to have run, since consts and this.vars are read directly. A local
        // copy is used so that subquestion results never leak into the loaded dataset values.
        VarHash vars = new VarHash();
        for (String v : consts.keySet()) vars.putGet(consts, v);
        for (String v : this.vars.keySet()) vars.putGet(this.vars, v);
        for (int j = 0; j < getSubQuestions().size(); j++) {
            SubQuestion sq = getSubQuestions().get(j);
            sq.setErg(new CalcString("")); // Init
            // Decided once before any answer is processed, so the check reflects the variables
            // known when this subquestion starts.
            boolean useFolgefehlerVar = !vars.containsKey(sq.getName());
            double frac = 0;
            if (sq.getMode() == SQMODE.MULTICHOICE) 
                sq.setErg(new CalcString(""));
            for (int a = 0; a < sq.getAnswers().size(); a++) {
                Answer an = sq.getAnswers().get(a);
                ZielEinheit ze = new ZielEinheit();

                try {
                    ze = an.getZielEinheit();                 // Einheit der Antwort
                    try {
                        CalcErgebnis erg;
                        String textanswer;
                        switch (sq.getMode()) {
                            case MULTICHOICE:
                                an.setErg(new CalcString(an.getText()));    // für nicht Physik
                                textanswer = an.getText();
                                // Every answer with a positive fraction counts as correct, and
                                // they are joined with "|&|", e.g. "A|&|C".
                                if (an.getFraction() > 0) {
                                    if (sq.getErg().toStringUnquoted().trim().length() == 0)
                                        sq.setErg(new CalcString(textanswer));
                                    else sq.setErg(new CalcString(sq.getErg().toStringUnquoted() + "|&|" + textanswer));
                                }
                                break;
                            case SINGLECHOICE:
                            case REGEXP:
                            case TEXT:
                            case FREITEXT:
                            case IMAGE:
                                erg = new CalcString(an.getText());
                                an.setErg(erg);
                                // The answer with the strictly highest positive fraction becomes
                                // the result. On a tie the first one wins, and with no positive
                                // fraction the result stays empty.
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    sq.setErg(erg);
                                }
                                break;
							case PLUGIN:
                                // ************************************************************************************
                                // ******************************* Plugins Standard Formel ****************************
                                // ************************************************************************************
								erg = GetLoesung(vars, an.getText(), ze, an.getToleranz());
								an.setErg(erg);
								if (an.getFraction() > frac) {
									frac = an.getFraction();
									sq.setErg(erg);
								}
								break;
                            case CALCULATED:
                                // ************************************************************************************
                                // ************************** Standard Formel (lt. Moodle) ****************************
                                // ************************************************************************************
                                try {
                                    erg = GetLoesung(vars, an.getText(), ze, an.getToleranz());
                                    an.setErg(erg);
                                    if (an.getFraction() > frac) {
                                        frac = an.getFraction();
                                        sq.setErg(erg);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case BOOLSCH:
                                // Boolean answers are evaluated without a target unit.
                                erg = GetLoesung(vars, an.getText(), new ZielEinheit(), an.getToleranz());
                                an.setErg(erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    sq.setErg(erg);
                                }
                                break;
                            case ZUORDNUNG:
                                // The first answer starts the result, and each following one is
                                // appended with "|&|".
                                textanswer = sq.getErg().toString() + " " + an.getErg().toString();
                                if (a == 0)
                                    sq.setErg(new CalcString(textanswer));
                                else
                                    sq.setErg(new CalcString(sq.getErg().toStringUnquoted() + "|&|" + textanswer));
                                break;
                        }
                    } catch (Exception e) {
                        // A failing calculation is stored as a message text on that answer only,
                        // so the other answers are still evaluated.
                        an.setErg(new CalcString("Antwort konnte nicht berechnet werden"));
                    }
                } catch (Exception ex) {
                    // Reached when the answer's target unit cannot be read.
                    an.setErg(new CalcString("ZielEinheit falsch! Antwort konnte nicht berechnet werden"));
                }

            }
            // After each subquestion its result is stored under the subquestion's name, so later
            // subquestions can reference earlier results. A dataset variable or constant with the
            // same name takes precedence, because useFolgefehlerVar is false then. This makes the
            // order of subquestions significant.
            if (useFolgefehlerVar) vars.put(sq.getName(), sq.getErg());
        }
    }

}
