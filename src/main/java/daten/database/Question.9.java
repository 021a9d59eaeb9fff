package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoUser;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcString;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.TexPrintable;
import at.letto.tools.threads.LettoTimer;
import at.letto.tools.threads.TimerCall;

import daten.moodle.ClozePart;
import daten.moodle.ScoreInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLsaveable;

import plugins.QuestionPlugin;

/**
 * Erweiterbares Template für Questions im Katalog
 */
@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({
        @NamedQuery(name = "Question.findAll",   query = "SELECT q FROM Question q"),
        @NamedQuery(name = "Question.find",      query = "SELECT q FROM Question q where q.id like :id"),
        @NamedQuery(name = "Question.findMd5",   query = "SELECT q FROM Question q where q.md5 like :md5")
})
public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {


    // Accepts the markers [Q3], <Q3> and [ Q ], with the number optional. The group "name" keeps
    // the Q, so "[ Q12 ]" gives name "Q12" and nr "12".
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");

    @Column(nullable = false, length = 200)
    private String name = "";        // kurzbezeichnung, wird ausgegeben bei Fehlermeldungen ....

    private boolean streng = false;   // beide Musterloesungen muessen gut sein, bei subquestions muss jede Zuordnung stimmen

    private boolean randomDataset = false;  // immer Beispiel Nummer 1

    private boolean konstanteMitProzent = true;     //minimum und maximum als relative Abweichung

    // Stored as ordinal, so reordering the constants of AntwortenMischen or QuestionType changes
    // how existing rows are read.
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;

    @Lob
    private String maxima = "";   // nur XML exportieren, wenn nicht leer

    @Enumerated(EnumType.ORDINAL)
    private QuestionType questionType;

    @Transient
    private double pointsTestfrage = 0;  //speichert die Punkte mit denen die Frage im Test bewertet wird

    // With orphanRemoval, removing an entry from this list deletes that subquestion row.
    // OrderColumn keeps the list order, which is also the scoring order in score().
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn
    private List<SubQuestion> subQuestions = new ArrayList<>();

    private String licenceKey = "";

    @Transient
    private boolean decryptError = false;

    @ManyToOne
    @JoinColumn(name = "idCategory")
    private Category category = null;

    @OneToOne(mappedBy = "question" , orphanRemoval = true, cascade = CascadeType.ALL )
    private QuestionComment questionComment;

    @Column(length = 200)
    private String md5 = "";

    @Transient  private boolean isChanged = false;
    @Transient  private boolean pluginChanged = false;

    @Transient  List<Answer> answers = null;

    @Transient  private Vector<ClozePart> clozeQuestions = new Vector<ClozePart>();

    @Transient   private VarHash vars;
    @Transient   private VarHash cvars;
    @Transient   private VarHash mvars;

    @Transient   private int dsNr;
    @Transient   private TestAntwort testAntwort;

    @Transient   private String textFeedback   = "";

    //Loads questionText and Text of Answers and rebuilds the ClozeQuestions
    public void loadTexte() {
        for(SubQuestion sub : getSubQuestions()) {
            sub.reihenfolgeFestlegen();
        }

        clozeQuestions = new Vector<ClozePart>();
        String text = getQuestionText().getText().trim();
        text = getAngabeMitZahlen(text);
        Matcher matcher = qPattern.matcher(text);
        int start = 0;
        Vector<String> listSubquestions = new Vector<String>();
        // The text before each marker belongs to the subquestion named by that marker. A name seen
        // a second time gets a red notice and no subquestion, so each subquestion is placed at
        // most once.
        while (matcher.find()) {
            String t = text.substring(start, matcher.start()).trim();
            t = insImg(t, getQuestionText(), false).trim();      // '<p>' hinzufuegen
            String name = matcher.group("name");
            SubQuestion sq = null;
            if (listSubquestions.contains(name)) {
                // Wenn eine subquestion doppelt vorkommt, wird sie nur einmal angegeben
                t = t + "<p><strong><span style=\"color:#ff0000\">Die Teilfrage " + name + " wird doppelt verwendet!</span></strong></p>";
                clozeQuestions.add(new ClozePart(t, null));
            } else {
                listSubquestions.add(name);
                sq = findSubQuestion(name);
                if (sq != null) {
                    clozeQuestions.add(new ClozePart(t, sq));
                } else {
                    t = t + "<p><strong><span style=\"color:#ff0000\">Die Teilfrage " + matcher.group("name") + " existiert nicht</span></strong></p>";
                    clozeQuestions.add(new ClozePart(t, null));
                }
            }
            start = matcher.end();
        }
        // Text after the last marker becomes a part without a subquestion, but only when it is not
        // blank.
        String rest = text.substring(start);
        if (rest.trim().length() > 0) {
            String t = insImg(rest, getQuestionText(), false);
            clozeQuestions.add(new ClozePart(t, null));
        }

        // Unlike qPattern, this only matches square brackets with a number and no spaces, such as
        // [Q1].
        Pattern p = Pattern.compile("(?<txt>.*?)\\[Q\\d+\\]",  Pattern.DOTALL );

        // COMBINED FEEDBACK
        text = getGeneralFeedback().getText();
        //nur den Text vor dem ersten [Q ... ] nehmen
        Matcher m1 = p.matcher(text);
        // Without any marker, the whole general feedback is the combined feedback.
        text = m1.find() ? m1.group("txt") : text;

        text = getAngabeMitZahlen(text);
        text = insImg(text, getGeneralFeedback(),false).trim();
        HTMLmain htmlnode = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
        textFeedback = htmlnode.toString(HTMLMODE.GUI,null,null,-1);

        // PER SUBQUESTION FEEDBACK
        for (SubQuestion sq : subQuestions) {
            // A subquestion's feedback runs from [name] to the next [Q<n>] or to the end. For "ok
            // [Q1] a [Q2] b", Q1 gets "a" and Q2 gets "b". A subquestion without a marker gets an
            // empty feedback.
            Pattern sqFeedbackPattern = Pattern.compile("\\[" + sq.getName() + "\\](?<txt>.*?)(\\[Q\\d+\\]|$)", Pattern.DOTALL);
            m1 = sqFeedbackPattern.matcher(getGeneralFeedback().getText());
            String feedb = m1.find() ? m1.group("txt") : "";
            feedb = insImg(feedb,getGeneralFeedback(),false).trim();
            sq.setTextFeedback(feedb);
        }

        boolean dblClick = (questionType == QuestionType.MoodleMatching);
        dblClick = true;
        for (SubQuestion sq: subQuestions) {
            for (Answer a: sq.getAnswers()) {
                // Single choice answer texts are rendered as plain text, all others as HTML.
                HTMLMODE outp = (sq.getMode() == SQMODE.SINGLECHOICE)?HTMLMODE.PLAINTEXT:HTMLMODE.HTML;
                String textImg   = getHtmlText(a.getText(),   dblClick, outp  );
                String answerImg = getHtmlText(a.getAnswer(), dblClick );
                a.setTextHtml(textImg);
                a.setAnswerImg(answerImg);
            }
        }
    }

// **********************************************************************************************************************************
    public String getSubQuestionFeedback(SubQuestion scq) {
        String s = getGeneralFeedback().getText();
        return "";
    }

// **********************************************************************************************************************************
    public final ScoreInfo score(TestAntwort testAntwort) {
        this.testAntwort = testAntwort;

        // ESSAY
        if(questionType == QuestionType.MoodleEssay) {
            // An essay is never scored automatically and gets 0 of the question's points.
            return new ScoreInfo(0D,getPunkte(), Score.NotScored);
        }
        if(questionType == QuestionType.MoodleClozeCalc || questionType == QuestionType.MoodleCloze) {
            //alles in removeEmptySubquestions
        } else {
            // Points below 0.001 count as unset and become 1. For these types the first
            // subquestion carries the whole question's points.
            if (getPunkte() < 0.001) { setPunkte(1D); }
            // The change flag is restored so that copying the grade leaves it as it was.
            boolean changed = isChanged;
            getFirstSubquestion().setGrade(getPunkte());
            isChanged = changed;

            // PATCH bzw. Sicherheitsfeature wegen Loeschen der entity Attribute mode
            if (getQuestionType().equals(QuestionType.MoodleMultichoice)) getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
            if (getQuestionType().equals(QuestionType.MoodleMatching))   getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
        }

        double erg = 0;
        double pts = 0;
        ScoreInfo res = new ScoreInfo(null,null);
        VarHash schuelerErgebnisse = new VarHash();
        TestDetail td = testAntwort.getTestDetail();
        double punkteTestfrage = td.getPoints();
        double pointsQuestion=0;
        for(SubQuestion sq : getSubQuestions()) pointsQuestion += sq.getGrade();
        double korr = 1;
        try {
            // Scales subquestion grades to the points of the test detail. Grades 2 + 3 = 5 with 10
            // test points give korr = 2. A zero sum keeps korr = 1.
            korr = (pointsQuestion == 0)?1:(punkteTestfrage / pointsQuestion);
        } catch (Exception e) {}
        for(SubQuestion sq : getSubQuestions()) {
            SubQuestion teilfrage = sq;
            ScoreInfo i = teilfrage.score(testAntwort, schuelerErgebnisse, korr);
            erg += i.punkte;
            pts += i.sollpunkte;
            // Results are stored under the subquestion name, and only after that subquestion is
            // scored. A subquestion therefore sees only the results of those before it in the
            // list. Blank string results are not stored.
            if(i.getSchuelerErgebnis()!= null && (!(i.getSchuelerErgebnis() instanceof CalcString) || i.getSchuelerErgebnis().toStringUnquoted().trim().length() != 0)) {   //Ergebnis dass nichts besagt 
                schuelerErgebnisse.put(teilfrage.getName(), i.getSchuelerErgebnis());
            }
            i.sq = teilfrage;
            res.subInfo.put(teilfrage, i);
            // An ANGABEFEHLER_EH from any subquestion marks the whole question and ends scoring
            // before the status is recomputed.
            if (i.status == Score.ANGABEFEHLER_EH) res.status = i.status;
            // Score Text von Plugins
            if(teilfrage.getMode()==SQMODE.PLUGIN || teilfrage.getMode()==SQMODE.BOOLSCH) {
                teilfrage.setScoreText(i.getHtmlScoreInfo());
            }
        }

        // es wird das umgerechnete Ergebnis verwendet
        res.punkte = erg;
        res.sollpunkte = pts;

        // Wenn Angabefehler, dann gibt es keine Bewertung
        if(res.status != null && res.status == Score.ANGABEFEHLER_EH) return res;

        // Ganz richtig ist notwendig
        if (streng) {
            // In strict mode, the points are kept only if some subquestion is fully correct or at
            // least 99 % of the points are reached. With 10 points, 9.95 is kept and 9.8 becomes
            // 0.
            boolean ganzRichtig = false;
            ganzRichtig = res.subInfo.values().stream().anyMatch(i -> ((ScoreInfo)i).status == Score.MEHRFACHANTWORT_OK || ((ScoreInfo)i).status == Score.OK);
            if (!ganzRichtig && res.punkte < (0.99 * res.sollpunkte)) {
                res.punkte = 0D;
            }
        }
        res.status = Score.OK;
        // FALSCH when points were possible and none were gained, TEILWEISE_OK when fewer were
        // gained. When all subquestions are OK, or there are none, the result is OK.
        if (pts > 0 && res.punkte == 0D) res.status = Score.FALSCH;
        else if (pts > res.punkte) res.status = Score.TEILWEISE_OK;

        if( res.subInfo.values().stream().allMatch(i -> (Score.MEHRFACHANTWORT_OK.equals(i.status) || Score.OK.equals(i.status)))    ) {
            res.status = Score.OK;
        }

        return res;
    }

// **********************************************************************************************************************************
    //Entfernt SubQuestions ohne Namen
    public void removeEmptySubquestions() {
        // Only for MoodleClozeCalc. Because of orphanRemoval, removed subquestions are also
        // deleted from the database.
        if(getQuestionType()==QuestionType.MoodleClozeCalc) {   // bei MoodleClozeCalc muessen die subquestions einen Namen haben !!!!!!!!!!!
            Iterator<SubQuestion> i = subQuestions.iterator();
            while (i.hasNext()) {
                SubQuestion sq = i.next();
                if (sq.getName() == null || sq.getName().isEmpty()) i.remove();
            }
        }
    }

// **********************************************************************************************************************************
    // man spart sich ein leeres multi- oder singleChoice fuer die frage selbst
    // wenn dann wird es als Musterloesung zur Verfuegung gestellt
    // muss nach import etc aufgerufen werden damit die liste in subchoiceresp leer ist
    public void removeEmptyAnswers() {
        // Clears the transient answer list so it is rebuilt.
        answers = null;
        if (getQuestionType() == QuestionType.MoodleMultichoice || getQuestionType()==QuestionType.MoodleMatching || getQuestionType() == QuestionType.MoodleClozeCalc) {
            for (SubQuestion sq : getSubQuestions()) {
                if (    sq.getMode() == SQMODE.ZUORDNUNG ||
                        sq.getMode() == SQMODE.MULTICHOICE ||
                        sq.getMode() == SQMODE.CALCULATED ||
                        sq.getMode() == SQMODE.SINGLECHOICE) {
                    // The size check runs before each removal, so at least one answer always
                    // remains. A list that is already empty gets one new empty answer below.
                    Iterator<Answer> i = sq.getAnswers().iterator();
                    while (i.hasNext()) {
                        Answer a = i.next();
                        //SubChoiceAnswers ({###}[Plugin=xyz]) darf nicht geloescht werden
                        if (a.getText().isEmpty() && a.getFeedback().isEmpty() && a.getAnswer().isEmpty() &&
                            a.getEinheit().isEmpty() && a.getMaxima().isEmpty() && sq.getAnswers().size() > 1) i.remove();
                    }
                }
                if (sq.getAnswers().size() == 0) {
                    sq.getAnswers().add(new Answer(sq));
                }
            }
        }
    }

// **********************************************************************************************************************************
    public void encryt(String name, String key) {
        encryt(name, key,false);
    }

    public void encryt(String name, String key, boolean force) {
        // Without force, an already encrypted question is left alone, so it is never encrypted
        // twice.
        if(!force && licenceKey != null && !licenceKey.isEmpty()) return;            // bereits verschluesselt

        maxima = ENCRYPT.enc(maxima, key);
        String txt = getQuestionText().getText();
        // The hash is taken from the plain text before encryption. decrytForAnzeige compares
        // against it to detect a wrong key.
        String md5 = ENCRYPT.md5(txt);
        txt = ENCRYPT.enc(txt, key);
        getQuestionText().setText(txt);
        // Format "name;md5". loadQuestionTimer looks up the key by the part before ';'.
        licenceKey = name + ";" + md5;
        setChanged();
    }

    public void decryt(String key) {
        if(licenceKey == null || licenceKey.isEmpty()) return;
        String md5="";
        String txt = getQuestionText().getText();
        try {
            // licenceKey is cleared only when both the text and maxima decrypt without an
            // exception.
            md5 = licenceKey.split(";")[1];
            txt = ENCRYPT.decrypt(txt, key.toCharArray());
            maxima = ENCRYPT.decrypt(maxima, key.toCharArray());
            getQuestionText().setText(txt);
            licenceKey = "";
        } catch (Exception e) {}       // fehler beim decrypt
        setChanged();
    }

    /**
     * um bei der Anzeige den Schluessel nicht preisgeben zu muessen
     * decryptfehler wird angegeben
     * @param key
     */
    public void decrytForAnzeige(String key) {
        // A null key is treated as an empty key.
        if(key==null) key="";
        if(licenceKey == null || licenceKey.isEmpty()) return;
        String md5="";
        decryptError = false;
        try {
            md5 = licenceKey.split(";")[1];
        } catch (Exception e) {}
            // The text is replaced even when the hash does not match; only decryptError records
            // the mismatch.
            String txt = ENCRYPT.dec(getQuestionText().getText(), key);
            String md5_N = ENCRYPT.md5(txt);
            if (!md5.equals(md5_N)) decryptError = true;
            // wenn decrypt nicht passt, dann wird die Angabe ungefiltert genommen -> OHNE verschluesselung
            maxima = ENCRYPT.dec(maxima, key);
            getQuestionText().setText(txt);
            // licenceKey stays set and the change flag is cleared, so this display decryption is
            // not treated as a change of the stored question.
            setChanged(false);
    }

// **********************************************************************************************************************************
    public String loadQuestion(Integer dsNr, String testDataset, LicenseKey licence, LettoUser u) {
        String errMsg="";
        // PATCH bzw. Sicherheitsfeature wegen Loeschen der entity Attribute mode
        if (questionType.equals(QuestionType.MoodleMultichoice)) {
            getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
        } else if (questionType.equals(QuestionType.MoodleMatching)) {
            getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
        }
        // The method is called by its name as a string, so a rename of loadQuestionTimer or a
        // change of its parameter order must be matched here. An empty return value means success.
        TimerCall.CallResult ret = TimerCall.exec(this, LettoTimer.getSelQuestionTimer(), "loadQuestionTimer", new Object[]{dsNr, testDataset, licence, u});
        if(ret.status != TimerCall.RESULT.OK) {
            errMsg += "<H3>Fehler beim Berechnen der L\u00f6sung f\u00fcr die Frage: "+ret.status.toString()+"</H3>";
        }
        return errMsg;
    }

    public void loadQuestionTimer(Integer dsNr, String testDataset, LicenseKey licence, User u) {
        // Answers are cleaned and the text is decrypted before the later steps, which read them.
        removeEmptyAnswers();

        //wenn licence und username angegeben sind, wird versucht zu ent/verschluesseln
        //das passiert bei davor geladener Beispielsammlung oder gecodeter Beispielsammlung wobei da eine licence angegeben wurde
        if (licenceKey != null && !licenceKey.isEmpty()) {
            String key = "";
            if (licence != null) {
                try {
                    // Only the part of the licence key before ':' is used. Any failure leaves the
                    // key empty.
                    key = licence.getKeyForBeispielsammlung(licenceKey.split(";")[0]);
                    if (key == null) key = "";
                    key = key.split(":")[0];
                } catch (Exception e) {}
            }
            if (u != null && key != null && !key.isEmpty()) {
            }
            decrytForAnzeige(key);
        }
        // The texts are built last, after dataset, plugins and results are loaded.
        getMoodleTexte().forEach(t -> t.setParent(this));
        postLoadQuestion();
        loadDataset(dsNr, testDataset);
        loadPlugins();
        calcResults();
        loadTexte();
    }

    //wird beim ersten Erzeugen der Frage verwendet
    public void loadQuestionForce(Integer dsNr, String testDataset) {
        // Clears the cached variable sets so they are rebuilt. Unlike loadQuestionTimer, there is
        // no answer cleanup or decryption.
        this.vars = null;
        this.mvars = null;
        this.cvars = null;
        getMoodleTexte().forEach(t -> t.setParent(this));
        postLoadQuestion();
        loadDataset(dsNr, testDataset);
        loadPlugins();
        calcResults();
        loadTexte();
    }

    /**
     * Erzeugt einen Context innerhalb dem im html Editor unvm aus ckeditor auf die Plugins
     * zugegriffen werden kann
     * @return context
     */
    public String getPluginContext() {
        StringBuilder piDef=new StringBuilder();
        for (String key: getPluginList().keySet()) {
            //plugin defs
            if (piDef.length()>0) piDef.append("<--->");
            // Plugins are separated by "<--->", and the entries of one plugin by "<=>". Name and
            // value are separated by "<->".
            piDef.append("Plugin: "+key+"("+((QuestionPlugin) getPluginList().get(key)).getTyp()+")<=>");
            piDef.append("Angabe "+key+"<->"+((QuestionPlugin) getPluginList().get(key)).getAngabe(""));
            // If reading the image templates fails, that plugin's templates are skipped but its
            // definition already added stays.
            try {
                //image templates
                for (String[] t: ((QuestionPlugin) getPluginList().get(key)).getImageTemplates()) {
                    piDef.append("<=>"+t[0]+" "+key+"<->"+t[1]);
                }
            } catch (Exception e) {};
        }
        // The context is passed inside single quotes to a script call.
        return "initPluginContextMenues('"+piDef.toString()+"');";
    }

    public boolean isStreng() {
        return streng;
    }

    public boolean isRandomDataset() {
        return randomDataset;
    }

    public boolean isKonstanteMitProzent() {
        return konstanteMitProzent;
    }

    public AntwortenMischen getShuffleAnswers() {
        return shuffleAnswers;
    }

    public void setPointsTestfrage(double pointsTestfrage) {
        this.pointsTestfrage = pointsTestfrage;
    }

    // Getter and Setter
    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public boolean isDecryptError() {
        return decryptError;
    }

    public void setDecryptError(boolean decryptError) {
        this.decryptError = decryptError;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public QuestionComment getQuestionComment() {
        return questionComment;
    }

    public void setQuestionComment(QuestionComment questionComment) {
        this.questionComment = questionComment;
    }

    public boolean isPluginChanged() {
        return pluginChanged;
    }

    public void setPluginChanged(boolean pluginChanged) {
        this.pluginChanged = pluginChanged;
    }

    public Vector<ClozePart> getClozeQuestions() {
        return clozeQuestions;
    }

    public int getDsNr() {
        return dsNr;
    }

    public void setDsNr(int dsNr) {
        this.dsNr = dsNr;
    }

    public String getTextFeedback() {
        return textFeedback;
    }

    public void setTextFeedback(String textFeedback) {
        this.textFeedback = textFeedback;
    }
}
