package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.LueckentextMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.Variable;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.PhysicalDimension;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.tex.TexPrintable;

import daten.moodle.ClozePart;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLsaveable;

import plugins.QuestionPlugin;

@Entity
@Cacheable(value = false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({
        @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q")
        , @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id")
        , @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})

public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

    private static final long serialVersionUID = 1L;

    // Matches "<IMG>", "[IMG3]" or "< IMG12 ]". Group name is the whole token, and nr holds the
    // digits or is null.
    public static Pattern imgPattern = Pattern.compile("[<\\[]\\s*(?<name>IMG(?<nr>[0-9]+)?)\\s*[>\\]]");
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");

    private static final int QUESTIONTEXT = 0;
    private static final int GENERALFEEDBACK = 1;
    private static final int CORRECTFEEDBACK = 2;
    private static final int PARTIALLYCORRECTFEEDBACK = 3;
    private static final int INCORRECTFEEDBACK = 4;
    private static final int GRADERINFO = 5;
    private static final int HINTS = 8;
    // Indexed by the constants above. Indices 6 and 7 are empty, and HINTS is 8.
    private static final String[] ARTSTRING = {"Questiontext", "general feedback", "correct feedback",
            "partially correct feedback", "incorrect feedback", "grader info", "", "", "hint"};

    // An empty string means the type has no panel of its own.
    public static String panelString(QuestionType t) {
        switch (t) {
            case MoodleCalculated:
            case MoodleCalculated_Multi:
            case MoodleCalculated_Simple:
                return "MoodleCalculated";
            case MoodleCloze:
            case MoodleClozeCalc:
            case MoodleMatching:
            case MoodleMultichoice:
            case MoodleDescription:
            case MoodleEssay:
                return t.toString();
            default:
                return "";
        }
    }

    // Lookup order: by id only when sameDB is set, then by md5. If neither finds exactly one
    // stored question, q itself is returned with id 0 so it persists as a new entity, and its
    // points are recomputed.
    public static Question find(Question q, boolean sameDB, EntityManager em) {
        Question ret = null;
        if (sameDB) {
            ret = findId(q.getId(), em);
        }
        if (ret != null) {
            return ret;
        }
        try {
            // evictAll clears the whole second-level cache of the factory, not just questions, so
            // the following query reads the database state.
            em.getEntityManagerFactory().getCache().evictAll();
            ret = (Question) em.createNamedQuery("Question.findMd5")
                    .setParameter("md5",q.getMd5())
                    .getSingleResult();
        } catch (NoResultException | NonUniqueResultException e) {
            ret = null;
        }
        if (ret != null) {
            return ret;
        }
        q.setId(0);
        q.calcPunkte();
        return q;
    }

    // Only cloze calc questions derive their points: the sum of the subquestion grades, e.g.
    // grades 1, 0.5 and 2 give 3.5. With no subquestions this is 0. Other types keep the stored
    // punkte.
    public void calcPunkte() {
        if (getQuestionType() == QuestionType.MoodleClozeCalc) {
            double points = 0;
            for (SubQuestion sq : getSubQuestions()) {
                points += sq.getGrade();
            }
            setPunkte(points);
        }
    }

    public static Question findId(long id, EntityManager em) {
        Question q = null;
        try {
            em.getEntityManagerFactory().getCache().evictAll();
            q = (Question) em.createNamedQuery("Question.find")
                    .setParameter("id",id)
                    .getSingleResult();
            // Points are recomputed on every load, so the stored value follows the current
            // subquestion grades.
            q.calcPunkte();
        } catch (NoResultException | NonUniqueResultException e) {
            q = null;
        }
        return q;
    }


    // Distinct panel names only: the three MoodleCalculated variants collapse into one entry, and
    // types with an empty panel name are left out. Order follows the HashSet and is not fixed.
    public static List<String> Fragetypen() {
        HashSet<String> typen = new HashSet<>();
        for (QuestionType qt : QuestionType.values()) {
            String p = panelString(qt);
            if (p.length() > 0) {
                typen.add(p);
            }
        }
        List<String> ret = new ArrayList<>();
        for (String t : typen) {
            ret.add(t);
        }
        return ret;
    }

    public static Question copy(Question source, Question dest) {
        copyContent(source, dest);
        dest.id = 0L;
        dest.revNrLocal = 1;
        dest.revNrServer = 1;
        return dest;
    }

    public static void copyContentCompl(Question source, Question dest) {
        copyContent(source, dest, true);
    }

    public static void copyContent(Question source, Question dest) {
        copyContent(source, dest, false);
    }

    /**
     * kopiert die Inhalte von source nach dest
     *
     * @param source Quelle
     * @param dest   Ziel
     * @param copyId true, wenn die Ids mitkopiert werden sollen
     */
    public static void copyContent(Question source, Question dest, boolean copyId) {
        // Each child list is cleared first, so dest ends with exactly the source's children. Each
        // child goes through clone with dest as its new parent.
        dest.moodleTexte.clear();
        for (MoodleText t : source.moodleTexte){
            dest.moodleTexte.add(t.clone(dest,copyId));
        }
        dest.questionType = source.questionType;
        dest.name = source.name;
        dest.punkte = source.punkte;
        // Both revision numbers of dest come from the source's local revision. Fields not assigned
        // here (abzugMax, hidden, tag, shuffleAnswers, units, responseFormat, categories and
        // others) keep dest's values.
        dest.revNrServer = source.revNrLocal;
        dest.revNrLocal = source.revNrLocal;
        dest.idUser = source.idUser;

        dest.md5 = source.md5;
        dest.synchronize = source.synchronize;

        dest.single = source.single;
        dest.answerNumbering = source.answerNumbering;
        dest.unitGradingType = source.unitGradingType;
        dest.unitPenalty = source.unitPenalty;
        dest.showUnits = source.showUnits;
        dest.unitsLeft = source.unitsLeft;
        dest.maxima = source.maxima;
        dest.maximaAngabe = source.maximaAngabe;

        dest.usecase = source.usecase;
        dest.plugins_2 = source.plugins_2;
        dest.sendToParser = source.sendToParser;
        dest.useSymbolicMode = source.useSymbolicMode;
        dest.abzug = source.abzug;
        dest.noAutoCorrect = source.noAutoCorrect;
        dest.addDocumentsPossible = source.addDocumentsPossible;
        dest.questionInfo = source.questionInfo;
        dest.category = source.category;
        dest.streng = source.streng;
        dest.randomDataset = source.randomDataset;
        dest.konstanteMitProzent = source.konstanteMitProzent;
        dest.licenceKey = source.licenceKey;
        dest.questionComment = (source.questionComment != null) ? source.questionComment.clone(dest) : null;

        dest.datasetDefinitions.clear();
        dest.subQuestions.clear();
        for (SubQuestion q : source.subQuestions) {
            dest.subQuestions.add(q.clone(dest, copyId));
        }
        for (MoodleDatasetDefinition d : source.datasetDefinitions) {
            dest.datasetDefinitions.add(d.clone(dest, copyId));
        }
        // The id is assigned last, and only with copyId, so copyContentCompl keeps the identity
        // while copyContent leaves dest's id alone.
        if (copyId) dest.id = source.id;
    }

    public void setRandomDataset(boolean randomDataset) {
        if (randomDataset != this.randomDataset) {
            this.randomDataset = randomDataset;
            isChanged = true;
        }
    }

    // Marks the question changed only when the value actually differs. setRandomDataset does the
    // same by setting isChanged directly.
    public void setKonstanteMitProzent(boolean konstanteMitProzent) {
        if (konstanteMitProzent != this.konstanteMitProzent) {
            this.konstanteMitProzent = konstanteMitProzent;
            setChanged();
        }
    }

    public static void storedProcedureUserRights(EntityManager em) throws  SQLException{
        if (em == null) throw new SQLException(8);
        String sql="DROP PROCEDURE if exists `letto`.`getUserRights`;" +
                " DELIMITER $$ " +
                "\nCREATE PROCEDURE `getUserRights` (idQuestion INT, idUserLocal INT, idCategory INT) " +
                "\nBEGIN " +
                "\n  DECLARE erg INT DEFAULT 0; " +
                "\n  select count(*) INTO erg from question where id = idQuestion and idUser = idUserLocal; " +
                "\n  IF erg = 0 then " +
                "\n    select count(*) into erg from moodleRechte where idUser = idUserLocal and idKateg = idCategory; " +
                "\n  END IF; " +
                "\n  select erg; "+
                "\nEND; \n$$; DELIMITER ;";
        System.out.println(sql);
    }

    /** Liste als String in eckigen Klammern, Elemente durch ";" getrennt */
    public static String getListString(List l) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Object o : l) {
            if (sb.length() > 1) {
                sb.append(";");
            }
            sb.append(o.toString());
        }
        sb.append("]");
        return sb.toString();
    }


    public List<MoodleText> getMoodleTexte() {
        return moodleTexte;
    }

    // No-argument constructor used by JPA. The question type stays null until set.
    public Question() {
        this.datasetDefinitions = new ArrayList<>();
        this.subQuestions = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.sqlSynchronized = new SQLSyncInfo(0, 0, "");
        questionType = null;
    }

    // Cloze calc starts at 0 points because calcPunkte sums the subquestion grades.
    public Question(QuestionType fragetyp) {
        if (fragetyp.equals(QuestionType.MoodleClozeCalc)) {
            punkte = 0;
        }
        setQuestionTypeIntern(fragetyp);
    }

    public Hashtable<String, CalcErgebnis> getSolveBuffer() {
        return SolveBuffer;
    }

    public static final int maxCountXMLAnswer = 1;
    public static final int firstXMLAnswer = 0;

    // Multichoice questions allow MULTICHOICE or SINGLECHOICE subquestions, and matching questions
    // allow only MULTICHOICE. With korrigiere, mismatches are set to MULTICHOICE, but the result
    // is still false.
    public boolean konsistenzCheck(boolean korrigiere) {
        boolean konsistent = true;
        for (SubQuestion q : getSubQuestions()) {
            if (getQuestionType() == QuestionType.MoodleMultichoice && (q.getMode() != SQMODE.MULTICHOICE && q.getMode() != SQMODE.SINGLECHOICE)) {
                if (korrigiere) q.setMode(SQMODE.MULTICHOICE);
                konsistent = false;
            }
            if (getQuestionType() == QuestionType.MoodleMatching && (q.getMode() != SQMODE.MULTICHOICE)) {
                if (korrigiere) q.setMode(SQMODE.MULTICHOICE);
                konsistent = false;
            }
        }
        return konsistent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Question q = (Question) obj;
        // If the other question has id 0, only the same instance is equal. Otherwise the ids
        // decide.
        if (q.id == 0) {
            return super.equals(obj);
        }
        return q.getId() == id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public Question clone() {
        // Goes through copy, so the clone is an unsaved entity with id 0 and revision 1.
        return copy(this, new Question(getQuestionType()));
    }

    // Keeps ids and both revision numbers and clears the changed flag, so the copy matches the
    // stored state.
    public Question cloneComplete() {
        Question q = new Question(getQuestionType());
        copyContent(this, q, true);
        q.revNrLocal = getRevNrLocal();
        q.revNrServer = getRevNrServer();
        q.setChanged(false);
        return q;
    }

    @Override
    public MoodleDatasetDefinition getDataset(String name) {
        for (MoodleDatasetDefinition x : getDatasetDefinitions()) {
            if (x.getName().equals(name)) return x;
        }
        return null;
    }

    // An existing definition is returned unchanged. A new one takes its unit only if the variable
    // uses units, and its range from the variable's default for this name, falling back to the
    // general default when that is blank.
    public MoodleDatasetDefinition addDataset(String name, String EH, Variable variable) {
        if (variable.isUseEinheiten()) EH = "";
        if (getDataset(name) == null) {
            EH = variable.isUseEinheiten() ? variable.getDefaultEH(name) : "";
            String defaultDataset = variable.getDefaultDS(name);
            if (defaultDataset.trim().length() == 0) defaultDataset = variable.getDefaultDS();
            MoodleDatasetDefinition newDS = new MoodleDatasetDefinition(this, name, defaultDataset, EH);
            getDatasetDefinitions().add(newDS);
            // The new definition stays in the list even when null is returned because it has no
            // items.
            if (newDS.getItems() == null) {
                return null;
            }
            return newDS;
        } else {
            MoodleDatasetDefinition ds = getDataset(name);
            return ds;
        }
    }

    @Override
    public void addDataset(String name, String bereich, String einheit) {
        addNewDataset(name, bereich, einheit);
    }

    public MoodleDatasetDefinition addNewDataset(String name, String bereich, String einheit) {
        // Names that are Maxima variables get no dataset and return null. An existing definition
        // is returned as is. A new one is generated with 40 values.
        if (getVarsMaxima().containsKey(name)) return null;
        boolean findDataset = false;
        for (MoodleDatasetDefinition md : getDatasetDefinitions()) {
            if (md.getName().equals(name)) {
                return md;
            }
        }
        MoodleDatasetDefinition md = new MoodleDatasetDefinition(this);
        md.setName(name);
        md.setZahlenbereich(bereich);
        md.setEinheit(einheit);
        md.generateDataset(40);
        getDatasetDefinitions().add(md);
        return md;
    }

    // Format "name:values[:unit]", with comma-separated values. Fewer than two colon parts throws
    // ArrayIndexOutOfBoundsException. "x:1,2,3:m" gives the range label "import:1,2,3:m". Values
    // longer than 20 characters are cut to 20 plus "..." in the label only.
    public void importDataset(String def) {
        String[] l = def.split(":");
        String var = l[0];
        String vals = l[1];
        String EH = l.length > 2 ? l[2] : "";
        String ZB;
        if (vals.length() > 20) {
            ZB = "import:" + vals.substring(0, 20) + (vals.length() > 20 ? "..." : "") + ":" + EH;
        } else {
            ZB = "import:" + vals + ":" + EH;
        }
        boolean ok;
        if (getDataset(var) == null) {
            MoodleDatasetDefinition newDS = new MoodleDatasetDefinition(this, var, ZB, EH);
            getDatasetDefinitions().add(newDS);
            ok = newDS.getItems() != null;
        } else {
            MoodleDatasetDefinition ds = getDataset(var);
            ok = ds.changeDataset(ZB, EH, false);
        }
        if (ok) {
            Vector<CalcErgebnis> values = new Vector<>();
            for (String v : vals.split(",")) {
                values.add(CalcErgebnis.parse(v, new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
            }
            vals = "";
            ZielEinheit ze = new ZielEinheit(EH);
            for (CalcErgebnis e : values) {
                String v = "";
                Einheit eh = ze.getEinheit();
                if (eh == null) {
                    v = e.toString();
                } else if (e instanceof CalcNumerical) {
                    // With a unit, numeric values are stored as SI values. Without one they are
                    // stored as parsed.
                    e = eh.wertToSIwert(((CalcNumerical) e));
                    v = e.toString();
                } else {
                    v = e.toString();
                }
                // Items are joined with ";" even though the input uses ",".
                vals += (vals.length() > 0 ? ";" : "") + v;
            }
            getDataset(var).setItems(vals);
            setChanged();
        }
        // Test data and results are reloaded even when the import failed (ok false).
        dsNr = -2;
        loadDataset(0, testDataset);
        calcResults();
    }

    // Returns null when no database is available or nothing matches. With several matches, the
    // first of the list is returned.
    public Question searchMD5(){
        EntityManager em = null;
        try {
            em = LettoDatabase.em();
        } catch (SQLException throwables) {
            return null;
        }
        try {
            Question sel = (Question) em.createNamedQuery("Question.findMd5").setParameter("md5",getMd5()).getSingleResult();
            return sel;
        } catch (NoResultException e) {
            return null;
        } catch (NonUniqueResultException e) {
            List<Question> questions = em.createNamedQuery("Question.findMd5").setParameter("md5",getMd5()).getResultList();
            return questions.get(0);
        }
    }


    // Snapshot of the current server revision and md5.
    public void setSyncInfo(int SyncStatus) {
        sqlSynchronized = new SQLSyncInfo(SyncStatus, revNrServer, md5);
    }

    public double getPointsAntwort() {
        if (testAntwort == null) return 0;
        return testAntwort.getPoints();
    }

    // Adopts q's sync state, id and server revision. The local revision is set to the same server
    // value.
    public void setSyncInfo(Question q) {
        sqlSynchronized = q.sqlSynchronized;
        revNrLocal = q.revNrServer;
        revNrServer = q.revNrServer;
        id = q.id;
    }

    public int getUpdateRechte(Category c, User u) {
        return standardUpdate;
    }


    // "Frage-3" becomes "Frage-4", "x-2-5" becomes "x-2-6", and "Frage" becomes "Frage-1". A
    // number beyond int range makes parseInt throw NumberFormatException.
    public void changeName() {
        Pattern p = Pattern.compile("^(.*\\-)(\\d+)$");
        Matcher m = p.matcher(getName());
        if (m.find()) {
            MatchResult result = m.toMatchResult();
            int n = Integer.parseInt(result.group(2));
            setName(result.group(1) + (n + 1));
        } else {
            setName(getName() + "-1");
        }
    }

    // Distinct answer texts of TEXT subquestions, in a new random order on every call.
    public Vector<String> getDragAndDropAntworten() {
        HashSet<String> answers = new HashSet<>();
        for (SubQuestion q : getSubQuestions()) {
            if (q.getMode() == SQMODE.TEXT) {
                for (Answer a : q.getAnswers()) {
                    answers.add(a.getText());
                }
            }
        }
        Vector<String> ret = new Vector<>();
        ret.addAll(answers);
        Collections.shuffle(ret);
        return ret;
    }

    // Answers with null or blank text are dropped.
    public Vector<Answer> getAnswers(boolean shuffle) {
        Vector<Answer> ret = new Vector<>();
        for (Answer x : getFirstAnswers()) {
            if (x.getText() != null && x.getText().trim().length() > 0) ret.add(x);
        }
        if (shuffle) Collections.shuffle(ret);
        return ret;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private long id = 0;

    @Column(nullable = false, length = 200)
    private String name = "";
    private double punkte = 1;
    private String abzug = "";
    private double abzugMax = 0;
    private int hidden = 0;

    @Column(length = 200)
    private String tag = "";
    private int noAutoCorrect = 0;
    private int usecase = 0;
    private boolean streng = false;

    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

    @Transient
    private String testDataset;
    @Transient
    private int dsNr;
    public static final String splitAnswer = "<n>";
    public static final String splitAnswerDetail = "<d>";
    public static final String splitCloze = "<c>";

    // Subquestions load eagerly. OrderColumn keeps list order in the database, and removing an
    // element from the list deletes its row.
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<SubQuestion> subQuestions = new ArrayList<>();

    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleText> moodleTexte = new ArrayList<>();

    private String licenceKey = "";
    @Transient
    private boolean decryptError = false;

    @Transient
    private TestAntwort testAntwort;

    @OneToMany(mappedBy = "question", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    private List<ErrorQuestion> errorQuestions = new ArrayList<>();

    private long idUser = 0;

    private boolean randomDataset = false;
    private boolean konstanteMitProzent = true;

    private int synchronize = 0;

    @ManyToMany(mappedBy = "questions")
    private List<Category> categories = new ArrayList<>();

    @ManyToOne
    @JoinColumn(name = "idCategory")
    private Category category = null;

    @OneToOne(mappedBy = "question", orphanRemoval = true, cascade = {CascadeType.ALL})
    private QuestionComment questionComment;

    @Transient
    private List<Beurteilung> beurteilungen = new ArrayList<>();

    @Column(length = 200)
    private String md5 = "";

    @Lob
    private String units = "";

    // Only the server revision is stored, as column revNr. The local revision is transient and
    // starts at 0 after loading.
    @Column(name = "revNr")
    private int revNrServer = 0;
    private boolean sendToParser;
    private boolean useSymbolicMode;

    @Transient
    private int revNrLocal = 0;

    @Lob
    private String questionInfo = "";

    @Transient
    public SQLSyncInfo sqlSynchronized = new SQLSyncInfo(0, 0, "");

    @Transient
    private boolean isChanged = false;

    @Transient
    private boolean maximaChanged = false;

    @Transient
    private boolean pluginChanged = false;

    @Transient
    private Hashtable<String, CalcErgebnis> SolveBuffer = new Hashtable<>();

    @Transient
    List<Answer> answers = null;

    //  Plugins
    @Lob
    private String plugins_2 = "";
    @Transient
    private LinkedHashMap<String, QuestionPlugin> pluginList = null;

    // XMLTags
    public static final String XMLTAG = "question";

    private LueckentextMode single;

    // Stored by ordinal, so reordering or inserting enum constants changes the meaning of existing
    // rows.
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;

    @javax.persistence.Column(length = 20)
    private String answerNumbering = "abc";
    // The default 2 equals GradingEinheitNeeded.
    private int unitGradingType = 2;
    private double unitPenalty;
    private int showUnits = 0;
    private int unitsLeft = 0;
    private boolean addDocumentsPossible = false;

    @Lob
    private String maxima = "";

    @Lob
    private String maximaAngabe = "";


    // Internal / Transient

    public static final int QT_TEST = 1;
    public static final int QT_CATEGORY = 2;
    public static final int QT_ALGEBRA = 30;
    public static final int QT_DDMATCH = 31;
    public static final int QT_DDWTOS = 32;
    public static final int QT_GAPSELECT = 33;
    public static final int QT_MULTICHOICESET = 34;

    @javax.persistence.Column(length = 20)
    private String responseFormat = "editor";
    private int responseFieldLines = 10;
    private int attachments = 3;
    // Also stored by ordinal, with the same constraint on the enum order.
    @Enumerated(EnumType.ORDINAL)
    private QuestionType questionType;
    @Transient
    private double pointsTestfrage = 0;

    public static final int standardUpdate = 1;
    public static final int forceUpdate = 2;
    public static final int revertUpdate = 3;
    public static final int forceNew = 4;

    public static final int updateYes = 1;
    public static final int updateNo = 2;
    public static final int updateNew = 3;

    public static final int GradingZahlenWert = 0;
    public static final int GradingUseEinheit = 1;
    public static final int GradingEinheitNeeded = 2;
    public static final int GradingForceEinheit = 3;


    @Transient
    private static Pattern parsePlugin = Pattern.compile("\\[");


    // Matches "{name}" or "{name,unit}" when not preceded by a letter, "_", "^" or "}", so "a_{b}"
    // is skipped. The unit may start with "=", e.g. "{U,V}" gives var U and EH V.
    static private Pattern extractVariables = Pattern.compile("((?<pre>^|([^_\\^\\}a-zA-Z])))\\{(?<var>[a-zA-Z][a-zA-Z0-9_-]*)*\\s*" +
            "(?<x>,\\s*(?<EH>\\=?(([\\,\\°\\€\\$\\s\\w\\-\\\\\\^\\/]|(\\{[^\\{\\}]+\\}))+))\\s*)?\\}");

    @Transient
    private List<String> answ = null;
    @Transient
    private Vector<ClozePart> clozeQuestions = new Vector<>();
    @Transient
    protected Integer maxAnzDatasets = null;
    @Transient
    private VarHash consts;
    @Transient
    private VarHash vars;
    @Transient
    private VarHash cvars;
    @Transient
    private VarHash mvars;
    @Transient
    private VarHash varsMaxima;
    @Transient
    private Vector<PhysicalDimension> einheiten;

    @Transient
    private String textFeedback = "";

}
