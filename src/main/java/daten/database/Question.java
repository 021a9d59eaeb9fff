/*
 * Persistent question entity that owns its texts, its subquestions with their answers and its
 * dataset definitions, and that drives everything done with a question: import from Letto or
 * Moodle XML, export to XML and TeX, computing solutions through Maxima or the internal parser,
 * and scoring a pupil's answer. Texts live in one list indexed by fixed slot numbers, so the
 * accessors, the XML import and the XML export all address them by slot. Displaying or scoring
 * needs loadQuestion first, which through TimerCall runs removeEmptyAnswers, display decryption,
 * loadDataset, loadPlugins, calcResults and loadTexte in that order. loadDataset fills the
 * transient variable tables (consts, vars, cvars, varsMaxima, mvars) that calcResults, GetLoesung
 * and the text conversion read, and it skips the rebuild while the dataset number and test dataset
 * stay the same. Setters raise the isChanged flag only when a value really differs, and the
 * imports clear it again at their end.
 */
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
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.Tex.PRINTMODE;
import at.letto.tools.tex.TexPrintContext;
import org.eclipse.persistence.annotations.CascadeOnDelete;
import at.letto.math.MaximaLine;
import at.letto.math.MaximaTools;
import at.letto.math.PluginInfo;
import at.letto.math.calculate.CalcCalcable;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.tools.Cmd;
import at.letto.tools.threads.LettoTimer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import letto.xml.XMLfile;
import letto.xml.XMLnode;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import uk.ac.ed.ph.jacomax.MaximaTimeoutException;
import at.letto.tools.RegExp;
import daten.moodle.MoodleUnit;
import org.w3c.dom.NodeList;
import at.letto.tools.ENCRYPT;
import letto.xml.XMLconfig;
import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoSubQuestion;
import java.util.Iterator;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import java.util.HashMap;
import lombok.Getter;
import lombok.Setter;
import at.letto.dto.enums.Level;
import at.letto.dto.enums.Score;
import at.letto.math.calculate.CalcString;
import at.letto.tools.html.HTMLtool;
import letto.components.Msg;
import at.letto.globalinterfaces.LettoUser;
import at.letto.tools.LicenseKey;
import at.letto.tools.threads.TimerCall;
import daten.moodle.ScoreInfo;




/**
 * Mapped to table question with the shared second-level cache switched off for this entity;
 * deleting a row also deletes its children through the cascade annotations on the collections
 * below.
 */
@Entity
@Cacheable(value = false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({
        // findMd5 compares with LIKE, so a parameter without wildcard characters matches only the
        // equal fingerprint; find and searchMD5 both use it to spot a question that is already
        // stored.
        @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q")
        , @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id = :id")
        , @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})

public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

    private static final long serialVersionUID = 1L;

    // Matches an image marker in square or angle brackets with optional blanks, e.g. "[ IMG2 ]"
    // gives name "IMG2" and nr "2", while "<IMG>" gives name "IMG" and a null nr.
    public static Pattern imgPattern = Pattern.compile("[<\\[]\\s*(?<name>IMG(?<nr>[0-9]+)?)\\s*[>\\]]");
    // Same shape for subquestion markers: "[Q0]" or "<Q0>" gives name "Q0" and nr "0"; the name
    // group is what findSubQuestion looks up.
    public static Pattern qPattern = Pattern.compile("[<\\[]\\s*(?<name>Q(?<nr>[0-9]+)?)\\s*[>\\]]");

    // Slot numbers into moodleTexte: 0 question text, 1 general feedback, 2 to 4 the three kinds
    // of answer feedback, 5 grader info, 6 and 7 are left free, and hints start at slot 8.
    private static final int QUESTIONTEXT = 0;
    private static final int GENERALFEEDBACK = 1;
    private static final int CORRECTFEEDBACK = 2;
    private static final int PARTIALLYCORRECTFEEDBACK = 3;
    private static final int INCORRECTFEEDBACK = 4;
    private static final int GRADERINFO = 5;
    private static final int HINTS = 8;
    // Labels for the XML export indexed by the same slots; the two empty entries cover the free
    // slots 6 and 7, and toLettoXML caps its index at HINTS so every text from slot 8 on is
    // written as "hint".
    private static final String[] ARTSTRING = {"Questiontext", "general feedback", "correct feedback",
            "partially correct feedback", "incorrect feedback", "grader info", "", "", "hint"};

    // The three calculated variants share one panel name, six listed types use their own enum
    // name, and every other type yields an empty string, which Fragetypen uses to leave it out.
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

    // With sameDB the id is tried first, then the md5 fingerprint; no match or several matches by
    // md5 count as not found, and then the given question itself comes back with id 0 and
    // recomputed points, ready to be stored as new.
    public static Question find(Question q, boolean sameDB, EntityManager em) {
        Question ret = null;
        if (sameDB) {
            ret = findId(q.getId(), em);
        }
        if (ret != null) {
            return ret;
        }
        try {
            // Clears the whole second-level cache of the factory so the query result comes from
            // the database and not from an entity cached earlier.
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
        // setId(0) also resets the ids of all subquestions, dataset definitions and texts, so the
        // whole tree is treated as unsaved.
        q.setId(0);
        q.calcPunkte();
        return q;
    }

    // Only for MoodleClozeCalc the total points are the sum of all subquestion grades, e.g. grades
    // 1, 2 and 0.5 give 3.5; other types keep their own punkte.
    public void calcPunkte() {
        if (getQuestionType() == QuestionType.MoodleClozeCalc) {
            double points = 0;
            for (SubQuestion sq : getSubQuestions()) {
                points += sq.getGrade();
            }
            setPunkte(points);
        }
    }

    // Returns null both when no row has this id and when the query finds more than one; a found
    // question gets its points recomputed before it is returned.
    public static Question findId(long id, EntityManager em) {
        Question q = null;
        try {
            em.getEntityManagerFactory().getCache().evictAll();
            q = (Question) em.createNamedQuery("Question.find")
                    .setParameter("id",id)
                    .getSingleResult();
            q.calcPunkte();
        } catch (NoResultException | NonUniqueResultException e) {
            q = null;
        }
        return q;
    }


    // Collects the panel names of all question types; the set merges the three calculated variants
    // into one entry and drops the empty names, and the resulting list order is that of the
    // HashSet, not of the enum.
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

    // Content is copied without ids, then id becomes 0 and both revision numbers 1, so dest is a
    // fresh unsaved first revision.
    public static Question copy(Question source, Question dest) {
        copyContent(source, dest);
        dest.id = 0L;
        dest.revNrLocal = 1;
        dest.revNrServer = 1;
        return dest;
    }

    // Full copy including ids of the question and of all child objects.
    public static void copyContentCompl(Question source, Question dest) {
        copyContent(source, dest, true);
    }

    // Copy of the content only; dest keeps its own id and the cloned children carry no ids.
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
        // The old texts of dest are dropped and each source text is cloned with dest as its new
        // owner, keeping the slot order.
        dest.moodleTexte.clear();
        for (MoodleText t : source.moodleTexte){
            dest.moodleTexte.add(t.clone(dest,copyId));
        }
        // Fields not assigned in this method, such as tag, hidden, units, shuffleAnswers and the
        // essay response settings, keep the values dest already had.
        dest.questionType = source.questionType;
        dest.name = source.name;
        dest.punkte = source.punkte;
        // Both revision numbers of dest take the source's local revision; cloneComplete sets
        // revNrServer again afterwards from the source.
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
        // Only the plugin definition string is copied; the parsed plugin objects are built from it
        // when getPluginList or loadPlugins runs.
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
        // The comment object is cloned with dest as owner, and a missing comment stays null.
        dest.questionComment = (source.questionComment != null) ? source.questionComment.clone(dest) : null;

        // Both lists are emptied before refilling, so dest ends up with exactly the source's
        // subquestions and dataset definitions, each cloned with dest as parent.
        dest.datasetDefinitions.clear();
        dest.subQuestions.clear();
        for (SubQuestion q : source.subQuestions) {
            dest.subQuestions.add(q.clone(dest, copyId));
        }
        for (MoodleDatasetDefinition d : source.datasetDefinitions) {
            dest.datasetDefinitions.add(d.clone(dest, copyId));
        }
        // The id is copied last and only with copyId; otherwise dest's id is left as it was.
        if (copyId) dest.id = source.id;
    }

    // Sets the flag and marks the question changed only when the value really flips.
    public void setRandomDataset(boolean randomDataset) {
        if (randomDataset != this.randomDataset) {
            this.randomDataset = randomDataset;
            isChanged = true;
        }
    }

    // Same rule as the other setters: the dirty flag is raised only on a real change.
    public void setKonstanteMitProzent(boolean konstanteMitProzent) {
        if (konstanteMitProzent != this.konstanteMitProzent) {
            this.konstanteMitProzent = konstanteMitProzent;
            setChanged();
        }
    }

    // An entity manager is required, otherwise a project SQLException with NO_DATABASE is thrown;
    // the method then builds the text of a stored procedure and writes it to standard output.
    public static void storedProcedureUserRights(EntityManager em) throws  SQLException{
        if (em == null) throw new SQLException(SQLException.NO_DATABASE);
        // The procedure counts rows where the question belongs to the user, and only when that
        // count is 0 it counts the user's rights rows for the category; it returns that count.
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
            // The opening bracket is already in the builder, so a length above 1 means at least
            // one element was written and a separator is needed.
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

    // Constructor used by the persistence layer: the type stays null and no text slots exist, so
    // getQuestionText returns null until texts are loaded or a type is set.
    public Question() {
        this.datasetDefinitions = new ArrayList<>();
        this.subQuestions = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.sqlSynchronized = new SQLSyncInfo(0, 0, "");
        questionType = null;
    }

    // A MoodleClozeCalc question starts at 0 points because calcPunkte later sums its subquestion
    // grades; setQuestionTypeIntern then creates the text slots and the default subquestions for
    // the type.
    public Question(QuestionType fragetyp) {
        if (fragetyp.equals(QuestionType.MoodleClozeCalc)) {
            punkte = 0;
        }
        setQuestionTypeIntern(fragetyp);
    }

    // Gives direct access to the live table, not a copy, so changes by the caller affect this
    // question.
    public Hashtable<String, CalcErgebnis> getSolveBuffer() {
        return SolveBuffer;
    }

    public static final int maxCountXMLAnswer = 1;
    public static final int firstXMLAnswer = 0;

    // Returns false when any visible subquestion has a mode that does not fit the type, even when
    // korrigiere has already set it to MULTICHOICE; for other types nothing is checked and true is
    // returned.
    public boolean konsistenzCheck(boolean korrigiere) {
        boolean konsistent = true;
        for (SubQuestion q : getSubQuestions()) {
            // For multiple choice both MULTICHOICE and SINGLECHOICE are accepted; any other mode
            // counts as inconsistent.
            if (getQuestionType() == QuestionType.MoodleMultichoice && (q.getMode() != SQMODE.MULTICHOICE && q.getMode() != SQMODE.SINGLECHOICE)) {
                if (korrigiere) q.setMode(SQMODE.MULTICHOICE);
                konsistent = false;
            }
            // For matching only MULTICHOICE is accepted here.
            if (getQuestionType() == QuestionType.MoodleMatching && (q.getMode() != SQMODE.MULTICHOICE)) {
                if (korrigiere) q.setMode(SQMODE.MULTICHOICE);
                konsistent = false;
            }
        }
        return konsistent;
    }

    // Equality is by class and database id; when the other question has id 0 it is only equal to
    // itself, through Object.equals.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Question q = (Question) obj;
        if (q.id == 0) {
            return super.equals(obj);
        }
        return q.getId() == id;
    }

    // Hash depends on the id alone, which keeps it in line with equals for stored questions, and
    // all unsaved questions share the hash of id 0.
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    // A new question of the same type first gets the default texts and subquestions for that type,
    // which copy then replaces with this question's content, id 0 and revision 1.
    @Override
    public Question clone() {
        return copy(this, new Question(getQuestionType()));
    }

    // Keeps all ids, restores both revision numbers from this question and clears the changed
    // flags, so the copy looks like an unmodified loaded question.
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

    // When the name exists the existing definition is returned unchanged; otherwise the unit and
    // the value range come from the variable's defaults for this name, falling back to the general
    // default range when the named one is blank.
    public MoodleDatasetDefinition addDataset(String name, String EH, Variable variable) {
        if (variable.isUseEinheiten()) EH = "";
        if (getDataset(name) == null) {
            EH = variable.isUseEinheiten() ? variable.getDefaultEH(name) : "";
            String defaultDataset = variable.getDefaultDS(name);
            if (defaultDataset.trim().length() == 0) defaultDataset = variable.getDefaultDS();
            MoodleDatasetDefinition newDS = new MoodleDatasetDefinition(this, name, defaultDataset, EH);
            getDatasetDefinitions().add(newDS);
            // The new definition stays in the list even when it produced no items; only the return
            // value reports the failure as null.
            if (newDS.getItems() == null) {
                return null;
            }
            return newDS;
        } else {
            return getDataset(name);
        }
    }

    // Interface entry point; the created or existing definition is not passed back.
    @Override
    public void addDataset(String name, String bereich, String einheit) {
        addNewDataset(name, bereich, einheit);
    }

    // Returns null for names that are Maxima results, since those are computed, not drawn from a
    // dataset; needs loadDataset to have run, because varsMaxima is only set there.
    public MoodleDatasetDefinition addNewDataset(String name, String bereich, String einheit) {
        if (getVarsMaxima().containsKey(name)) return null;
        for (MoodleDatasetDefinition md : getDatasetDefinitions()) {
            if (md.getName().equals(name)) {
                return md;
            }
        }
        // A new definition with the given range and unit gets 40 generated values; an existing one
        // with the same name is returned without changing its range or unit.
        MoodleDatasetDefinition md = new MoodleDatasetDefinition(this);
        md.setName(name);
        md.setZahlenbereich(bereich);
        md.setEinheit(einheit);
        md.generateDataset(40);
        getDatasetDefinitions().add(md);
        return md;
    }

    // Expects "name:values" or "name:values:unit" with comma separated values, e.g.
    // "R:100,220,470:Ohm" gives variable R, values "100,220,470" and unit "Ohm".
    public void importDataset(String def) {
        String[] l = def.split(":");
        String var = l[0];
        String vals = l[1];
        String EH = l.length > 2 ? l[2] : "";
        String ZB;
        // The range string shows at most 20 characters of the values, so a long list such as
        // "1,2,3,4,5,6,7,8,9,10,11" becomes "import:1,2,3,4,5,6,7,8,9,1...:" followed by the unit.
        if (vals.length() > 20) {
            ZB = "import:" + vals.substring(0, 20) + (vals.length() > 20 ? "..." : "") + ":" + EH;
        } else {
            ZB = "import:" + vals + ":" + EH;
        }
        // ok tells whether the new definition produced items or the existing one accepted the
        // changed range; only then are the imported values written.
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
            // Each value is parsed numerically on its own, so one value may be a number and
            // another something else.
            for (String v : vals.split(",")) {
                values.add(CalcErgebnis.parse(v, new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
            }
            vals = "";
            ZielEinheit ze = new ZielEinheit(EH);
            for (CalcErgebnis e : values) {
                String v = "";
                Einheit eh = ze.getEinheit();
                // Without a unit a value is kept as written; with a unit a numerical value is
                // converted to its SI value first, and other results keep their text.
                if (eh == null) {
                    v = e.toString();
                } else if (e instanceof CalcNumerical) {
                    e = eh.wertToSIwert(((CalcNumerical) e));
                    v = e.toString();
                } else {
                    v = e.toString();
                }
                // Values are stored separated by ";" instead of the commas of the input.
                vals += (vals.length() > 0 ? ";" : "") + v;
            }
            getDataset(var).setItems(vals);
            setChanged();
        }
        // -2 differs from any real dataset number, so loadDataset cannot reuse its cached tables
        // and rebuilds them from dataset 0, after which the answers are recalculated.
        dsNr = -2;
        loadDataset(0, testDataset);
        calcResults();
    }

    // Returns null when no database is available or no stored question has this fingerprint.
    public Question searchMD5(){
        EntityManager em = null;
        try {
            em = LettoDatabase.em();
        } catch (SQLException throwables) {
            return null;
        }
        try {
            return (Question) em.createNamedQuery("Question.findMd5").setParameter("md5",getMd5()).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (NonUniqueResultException e) {
            // With several matches the first one of the result list is taken; the query itself
            // defines no order.
            List<Question> questions = em.createNamedQuery("Question.findMd5").setParameter("md5",getMd5()).getResultList();
            return questions.get(0);
        }
    }


    // Records the status together with the current server revision and fingerprint.
    public void setSyncInfo(int SyncStatus) {
        sqlSynchronized = new SQLSyncInfo(SyncStatus, revNrServer, md5);
    }

    // Points of the pupil answer that is attached, 0 when none is.
    public double getPointsAntwort() {
        if (testAntwort == null) return 0;
        return testAntwort.getPoints();
    }

    // Takes over the other question's id, its sync info object itself (not a copy) and its server
    // revision as both revision numbers.
    public void setSyncInfo(Question q) {
        sqlSynchronized = q.sqlSynchronized;
        revNrLocal = q.revNrServer;
        revNrServer = q.revNrServer;
        id = q.id;
    }

    public int getUpdateRechte(Category c, User u) {
        return standardUpdate;
    }


    // A trailing "-number" is incremented, anything else gets "-1" appended, e.g. "Ohm-2" becomes
    // "Ohm-3", "A-09" becomes "A-10" and "Test" becomes "Test-1".
    public void changeName() {
        // The greedy first group ends at the last hyphen before the digits, so "a-1-5" becomes
        // "a-1-6".
        Pattern p = Pattern.compile("^(.*\\-)(\\d+)$");
        Matcher m = p.matcher(getName());
        if (m.find()) {
            MatchResult result = m.toMatchResult();
            // A number too large for int makes parseInt throw a NumberFormatException.
            int n = Integer.parseInt(result.group(2));
            setName(result.group(1) + (n + 1));
        } else {
            setName(getName() + "-1");
        }
    }

    // Distinct texts of all answers of TEXT subquestions, i.e. the pool of words for drag and
    // drop; duplicates merge through the set.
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
        // Shuffled on every call, so two calls usually give different orders.
        Collections.shuffle(ret);
        return ret;
    }

    // Only answers of the first subquestion with non-blank text are returned; the vector is new,
    // so shuffling does not reorder the stored answers.
    public Vector<Answer> getAnswers(boolean shuffle) {
        Vector<Answer> ret = new Vector<>();
        for (Answer x : getFirstAnswers()) {
            if (x.getText() != null && x.getText().trim().length() > 0) ret.add(x);
        }
        if (shuffle) Collections.shuffle(ret);
        return ret;
    }

    // Generated by the database on insert; 0 marks an unsaved question, which equals, setId and
    // find rely on.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private long id = 0;

    @Column(nullable = false, length = 200)
    private String name = "";
    // Default points of the question; for MoodleClozeCalc calcPunkte overwrites it with the sum of
    // the subquestion grades.
    private double punkte = 1;
    // Penalty kept as text, either a number or a value with "%", see getAbzugInProzent.
    private String abzug = "";
    private int hidden = 0;

    @Column(length = 200)
    private String tag = "";
    private int noAutoCorrect = 0;
    private int usecase = 0;
    private boolean streng = false;

    // Owned by the question: changes cascade, entries removed from the list are deleted, and the
    // position in the list is persisted through the order column.
    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

    // Together with dsNr this is the key of the dataset loaded last, which loadDataset compares to
    // skip a rebuild.
    @Transient
    private String testDataset;
    @Transient
    private int dsNr;
    // Separators inside stored answer texts; splitCloze separates the answers of the individual
    // subquestions in getAnswerText and setAnswers.
    public static final String splitAnswer = "<n>";
    public static final String splitAnswerDetail = "<d>";
    public static final String splitCloze = "<c>";

    // Loaded eagerly with the question, in persisted list order.
    @OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<SubQuestion> subQuestions = new ArrayList<>();

    // Text slots of the question, see the slot constants above; hints follow from slot 8 on.
    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleText> moodleTexte = new ArrayList<>();

    // Empty for plain questions; after encryt it holds "name;md5", the name of the collection and
    // the fingerprint of the plain question text.
    private String licenceKey = "";
    // Set by decrytForAnzeige when the decrypted text does not match the stored fingerprint.
    @Transient
    private boolean decryptError = false;

    // Pupil answer currently attached by setAnswers or score; getPointsAntwort and getFeedbackSq
    // read it.
    @Transient
    private TestAntwort testAntwort;

    @OneToMany(mappedBy = "question", orphanRemoval = true, cascade = {CascadeType.ALL})
    @CascadeOnDelete
    private List<ErrorQuestion> errorQuestions = new ArrayList<>();

    // Id of the owning user, copied by copyContent and written to both XML formats.
    private long idUser = 0;

    // Flag for a random dataset; kept, copied and exported here.
    private boolean randomDataset = false;
    private boolean konstanteMitProzent = true;

    private int synchronize = 0;

    // Inverse side of the many-to-many held by Category.questions, so this list does not write the
    // join table itself.
    @ManyToMany(mappedBy = "questions")
    private List<Category> categories = new ArrayList<>();

    // Single main category, stored in column idCategory, separate from the categories list.
    @ManyToOne
    @JoinColumn(name = "idCategory")
    private Category category = null;

    // Optional comment owned by the question; it is deleted together with it.
    @OneToOne(mappedBy = "question", orphanRemoval = true, cascade = {CascadeType.ALL})
    private QuestionComment questionComment;

    @Transient
    private List<Beurteilung> beurteilungen = new ArrayList<>();

    // Fingerprint written by calcMd5 and calcMd5complete and used by find and searchMD5 to spot
    // equal questions.
    @Column(length = 200)
    private String md5 = "";

    // Unit list in text form "name:multiplier;name:multiplier", parsed by getUnitList and written
    // by setUnitList.
    @Lob
    private String units = "";

    // Stored in column revNr; revNrLocal is transient and only lives in memory and in the XML
    // files.
    @Column(name = "revNr")
    private int revNrServer = 0;
    // When true, calcMaxima and the TeX formula block use the internal parser instead of a Maxima
    // process.
    private boolean sendToParser;
    private boolean useSymbolicMode;

    @Transient
    private int revNrLocal = 0;

    // Free information text of the question, exported as "info".
    @Lob
    private String questionInfo = "";

    // Sync state, not persisted; setSyncInfo replaces it.
    @Transient
    public SQLSyncInfo sqlSynchronized = new SQLSyncInfo(0, 0, "");

    // Dirty flag raised by the setters on real changes and cleared by setChanged(false), e.g.
    // after an import.
    @Transient
    private boolean isChanged = false;

    @Transient
    private boolean pluginChanged = false;

    // Table handed out by getSolveBuffer; the caller works on this object directly.
    @Transient
    private Hashtable<String, CalcErgebnis> SolveBuffer = new Hashtable<>();

    // Cache of all visible answers built by getNewAnswers; clearAnswers and removeEmptyAnswers
    // reset it to null so the next getAnswers rebuilds it.
    @Transient
    List<Answer> answers = null;

    //  Plugins
    @Lob
    private String plugins_2 = "";
    // Plugin objects parsed from plugins_2; null means not yet parsed, and setPlugins resets it so
    // the next getPluginList parses again.
    @Transient
    private LinkedHashMap<String, QuestionPlugin> pluginList = null;

    // XMLTags
    public static final String XMLTAG = "question";

    // Display mode of the gaps of a cloze question; toTEX prints an answer pool when it is
    // DragAndDrop.
    private LueckentextMode single;

    // Stored by ordinal, so the position of the constants in the enum decides which value a stored
    // row stands for.
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;

    // Numbering style of the answers, exported as answernumbering.
    @Column(length = 20)
    private String answerNumbering = "abc";
    // Default grading of units is GradingEinheitNeeded, value 2 of the Grading constants below.
    private int unitGradingType = GradingEinheitNeeded;
    private double unitPenalty;
    private int showUnits = 0;
    private int unitsLeft = 0;
    private boolean addDocumentsPossible = false;

    // Maxima program of the question; calcMaxima rewrites it before running it.
    @Lob
    private String maxima = "";

    // Stores the result of the last calcMaxima run as "constants;::;results", read back by
    // getMaximaConst and getMaximaErg.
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

    // Essay settings: response format, field lines and the number of attachments, exported for
    // MoodleEssay.
    @Column(length = 20)
    private String responseFormat = "editor";
    private int responseFieldLines = 10;
    private int attachments = 3;
    @Enumerated(EnumType.ORDINAL)
    private QuestionType questionType;
    // Points of the question inside a test; when positive, getPoints returns it instead of punkte.
    @Transient
    private double pointsTestfrage = 0;

    // Update modes; getUpdateRechte returns standardUpdate.
    public static final int standardUpdate = 1;
    public static final int forceUpdate = 2;
    public static final int revertUpdate = 3;
    public static final int forceNew = 4;

    public static final int updateYes = 1;
    public static final int updateNo = 2;
    public static final int updateNew = 3;

    // Values of unitGradingType, from pure number to unit required.
    public static final int GradingZahlenWert = 0;
    public static final int GradingUseEinheit = 1;
    public static final int GradingEinheitNeeded = 2;
    public static final int GradingForceEinheit = 3;


    @Transient
    private static Pattern parsePlugin = Pattern.compile("\\[");


    // Finds "{name}" or "{name,unit}" in a question text when the brace is not preceded by "_",
    // "^", "}" or a letter, so TeX forms like x_{a} are not taken; e.g. "U = {U0,V}" gives pre "
    // ", var "U0" and EH "V", and "{R,=kOhm}" gives EH "=kOhm".
    static private Pattern extractVariables = Pattern.compile("((?<pre>^|([^_\\^\\}a-zA-Z])))\\{(?<var>[a-zA-Z][a-zA-Z0-9_-]*)*\\s*" +
            "(?<x>,\\s*(?<EH>\\=?(([\\,\\°\\€\\$\\s\\w\\-\\\\\\^\\/]|(\\{[^\\{\\}]+\\}))+))\\s*)?\\}");

    // Shuffled list of distinct answer texts, built on the first call of getAnswerTexte.
    @Transient
    private List<String> answ = null;
    // Parts of the question text between the subquestion markers, rebuilt by loadTexte.
    @Transient
    private Vector<ClozePart> clozeQuestions = new Vector<>();
    // Smallest item count over all dataset definitions, computed on first use by
    // getMaxAnzDatasets.
    @Transient
    protected Integer maxAnzDatasets = null;
    // consts holds the physical constants or nothing, vars the values of the loaded dataset, cvars
    // both together, varsMaxima the stored Maxima constants and results, and mvars cvars plus the
    // Maxima results evaluated for this dataset; all are rebuilt by loadDataset.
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
    // Reset to an empty list at the end of each loadDataset.
    @Transient
    private Vector<PhysicalDimension> einheiten;

    // General feedback text before the first subquestion marker, built by loadTexte.
    @Transient
    private String textFeedback = "";



	// Returns null when the question passes; the only rule checked is that a multiple choice
	// question has at least one answer with a positive fraction.
	public String CheckQuestion() {
		String ret = "";
		if(questionType.equals(QuestionType.MoodleMultichoice)) {
			long anz = getFirstAnswers().stream().filter(a->a.getFraction()>0).count();
			if(anz==0) return "Mindestens eine Antwort muss bei einer Multiple-Choice-Frage ausgewählt sein!";
		}
		if(ret.length()==0) return null;
		return ret;
	}

 	// Runs an answer text through the plugins and the HTML conversion with TeX output.
 	public String answerToTEX(String answerText) {
		return getAngabeMitZahlen(answerText, HTMLMODE.TEXA);
	}

	// Builds the info line printed in PRINTINFO mode: a type label, then default grade, penalty,
	// general feedback and tag, then type specific settings.
	private String infoTex(TexPrintContext context) {
		String ret = "";
		switch (questionType) {
			case MoodleCalculated: 		    ret="Calculated-NORMAL "; break;
			case MoodleCalculated_Multi:	ret="Calculated-MULTI  "; break;
			case MoodleCalculated_Simple:	ret="Calculated-SIMPLE "; break;
			case MoodleCloze: 				ret="Lückentext "; break;
			case MoodleClozeCalc: 			ret="Mehrfachberechnung "; break;
			case MoodleMatching: 			ret="Zuordnung "; break;
			case MoodleMultichoice: 		ret="Multiple-Choice "; break;
			case MoodleDescription: 		ret="Beschreibung "; break;
			case MoodleEssay: 				ret="Freitext "; break;
			case MoodleNumerical: 			ret="Numerisch "; break;
			case MoodleRandomsMatch: 		ret="Zuordnung "; break;
			case MoodleShortAnswer: 		ret="Kurzantwort "; break;
			case MoodleTrueFalse: 			ret="Wahr-Falsch "; break;
		}
		// Texts of one character or less are treated as empty and left out, here and in the checks
		// below.
		ret += Tex.skip(5);
		ret += "defaultGrade="+getPunkte()+Tex.skip(5);
		ret += "penalty="+getAbzug()+"\\\\";
		if (getGeneralFeedback().getText().length()>1)
			ret += "general Feedback : "+getGeneralFeedback().toTEX(context)+"\n\n";
		if (getTag().length()>1)
			ret += "tag="+getTag()+"\\\\";
		switch(questionType) {
			case MoodleCalculated:
			case MoodleCalculated_Multi:
			case MoodleCalculated_Simple:
				ret += "sync="+getSynchronize()+Tex.skip(5);
				ret += "single="+getSingle()+Tex.skip(5);
				// Shuffle and numbering are shown for the first subquestion, since calculated
				// questions use only that one.
				ret += "shuffle="+Tex.stringToTex(getFirstSubquestion().getShuffleAnswers()+"")+Tex.skip(5);
				ret += "number="+Tex.stringToTex(getAnswerNumbering())+"\\\\ ";
				if (getCorrectFeedback().getText().length()>1)
					ret += "correct FB : "+getCorrectFeedback().toTEX(context)+"\n\n";
				if (getPartiallyCorrectFeedback().getText().length()>1)
					ret += "partially correckt FB : "+getPartiallyCorrectFeedback().toTEX(context)+"\n\n";
				if (getIncorrectFeedback().getText().length()>1)
					ret += "incorrect FB : "+getIncorrectFeedback().toTEX(context)+"\n\n";
				ret += "unitGType="+getUnitGradingType()+Tex.skip(5);
				ret += "penalty="+getUnitPenalty()+Tex.skip(5);
				ret += "show="+getShowUnits()+Tex.skip(5);
				ret += "left="+getUnitsLeft()+Tex.skip(5);
				ret += "\\\\";
			 	// Hints with real text are listed one per line.
			 	for(MoodleText h : getHints()) {
			 		if (h.getText().length()>1)
			 			ret += h.toTEX(context)+"\\\\";
			 	}
			 	break;
			case MoodleMatching:
				ret += "{shuffle="+Tex.stringToTex(getShuffleAnswers()+"")+"}\\\\";
				if (getCorrectFeedback().getText().length()>1)
					ret += "correct FB : "+getCorrectFeedback().toTEX(context)+"\n\n";
				if (getPartiallyCorrectFeedback().getText().length()>1)
					ret += "partially correckt FB : "+getPartiallyCorrectFeedback().toTEX(context)+"\n\n";
				if (getIncorrectFeedback().getText().length()>1)
					ret += "incorrect FB : "+getIncorrectFeedback().toTEX(context)+"\n\n";
				break;
			case MoodleMultichoice:
				ret += "single="+Tex.stringToTex(getSingle()+"")+Tex.skip(5);
				ret += "shuffle="+Tex.stringToTex(getFirstSubquestion().getShuffleAnswers()+"")+Tex.skip(5);
				ret += "number="+Tex.stringToTex(getAnswerNumbering())+"\\\\ ";
				if (getCorrectFeedback().getText().length()>1)
					ret += "correct FB : "+getCorrectFeedback().toTEX(context)+"\n\n";
				if (getPartiallyCorrectFeedback().getText().length()>1)
					ret += "partially correckt FB : "+getPartiallyCorrectFeedback().toTEX(context)+"\n\n";
				if (getIncorrectFeedback().getText().length()>1)
					ret += "incorrect FB : "+getIncorrectFeedback().toTEX(context)+"\n\n";
				break;
			case MoodleNumerical:
				ret += "unitGType="+getUnitGradingType()+Tex.skip(5);
				ret += "penalty="+getUnitPenalty()+Tex.skip(5);
				ret += "show="+getShowUnits()+Tex.skip(5);
				ret += "left="+getUnitsLeft()+Tex.skip(5);
				break;
			case MoodleShortAnswer:
				ret += " usecase="+getUsecase();
				break;
		}
		return ret;
	}


	/**
	 * TEX-Sring ermitteln
  	 * @return String TEX Darstellung der Frage
	 * führt vorher loadQuestion aus
	 */
	@Override
	public String toTEX(TexPrintContext context) {
		// The question is loaded for the context's dataset first, so every variable, answer result
		// and pupil answer printed below belongs to that dataset.
		PRINTMODE printmode = context.getMode().getPrintmode();
		loadQuestion(context.getDatasetNr(),context.getTestDataset(),context.getLicense(),context.getUser());
		String ret = "";
		String space = "";
		ret += getQuestionText().toTEX(context)+"\n\n";
		// printmode decides the layout: antwort() adds the pupil's answer, ergebnis() the correct
		// results in blue.
		boolean printergebnis = printmode.ergebnis();
		switch(questionType) {
		case MoodleCalculated:
		case MoodleCalculated_Multi:
		case MoodleCalculated_Simple:
			// The pupil's answer to the first subquestion, coloured by its score.
			if (printmode.antwort()) {
				ret += "\\begingroup \\leftskip10mm ";
				ret += getSubQuestions().get(0).getScored().getScoreTexColor();
				ret += Tex.stringToTex(getSubQuestions().get(0).getAnswerText());
				ret += "}\\par\\endgroup\n\n";
			}
			// Results are printed when results are wanted, and always for MoodleCalculated_Multi,
			// whose answers are the choices; only with results are they blue.
			if (printergebnis || getQuestionType() == QuestionType.MoodleCalculated_Multi ) {
				ret += "\\begingroup \\leftskip10mm ";
				if (printergebnis)
					ret += "{\\color{blue}";
				else ret += "{";
				for (Answer a : getAnswers()) {
					String eh = a.getEinheit();
					ret += a.toTEX(context.getDatasetNr(), printmode, getQuestionType(), eh) + "\n\n";
				}
				ret += "}\\par\\endgroup\n\n";
			}
			if (printmode.ergebnis() && getGeneralFeedback().getText().length()>0) {
				ret += "{\\color{blue}";
				ret += getGeneralFeedback().toTEX(context)+"\n\n";
				ret+="}\n\n";
			}
			break;
		case MoodleCloze:
			// Each part prints at its marker [Qn] in the question text: a space to write in, a choice part its
			// choices (the right ones in blue with results), the expected result in blue, the pupil's answer in
			// its score colour. A marker without a part stays as it is.
			Matcher mq = qPattern.matcher(ret);
			StringBuffer sb = new StringBuffer();
			// Each marker is looked up by its name, e.g. "[Q1]" looks for the subquestion named
			// "Q1".
			while (mq.find()) {
				SubQuestion sq = findSubQuestion(mq.group("name"));
				if (sq == null) continue;
				// Choice parts print all their choices; other parts print only correct answers and
				// only when results are printed.
				boolean wahl = sq.getMode() == SQMODE.SINGLECHOICE || sq.getMode() == SQMODE.MULTICHOICE;
				String teil = "";
				for (Answer a : sq.getAnswers()) {
					// Choices are printed as their text, other parts through Answer.toTEX for the
					// current dataset and the answer's unit.
					String t = wahl ? answerToTEX(a.getText()) : a.toTEX(context.getDatasetNr(), printmode, getQuestionType(), a.getEinheit());
					if (printergebnis && a.getFraction() > 0) t = "{\\color{blue}" + t + "}";
					// Choices are joined as "(a / b)"; with choices "rot" and "blau" where blau is
					// correct and results are printed, the part becomes "(rot /
					// {\color{blue}blau})".
					if (wahl) teil += (teil.isEmpty() ? "(" : " / ") + t;
					else if (printergebnis && a.getFraction() > 0) teil += t + " ";
				}
				// Without results and without a pupil answer a non-choice part becomes a blank
				// line to write in.
				if (wahl) teil += ") ";
				else if (!printergebnis && !printmode.antwort()) teil = "\\underline{\\hspace{3cm}}";
				// The pupil's stored answer parts are joined with ", " instead of the internal
				// separator.
				if (printmode.antwort()) teil += sq.getScored().getScoreTexColor() + Tex.stringToTex(sq.getAnswerText().replace(SubQuestion.SPLIT, ", ")) + "}";
				// quoteReplacement keeps backslashes and "$" of the TeX text from being read as
				// group references by appendReplacement.
				mq.appendReplacement(sb, Matcher.quoteReplacement(teil.trim()));
			}
			mq.appendTail(sb);
			ret = sb.toString();
			// The drag and drop pool is printed only on the question sheet, as a table of five
			// cells per row.
			if(printmode==PRINTMODE.PRINTFRAGE && getSingle()==LueckentextMode.DragAndDrop){
				Vector<String> av = getDragAndDropAntworten();
				ret += "ANTWORTEN: \n\n";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|l|l|l|}\\hline\n";
				// A cell after the first of a row gets "&", every fifth cell starts a new row;
				// seven words give one full row and a second row with two cells.
				for (int i=0; i<av.size(); i++){
						if ((i % 5)>0) ret += " & ";
						else if (i>0) ret += "\\\\ \\hline\n";
						ret += "\\begin{minipage}{0.18\\textwidth} \\centering \\vspace{2mm}";
						ret += Tex.stringToTex(av.get(i));
						ret += "\\vspace{3mm} \\end{minipage}";
				}
				ret +="\\\\ \\hline\n";
				ret += "\\end{tabular}\n";
			}
			if (printmode.ergebnis() && getGeneralFeedback().getText().length()>0) {
				ret += "{\\color{blue}";
				ret += getGeneralFeedback().toTEX(context)+"\n\n";
				ret+="}\n\n";
			}
			break;
		case MoodleClozeCalc:
			// Only BOOLSCH subquestions print something of their own here, using the variables of
			// the loaded dataset.
			for(SubQuestion sq:getSubQuestions()) {
				if (sq.getMode()== SQMODE.BOOLSCH)
					ret +=sq.toTex(printmode, vars);
			}
			if (printmode.ergebnis() && getGeneralFeedback().getText().length()>0) {
				ret += "{\\color{blue}";
				ret += getGeneralFeedback().toTEX(context)+"\n\n";
				ret+="}\n\n";
			}
			break;
		case MoodleMatching:
			space = "2mm";
			// Each row shows the left element, the pupil's choice coloured as right or wrong, an
			// OK or "--" box and the correct right element in blue; rows are matched by index, so
			// the right elements and answers must be at least as many as the left ones.
			if (printmode==PRINTMODE.PRINTANTWORTERGEBNIS) {
				Vector<String> links   = getFirstSubquestion().getLinkeElemente(false);
				Vector<String> rechts  = getFirstSubquestion().getRechteElemente(false);
				ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|l|}\\hline\n";
				for(int i = 0; i<links.size(); i++){
					// A choice is right when it equals the expected right element after trimming
					// both.
					boolean ok = rechts.get(i).trim()
							.equals(getFirstSubquestion().getAnswers().get(i).getAnswerServer().trim());
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} & ";
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					if(ok){
						ret += "{\\color{coloroktext}";
					}else{
						ret += "{\\color{colorfalsch}";
					}
					ret += answerToTEX(getFirstSubquestion().getAnswers().get(i).getAnswerServer());
					ret += "}\\vspace{"+space+"} \\end{minipage} & ";
					if(ok){
						ret += "\\colorbox{colorok}{OK}&";
					}else{
						ret += "\\colorbox{colorfalsch}{--}&";
					}
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += "{\\color{blue}";
					ret += answerToTEX(rechts.get(i));
					ret += "} \\vspace{"+space+"} \\end{minipage} ";
					ret += "\\\\ \\hline\n";
				}
				ret += "\\end{tabular}\n\n";
			}
			else if (printmode.antwort()) {
				// Same table as above but without the column of correct elements.
				Vector<String> links  = getFirstSubquestion().getLinkeElemente(false);
				Vector<String> rechts = getFirstSubquestion().getRechteElemente(false);
				ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|}\\hline\n";
				for(int i = 0; i<links.size(); i++){
					boolean ok = rechts.get(i).trim()
							.equals(getFirstSubquestion().getAnswers().get(i).getAnswerServer().trim());
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					ret += answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} & ";
					ret += "\\begin{minipage}{0.3\\textwidth} \\vspace{"+space+"} ";
					if(ok){
						ret += "{\\color{coloroktext}";
					}else{
						ret += "{\\color{colorfalsch}";
					}
					ret += answerToTEX(getFirstSubquestion().getAnswers().get(i).getAnswerServer());
					ret += "}\\vspace{"+space+"} \\end{minipage} & ";
					if(ok){
						ret += "\\colorbox{colorok}{OK}";
					}else{
						ret += "\\colorbox{colorfalsch}{--}";
					}
					ret += "\\\\ \\hline\n";
				}
				ret += "\\end{tabular}\n\n";
			}else{
				// The flag given to the element lists is true only for PRINTFRAGE.
				Vector<String> links = getFirstSubquestion().getLinkeElemente(printmode==PRINTMODE.PRINTFRAGE);
				Vector<String> rechts = getFirstSubquestion().getRechteElemente(printmode==PRINTMODE.PRINTFRAGE);
				ret += "\\begin{minipage}[t]{\\textwidth}";
				ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
				for(int i = 0; i<links.size(); i++){
					// Index 0 gives A and index 2 gives C.
					char n = (char)('A' + i );
					ret +="\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{"+space+"} \\textbf{"+n+"}\\vspace{"+space+"} \\end{minipage} &";
					ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{"+space+"} ";
					ret += answerToTEX(links.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
				}
				ret +="\\end{tabular}";
				ret += "\\end{minipage}\\hspace{8mm}\n";

				ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
				for(int i = 0; i<rechts.size(); i++){
					char n = (char)('A' + i );
					String s1 = "\\hspace{8mm}";
					// Right elements beyond the number of left elements never get a letter.
					if(i<links.size() && printmode.ergebnis()){
							s1 = "{\\color{blue}"+n+"}";
					}
					ret +="\\begin{minipage}{0.1\\textwidth} \\centering \\vspace{"+space+"} "+s1+" \\vspace{"+space+"} \\end{minipage} &";
					ret += "\\begin{minipage}{0.8\\textwidth} \\vspace{"+space+"} ";
					ret += answerToTEX(rechts.get(i));
					ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
				}
				ret +="\\end{tabular}";
				ret +="\\end{minipage}\n";
				ret +="\\end{minipage}\n";
			}
			break;
		case MoodleMultichoice:
			// On the question sheet the answers come shuffled; the table has three columns only in
			// PRINTANTWORTERGEBNIS.
			ret += "\\begingroup \\leftskip10mm ";
			space = "2mm";
			if(printmode==PRINTMODE.PRINTANTWORTERGEBNIS)
				ret += "\\begin{longtable}[\\textwidth]{|l|l|l|}\\hline\n";
			else
				ret += "\\begin{longtable}[\\textwidth]{|l|l|}\\hline\n";
			for(Answer a: getAnswers(printmode==PRINTMODE.PRINTFRAGE)){
				// Spalte 1
				String s1 = "\\hspace{4mm}";
				// Column 1 marks correct answers with a blue X when results are printed; it is
				// left out in PRINTANTWORT and PRINTEINSICHTNAHME.
				if(printmode.ergebnis() && a.getGrade()>0){
						s1 = "{\\color{blue}X}";
				}
				if (printmode!=PRINTMODE.PRINTANTWORT&&printmode!=PRINTMODE.PRINTEINSICHTNAHME) {
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s1+" \\vspace{"+space+"} \\end{minipage} &";
				}
				// Spalte 2
				if(printmode.antwort()){
					// Column 2 shows the pupil's ticks: a ticked correct answer in the ok colour,
					// a ticked wrong one in the wrong colour, an unticked correct one as an empty
					// wrong-coloured box; an unticked wrong answer keeps the blank of column 1.
					if (a.isServerCB()){
						if (a.getGrade()>0) s1 = "\\colorbox{colorok}{X}";
						else s1 = "\\colorbox{colorfalsch}{X}";
					} else if(a.getGrade()>0) s1 = "\\colorbox{colorfalsch}{$\\,\\,$}";
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s1+" \\vspace{"+space+"} \\end{minipage} &";
				}
				// Spalte 3
				ret += "\\begin{minipage}{0.85\\textwidth} \\vspace{"+space+"} ";
				// The answer text goes through plugins and the HTML conversion in the output mode
				// of the print mode.
				ret += getAngabeMitZahlen(a.getText(),context.getMode().getPrintmode().getHTMLMODE());
				ret += " \\vspace{"+space+"} \\end{minipage} \\\\ \\hline\n";
			}
			ret += "\\end{longtable}";
			ret += "\\par\\endgroup\n\n";
			if (printmode.ergebnis() && getGeneralFeedback().getText().length()>0) {
				ret += "{\\color{blue}";
				ret +=getGeneralFeedback().toTEX(context)+"\n\n";
				ret+="}\n\n";
			}
			break;
		case MoodleEssay:
			if(printmode.antwort()){
				ret += "\\begingroup \\leftskip10mm ";
				// Essay colour by share of points: above 87.5% ok, above 49% partly right, else
				// wrong; with 4 points, 3.6 is ok, 2.0 partly right and 1.9 wrong.
				if(getPointsAntwort()>getPunkte()*0.875){
					ret += "{\\color{coloroktext}";
				}else if(getPointsAntwort()>getPunkte()*0.49){
					ret += "{\\color{colortextteilrichtig}";
				}else{
					ret += "{\\color{colorfalsch}";
				}
				// Single newlines are doubled because TeX joins single line breaks into one
				// paragraph.
				ret += (getSubQuestions().get(0).getAnswerText()!=null)?Tex.stringToTex(getSubQuestions().get(0).getAnswerText().replaceAll("\n", "\n\n")):"";
				ret += "}\\par\\endgroup\n\n";
			}
			if (printergebnis && getGeneralFeedback().getText().length()>0) {
				ret += "{\\color{blue}";
				ret +=getGeneralFeedback().toTEX(context)+"\n\n";
				ret+="}\n\n";
			}
			if(printmode==PRINTMODE.PRINTINFO){
				ret += "{\\small\\color{colorinfo}ESSEY "+Tex.skip(5);
				ret += "defaultGrade="+getPunkte()+Tex.skip(5);
				ret += "penalty="+getAbzug()+"\\\\";
				if (getTag().length()>1)
					ret += "tag="+getTag()+"\\\\";
				ret += "}";
			}
			break;
		case MoodleDescription:
			break;
		case MoodleTrueFalse:
			break;
		case MoodleNumerical:
			break;
		case MoodleRandomsMatch:
			break;
		case MoodleShortAnswer:
			break;
		default:
			break;
		}

		// In PRINTINFO mode the info line appears here and once more at the end, after the formula
		// block.
		if(printmode==PRINTMODE.PRINTINFO) {
			ret += "\n{\\small\\color{colorinfo}QUESTION "+Tex.skip(5)+infoTex(context);
			ret +="}";
		}
		// The formula block prints the Maxima programs of the question and of every subquestion,
		// converted to TeX by a CalcMaxima session that is closed in both paths.
		if (printmode.formel()) {
			// Berechnungen
			CalcMaxima m = null;
			try {
				if (sendToParser) m = new CalcMaxima(PARSER.INTERN,useSymbolicMode,this);
				else m = new CalcMaxima(PARSER.MAXIMA,useSymbolicMode,this);
				int l = 0;
				l+=this.getMaxima().length();
				for (SubQuestion q:getSubQuestions())
					l+=q.getMaxima().length();
				// l is the total length of all Maxima texts, so the block is skipped when none
				// exists.
				if (l>0) {
					// The heading is printed once, before the first non-blank program, and then
					// cleared.
					String pref = "Berechnung:\n\n";
					if (getMaxima().replaceAll("\\s","").length()>0) {
						ret +=pref+"\\begingroup \\leftskip5mm ";
						ret += m.maximaToTex(getMaxima(), vars, this);
						ret +="\\par\\endgroup\n\n";
						pref = "";
					}
					int nr = 0;
					int pa = 0;
					for (SubQuestion q:getSubQuestions()) {
						if (q.getMaxima().replaceAll("\\s","").length()>0) {
							ret +=pref+"\\begingroup \\leftskip5mm ";
							// Subquestion programs are numbered by position from 0, and blank ones
							// still use up their number.
							ret += "(" + nr + ")" + m.maximaToTex(q.getMaxima(), vars, this);
							ret +="\\par\\endgroup\n\n";
							pref = "";
						}
						nr++;
					}
					if (pa>0)
						ret += "\n\n";
				}
				m.close();
			} catch (Exception e) {
				// On any error the session is closed and the error text is written into the TeX
				// output, so printing goes on.
				if (m != null) m.close();
				ret+=e.getMessage()+"\n\n";
				ret+=e.toString()+"\n\n";
				ret+=e.getStackTrace()+"\n\n";
			}
		}

		if(printmode==PRINTMODE.PRINTINFO) {
			ret += "\n{\\small\\color{colorinfo}"+infoTex(context)+"}";
		}
		return ret;
	}



	// The target file name is the question name; the TeX file is written and the context compiles
	// it.
	public File generateFile(TexPrintContext context) {
		context.setZielDateiname(getName());
		generateTEX(context);
		return context.compileTex();
	}


	
	// Writes a complete document: preamble, style lines, document start, then the question once
	// per dataset number of the print mode, and the document end.
	public void generateTEX(TexPrintContext context) {

		// schreibe die angegeben TEX Angaben in eine Datei
		FileWriter fw = null;
		try {
			String texfile=context.getFilename()+".tex";
			Cmd.GenerateFile(texfile);
			fw = new FileWriter(texfile, false);
			// schreibe allgemeinen Anfang
			fw.write(context.getPp().DocInitQuestion);
			Vector<String> sty = context.getPp().moodle_sty;
			for (String sy : sty) {
				fw.write(sy+"\n");
			};

			fw.write(context.getPp().DocStartQuestion);
			for (int ds:context.getMode().getDatasets()) {
				// Checked once per dataset, so a timer can stop a long print between datasets.
				LettoTimer.checkInterrupt(); // was der Timer gegebenenfalls unterbrochen hat
				// Schreibe Titel
				fw.write("\\textbf{" + Tex.stringToTex(getName(), false) + "}" + "\n\n");
				// Falls mehrere Datensätzen, die Nummer des Satzes schreiben
				if (context.getMode().getDatasets().size()>1) {
					// The dataset number and the page break are only written when more than one
					// dataset is printed.
					fw.write("\\textbf{Angabe Nr. " + ds + "}" + "\n\n");
				}
				//erzeuge Frage
				context.setDatasetNr(ds);
				// toTEX loads the dataset number set just before, so each block shows its own
				// values.
				fw.write(toTEX(context));
				// erzeuge Seitenumbruch
				if (context.getMode().getDatasets().size()>1) {
					fw.write("\\newpage\n");
				}
			}
			fw.write("\\end{document}\n");
			fw.close();
		} catch (IOException e) {
			// On a write error a message is printed and no compiled result is prepared.
			System.out.println("Die Datei konnte nicht geschrieben werden!");
			return;
		}
	}

	


	// Without a table the physical constants serve as base; without a dataset string the table is
	// returned unchanged.
	private VarHash ladeAngabeWerte(String dataset, VarHash vars) {
		//gleiche die Angaben mit den Datensatzdefinitionen ab und weise die festen Angaben zu
		// Maximavariablen mit einer Maximazuweisung %
		// Konstante % oder %ELEKTRON
		if (vars == null)
			vars = Calculate.getConstants(Calculate.CONST.PHYSIC);
		if (dataset == null)
			return vars;
		//Ersetze zuerst das Trennzeichen : durch =
		dataset = dataset.replaceAll(":", "=");
		// Entries are separated by ";" and ":" has already become "=", so "R:100;U=12" turns into
		// the pairs R=100 and U=12.
		String[] datasets = dataset.split(";");
		for (String ds : datasets) {
			// ds = "name=wert"
			String x[] = ds.split("=");
			// Names without a dataset definition are skipped; an entry without "=" makes the
			// access to x[1] throw for a known name.
			MoodleDatasetDefinition qDs = getDataset(x[0].trim());
			if (qDs != null)
				qDs.setDatasetWert(x[1], vars);
		}
		return vars;
	}



	/**
	 * liest für die nummerierte Angaben die Werte der Datasets aus und schreibt sie in den übergebenen Hash
	 * @param vars VarHash, in den die aktuellen Variablen zur Berechnung der Antwort oder Zusatztexte geschrieben werden
	 * @param nr Nr der Angaben 0,1,2,3, ...
	 */
	private void getWerte(VarHash vars, Integer nr) {
		// Each definition writes its value for index nr into vars, then the stored Maxima
		// constants are added on top.
		for (MoodleDatasetDefinition def : getDatasetDefinitions()) {
			def.getWerte(nr,vars);
		}
		vars.addHashtableCalcErgebnis(getMaximaConst());
	}

	/**
	 * Fragt nach, ob der Typ der Frage einem aus der Liste entspricht
	 * @param types Liste von QuestionTypes
	 * @return true, wenn eines der Typen übereinstimmt
	 */
	public boolean checkType(QuestionType...types) {
		// Returns true when the current type is one of the given types, false for an empty list.
		for(int i=0;i < types.length;i++)
			if (getQuestionType() == types[i])
				return true;
		return false;
	}


	/**
	 * liefert die Maxima-Definitionen der Symbole i, j, pi und e (getrennt durch $),
	 * soweit sie nicht durch Datensatzdefinitionen überdeckt werden
	 */
	public String getMaximaDefs() {
		// With konstanteMitProzent no definitions are produced at all.
		String maxDefs="";
		// wenn eine inkonsistente konstante gefunden wird, dann liefere leer zurück
		// Probleme mit Variable Konstante in Maxima
		if (isKonstanteMitProzent())
			return "";

		// Starts from i, j, pi and e and removes every symbol that a dataset definition uses as
		// its name.
		Vector<String> deflist=new Vector<String>();
		for (String s : new String[] {"i","j","pi","e" }) {
			deflist.add(s);
		}
		for (MoodleDatasetDefinition d : getDatasetDefinitions()) {
			for (int i=0;i<deflist.size();i++) {
				// remove(i--) keeps the index on the element that moved into the freed place.
				if (deflist.get(i).equals(d.getName()))
					deflist.remove(i--);
			}
		}
		// j is defined as %i, the others as %symbol; with datasets named "e" and "R" the result is
		// "i:%i$j:%i$pi:%pi$".
		for (String s : deflist) {
			if (s.equals("j"))
				maxDefs += s+":%i";
			else
				maxDefs += s+":%"+s;
			maxDefs+="$";
		}
		return maxDefs;
	}


	/**
	 * Ermittelt mithilfe von Maxima die Lösungen der Frage und schreibt sie in die Antworten
	 *
	 * @param maximaPfad Pfad zu Maxima
	 * @return Fehlermeldungen als HTML, bei showMaximaErg zusätzlich die Maxima-Ausgabe
	 */
	public String calcMaxima(String maximaPfad, Boolean showMaximaErg, String configFile) {

		// konsistenzCheck durchführen
		konsistenzCheck(true);
		

		// Before any computation konsistenzCheck(true) has already set fitting subquestion modes.
		String ret = "";
		CalcMaxima m = null;
		// The internal parser ignores the Maxima path and configuration; a Maxima session gets the
		// path, the predefinitions from getMaximaDefs and the config file.
		if (sendToParser) m = new CalcMaxima(PARSER.INTERN,useSymbolicMode,this);
		else m=new CalcMaxima(maximaPfad, getMaximaDefs(), PARSER.MAXIMA,useSymbolicMode,this, configFile);
		
		// berechne über Maxima einen Datensatz aus den Angaben und eine Ergebnisliste
		String MaximaFeld = getMaxima();
		// Vectorrechnungen gegebenenfalls ausschlüsseln
		boolean isVectorRechnung=false;
		Vector<String> varlist = new Vector<>();
		// Each definition rewrites the Maxima text and adds its names to varlist; its first value
		// shows whether vectors or matrices are involved.
		for (MoodleDatasetDefinition def : getDatasetDefinitions()) {
			MaximaFeld = def.setMaximaFeld(MaximaFeld,varlist);
			// die erste Variable muss in reale Werte gerechnet werden um zu ermitteln ob es sich um Vektoren handelt
			CalcErgebnis w = def.getWert(0);
			// One vector or matrix value among the first values is enough to switch to vector
			// mode.
			if (w instanceof CalcVector || w instanceof CalcMatrix)
				isVectorRechnung=true;
		}
		// das angepasste Maxima Feld speichern
		setMaxima(MaximaFeld);
		
		// wenn Vectorrechnungen auftreten, dann muss das entsprechende Package am Anfang geladen werden
		if (!sendToParser && isVectorRechnung) MaximaFeld = "load(vect)\n" + MaximaFeld;

		// Deklarationen der Datensatz-Variablen in das Maximafeld einbauen
		for (MoodleDatasetDefinition def : getDatasetDefinitions()) 
			MaximaFeld = MoodleDatasetDefinition.addDeclaration(def.getWert(0),def.getName(),MaximaFeld);
		
		// PLugin Info an die Frage hängen
		MaximaFeld=PluginInfo.reloadMaximaFull(this, MaximaFeld);
		
		// Maxima Konstante : Einheit
		VarHash maximaVarsMitEH = new VarHash();
		// Antworten Berechnungen : Einheiten Maximakonst
		for (SubQuestion q : getSubQuestions())
			for (Answer a : q.getAnswers())	{
				// MaximaSubFeld is the working copy of the answer's Maxima text; texts starting
				// with ":" are calls for the internal parser and are left as they are.
				a.MaximaSubFeld = a.getMaxima();
				// korrigiere a.Maxima
				if (!sendToParser)
					if (!a.MaximaSubFeld.startsWith(":"))
						a.MaximaSubFeld=MaximaTools.maximaReplaceEinheitenUndKonstante(a.MaximaSubFeld,maximaVarsMitEH);
			}
		
		// The question text already stored by setMaxima has neither the vect package line nor the
		// declarations, which only go into the text sent to Maxima.
		try {
			// ersetze in beiden Feldern Einheiten und Maximakonstanten
			if (!sendToParser) {
				// Units and constants in the question program are replaced and collected into
				// maximaVarsMitEH, and a declaration is added for each collected name.
				MaximaFeld=MaximaTools.maximaReplaceEinheitenUndKonstante(MaximaFeld,maximaVarsMitEH);
				// Definiere die neuen Einheiten und Konstanten
				for (String name: maximaVarsMitEH.keySet()) {
					MaximaFeld = MoodleDatasetDefinition.addDeclaration(maximaVarsMitEH.getErgebnis(name),name,MaximaFeld);
				}
			}
			// The whole question program runs first, so answer formulas evaluated later can use
			// its results.
			MaximaLine erg = m.execute(MaximaFeld);
			// For MoodleCalculated the input of the returned line is written into the first
			// answer; an input like "erg:U/R" splits into two parts and the first one, "erg", is
			// stored.
			if (erg != null) {
				// Löse die Lösung für calculated-Fragen ein
				if (questionType == QuestionType.MoodleCalculated) {
					// Löse dafür das Feld auf
					String[] x = erg.getIn().split(":");
					// es ist immer nur die erste Antwort
					Answer a = getFirstAnswers().get(0);
					if (x.length==2) {
						a.setMaxima(x[0]);
					} else {
						a.setMaxima(erg.getIn());
					}

				}
				// Errors stop the run: the session is closed and the errors, or all lines when
				// showMaximaErg is set, are returned as HTML.
				if (m.hasErrors()) {
					m.close();
					return (showMaximaErg ? m.getAllLinesHTML() : m.getErrorsHTML());
				}
			}
		} catch (MaximaTimeoutException e) {
			// A timeout and any other exception both end the run with an HTML message after
			// closing the session.
			m.close();
			return "<h3>Maxima-Timeout</h3>Die Anfrage an Maxima hat zulange gedauert und wurde unterbrochen!";
		} catch (Exception e) {
			m.close();
			return "<h3>Berechnungsfehler im Maxima-Feld! Die Berechnung wurde abgebrochen";
		}
		
		

		// passe die ermittelten maximaVars an
		VarHash maximaVars = m.getVars();
		// The values computed by the session get the collected units and constants inserted
		// numerically before they are stored.
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
		for (String varname : maximaVars.keySet()) 
			maximaVars.put(varname,maximaVars.getErgebnis(varname).insertVars(maximaVarsMitEH,cp));

		// Maxima-Angaben speichern
		setMaximaAngabe(maximaVarsMitEH,maximaVars);

		// berechne Ergebnisse von Maxima über Subfragen
		VarHash vars = new VarHash();
		// Formula answers are evaluated against the variables of the dataset loaded last, plus the
		// results of earlier subquestions added below.
		vars.addHashtableCalcErgebnis(cvars);
		// Every subquestion gets at least one answer.
		for (SubQuestion q : getSubQuestions()) {
			// Erzeuge eine Antwort, wenn noch keine vorhanden ist
			if (q.getAnswers().size() == 0) 
				q.getAnswers().add(new Answer(q));
			// bei cloze-calculated mode ein Ergebnis mit Grade 100 erzwingen, wenn eines nicht vorhanden ist
			if (q.getMode() == SQMODE.CALCULATED) {
				// A CALCULATED subquestion without any answer above 99% gets grade 100 on its
				// first answer; fractions 50 and 0 make the first answer the full one.
				boolean found=false;
				for (Answer a : q.getAnswers()) 
					if (a.getFraction()>99)
						found=true;
				if (!found) 
					q.getAnswers().get(0).setGrade(100);
			};
			for (Answer a : q.getAnswers()) {
				String Erg;
				try {
					// A blank Maxima text gives an empty result, so the answer keeps its own text.
					if (a.MaximaSubFeld.matches("^\\s*$")) // Matcht leeres Maximafeld
						Erg = "";
					else if (!sendToParser && a.MaximaSubFeld.trim().startsWith(":")) { // Handelt es sich um einen PLUGIN Aufruf
						// ":f(x)" computes f(x) with Maxima style optimisation, "::f(x)" computes
						// it without optimisation, and a bare ":" gives an empty result.
						String cmd=a.MaximaSubFeld.trim().substring(1);
						CalcParams cp1 = new CalcParams(ZielEinheit.OPTMODE.MAXIMA,CalcParams.CALCMODE.MAXIMA, new CalcToleranz(), this,true, useSymbolicMode);
						if (cmd.startsWith(":")) {
							cmd=cmd.substring(1);
							cp1.setOptmode(ZielEinheit.OPTMODE.NONE);
						}
						if (cmd.length()==0) // kein PLUGIN
							Erg="";
						else try {
							// The parser call uses the values computed by the Maxima session; its
							// result is formatted in the answer's target unit.
							Vector<CalcCalcable> ve = ParserCache.getCache().getCalcable(cmd);
							CalcErgebnis e = Calculate.calcableToCalcErgebnis(ve, maximaVars, cp1);
							Erg = e.toStringUnquoted(a.getZielEinheit());
						}
						catch (Exception ex) {
							// A failing parser call ends the whole run with all session lines and
							// the failing command.
							m.close();
							return m.getAllLinesHTML()+"<br>Fehler bei Berechnung von "+cmd+"<br>";
						}
					}
					else {
						// Otherwise Maxima evaluates the answer text and its output string is
						// used.
						Erg = m.execute(a.MaximaSubFeld).getOut();
						// Wenn es im Maxima Ergebnis noch Maxima Konstante und Einheiten vorkommen
						// dann berechne das Ergebnis mit dem Parser um die Einheitsumrechnung zu bekommen
						if (maximaVarsMitEH.keySet().size()>0) {
							// When units or constants were collected, the output is parsed again
							// so it can be formatted in the answer's target unit; if that fails
							// the Maxima output is kept unchanged.
							try {
								// berechne das Ergebnis mit dem Parser
								CalcErgebnis ex = ParserCache.getCache().calculate(Erg, maximaVarsMitEH, new CalcParams(ZielEinheit.OPTMODE.NUMERIC));
								ZielEinheit zielEinheit = a.getZielEinheit();
								// sollte das Ergebnis nicht mit der Zieleinheit in Erg stehen,
								// so wird das Ergebnis mit der Zieleinheit geliefert
								Erg = ex.toStringUnquoted(zielEinheit);
							} catch (Exception e) {
								// keine weitere Handlung erforderlich, da unverändertes Erg geliefert werden soll
							}
						}
					}
					// Errors of the session after each answer stop the run in the same way as
					// above.
					if (m.hasErrors()) {
						m.close();
						return showMaximaErg ? m.getAllLinesHTML() : m.getErrorsHTML();
					}
				} catch (MaximaTimeoutException e) {
					m.close();
					return "<h3>Maxima-Timeout</h3>Die Anfrage an Maxima hat zulange gedauert und wurde unterbrochen!";
				}

				// Bei MoodleClozeCalc muss das Ergebnis der Antworten mit dem Maximafeld überschrieben werden
				if (Erg.trim().length() > 0 && (getQuestionType() == QuestionType.MoodleClozeCalc && (q
						.getMode() == SQMODE.CALCULATED || q.getMode() == SQMODE.BOOLSCH
						|| q.getMode() == SQMODE.PLUGIN|| q.getMode() == SQMODE.FREITEXT
						|| q.getMode() == SQMODE.REGEXP || q.getMode() == SQMODE.TEXT)
						|| getQuestionType() == QuestionType.MoodleCalculated
						|| getQuestionType() == QuestionType.MoodleCalculated_Multi
						|| getQuestionType() == QuestionType.MoodleCalculated_Simple))
					a.setText(Erg);
				else
					Erg = a.getText();

				// Sets the answer display text by mode: quoted text for REGEXP and TEXT, the
				// formatted result for formula modes.
				switch (q.getMode()) {
				case REGEXP:
					ZielEinheit ze=new ZielEinheit();
					// A target unit in FORCE mode marks the text as case sensitive; a unit that
					// cannot be read only changes the note.
					try { // Zieleinheit kann null sein, dann ist das Ergebnis ein String
						ze = new ZielEinheit(a.getEinheit(), getLettoDatasetDefinitions());
						if (ze.getForce()==ZielEinheit.FORCEMODE.FORCE)
							a.setAnswer("\""+a.getText()+"\" regular Expression casesensitive");
						else
							a.setAnswer("\""+a.getText()+"\" regular Expression");
					} catch (RuntimeException e) {
						a.setAnswer("regular Expression mit falscher Zieleinheit");
					}
					break;
				case TEXT:
					ze=new ZielEinheit();
					try { // Zieleinheit kann null sein, dann ist das Ergebnis ein String
						ze = new ZielEinheit(a.getEinheit(), getLettoDatasetDefinitions());
						if (ze.getForce()==ZielEinheit.FORCEMODE.FORCE)
							a.setAnswer("\""+a.getText()+"\" casesensitive");
						else
							a.setAnswer("\""+a.getText()+"\"");
					} catch (RuntimeException e) {
						a.setAnswer("\""+a.getText()+"\" mit falscher Zieleinheit");
					}
					break;
				// Formula modes are solved with GetLoesung; unit and solve failures add a message
				// and the loop goes on with the next answer.
				case PLUGIN:
				case CALCULATED:
				case BOOLSCH:
					CalcErgebnis calcErg = null;
					ze=new ZielEinheit();
					String qName="";
					// The subquestion name prefixes messages only when there is more than one
					// subquestion.
					if (getSubQuestions().size()>1) qName=q.getName()+": ";
					try { // Zieleinheit kann null sein, dann ist das Ergebnis ein String
						ze = a.getZielEinheit();
					} catch (RuntimeException e) {
						ret += qName+"Ziel-Einheit konnte nicht geparst werden!<br/>";
					}
					try {
						calcErg = GetLoesung(vars, Erg, ze,a.getToleranz());
					} catch (RuntimeException e) {
						ret += qName+"Lösung konnte nicht berechnet werden :" + e.getMessage()+"<br/>";
					}

					// The first solved answer of a subquestion is stored under the subquestion's
					// name, so later formulas can use "Q0" and similar names.
					if (calcErg != null && ze != null) {
						// berechnete Ergenisse dann auch zur Verfügung stellen
						if (!vars.containsKey(q.getName()))
							vars.put(q.getName(), calcErg);

						// Einheiten Check durchführen
						if (q.getMode() != SQMODE.BOOLSCH) {
							// BOOLSCH results are not unit checked; for the others a wrong unit
							// adds the check's message.
							CalcParams cp1 = new CalcParams(ZielEinheit.OPTMODE.NONE,CalcParams.CALCMODE.MAXIMA, a.getToleranz(),this);
							CalcSymbol.EinheitsCheck echeck = ze.checkEinheit(calcErg,cp1);
							switch (echeck.getResult()) {
							case FALSCH: 
								ret += qName+echeck.getMsg()+"<br/>";
								break;
							default:
								break;
							}
						}
						// die errechnete Lösung in das Antworten feld schreiben
						String se = "";
						// The result is formatted in the target unit with the dataset definitions
						// known, and BOOLSCH answers keep their text.
						ze.addDatasets(getLettoDatasetDefinitions());
						se = calcErg.toString(ze);
						if (q.getMode()==SQMODE.BOOLSCH) {
							// es ist keine Lösung notwendig, die Antwort der boolschen Frage
							// wird gesetzt
						}
						else a.setAnswer(se);
					}
					break;

				}
			}
		}
		// Returns the collected messages, with all session lines appended when showMaximaErg is
		// set; an empty string means success without output.
		m.close();
		return (showMaximaErg ? ret + m.getAllLinesHTML() : ret );
	}




	// Parses a single question XML with ignorable whitespace dropped and external entities and DTD
	// loading switched off.
	public static Question parseXML(String xml, XMLnode.XMLMODE XMLmode, XMLfile.FILEVERSION version) {
		DOMParser parser = new DOMParser();
		try {
			// xmllint --noblanks (entfernt die Whitespaces)
			parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", false);
			// keine externen Entities und DTDs laden
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource is = new InputSource(new StringReader(xml));
			parser.parse(is);
		} catch (SAXException e) {
			System.out.println("Ein Parser-Fehler ist aufgetreten: " + e);
			return null;
		} catch (IOException e) {
			System.out.println("Die Datei konnte nicht gelesen werden!");
			return null;
		}
		Document d = parser.getDocument();
		Element root = d.getDocumentElement();
		// The root must be a "question" element; its "type" attribute has to name a known question
		// type, otherwise null is returned.
		if (root.getNodeName().equals(XMLTAG) && root.getNodeType() == Node.ELEMENT_NODE) {
			Node quest = root;

			// Frage holen
			NamedNodeMap attr = quest.getAttributes();
			for (int j = 0; j < attr.getLength(); j++) {
				if ((attr.item(j).getNodeType() == Node.ATTRIBUTE_NODE) && (attr.item(j).getNodeName().equals("type"))) {
					// Füge Typ ein
					QuestionType qt = QuestionType.getType(attr.item(j).getNodeValue());
					if (qt != null)
						return new Question(qt, quest, XMLmode, version);
				}
			}
		}
		return null;
	}



	// Import of the Letto XML form: every child node is offered to every field import, each
	// getting the field's current value as its default.
	public Question(Category parent, Node n)
	{
		NodeList c=n.getChildNodes();
		// A null type is replaced by a placeholder so ordinal() has a value to pass as default to
		// the type import.
		if (questionType==null) questionType=QuestionType.unused9;
		for (int i=0;i<c.getLength();i++)
		{
			Node quest=c.item(i);
			id=XMLnode.NodeImportLong(id,quest,"id");
			idUser=XMLnode.NodeImportLong(idUser,quest,"idUser");
			questionType=QuestionType.getType(XMLnode.NodeImportInt(questionType.ordinal(),quest,"questionType")) ;
			name=XMLnode.LettoImportCData(name,quest,"name");
			punkte=XMLnode.NodeImportDouble(punkte,quest,"punkte");
			abzug=XMLnode.NodeImportString(abzug,quest,"penalty");
			hidden=XMLnode.NodeImportInt(hidden,quest,"hidden");
			tag=XMLnode.LettoImportCData(tag,quest,"tag");
			noAutoCorrect=XMLnode.NodeImportInt(noAutoCorrect,quest,"noAutoCorrect");
			usecase=XMLnode.NodeImportInt(usecase,quest,"usecase");
			synchronize=XMLnode.NodeImportInt(synchronize,quest,"synchronize");
			// A missing current value or an ordinal outside the enum throws inside the try and
			// leaves single unchanged.
			try {setSingle(LueckentextMode.values()[XMLnode.NodeImportInt(getSingle().ordinal(),quest,"single")] ) ;} catch (Exception e) {}
			shuffleAnswers=AntwortenMischen.getType(XMLnode.NodeImportInt(shuffleAnswers.ordinal(),quest,"shuffleAnswers"));
			answerNumbering=XMLnode.LettoImportCData(answerNumbering,quest,"answerNumbering");
			unitGradingType=XMLnode.NodeImportInt(unitGradingType,quest,"unitGradingType");
			unitPenalty=XMLnode.NodeImportDouble(unitPenalty,quest,"unitPenalty");
			showUnits=XMLnode.NodeImportInt(showUnits,quest,"showUnits");
			unitsLeft=XMLnode.NodeImportInt(unitsLeft,quest,"unitsLeft");
			maxima=XMLnode.LettoImportCData(maxima,quest,"maxima");
			maximaAngabe=XMLnode.LettoImportCData(maximaAngabe,quest,"maximaAngabe");
			responseFormat=XMLnode.LettoImportCData(responseFormat,quest,"responseFormat");
			responseFieldLines=XMLnode.NodeImportInt(responseFieldLines,quest,"responseFieldLines");
			attachments=XMLnode.NodeImportInt(attachments,quest,"attachments");
			md5=XMLnode.LettoImportCData(md5,quest,"md5");
			units=XMLnode.LettoImportCData(units,quest,"units");
			revNrServer=XMLnode.NodeImportInt(revNrServer,quest,"revNrServer");
			revNrLocal=XMLnode.NodeImportInt(revNrLocal,quest,"revNrLocal");
			plugins_2=XMLnode.LettoImportCData(plugins_2,quest,"plugins");
			sendToParser=XMLnode.NodeImportBoolean(sendToParser,quest,"sendToParser");
			useSymbolicMode=XMLnode.NodeImportBoolean(useSymbolicMode,quest,"useSymbolicMode");
			questionInfo=XMLnode.LettoImportCData(questionInfo,quest,"info");
			licenceKey=XMLnode.LettoImportCData(licenceKey,quest,"licenceKey");
			streng=XMLnode.NodeImportBoolean(streng,quest,"streng");
			konstanteMitProzent=XMLnode.NodeImportBoolean(konstanteMitProzent,quest,"konstanteMitProzent");
			addDocumentsPossible=XMLnode.NodeImportBoolean(addDocumentsPossible,quest,"addDocumentsPossible");
			randomDataset=XMLnode.NodeImportBoolean(randomDataset,quest,"randomDataset");

			// A comment message creates the comment on demand with the PROCESSING icon.
			if (quest.getNodeName().equals("questionCommentMsg") && quest.getNodeType()==Node.ELEMENT_NODE) {
				String msg=XMLnode.LettoImportCData(null,quest,"questionCommentMsg");
				if (msg!=null) {
					if (questionComment==null) questionComment=new QuestionComment(0,this,msg, QuestionComment.IconType.PROCESSING);
					questionComment.setMessage(msg);
				}
			}
			if (quest.getNodeName().equals("questionCommentIcon") && quest.getNodeType()==Node.ELEMENT_NODE) {
				String icon=XMLnode.NodeImportString(null,quest,"questionCommentIcon");
				if (icon!=null && icon.length()>0) {
					try {
						// An unknown icon name makes valueOf throw, which leaves the comment
						// unchanged.
						QuestionComment.IconType iconType=QuestionComment.IconType.valueOf(icon);
						if (iconType!=null) {
							if (questionComment==null) questionComment=new QuestionComment(0,this,"", iconType);
							questionComment.setIcon(iconType);
						}
					} catch (Exception e) {
					}
				}
			}
			// Texts, subquestions and datasets are added in document order, so the text slots
			// follow the order of the text elements.
			if (quest.getNodeName().equals("text") && n.getNodeType()==Node.ELEMENT_NODE) moodleTexte.add(new MoodleText(this,quest));
			if (quest.getNodeName().equals("subquestion") && n.getNodeType()==Node.ELEMENT_NODE) subQuestions.add(new SubQuestion(this,quest));
			if (quest.getNodeName().equals("dataset") && n.getNodeType()==Node.ELEMENT_NODE) datasetDefinitions.add(new MoodleDatasetDefinition(this,quest));
		}
		// Calculated and numerical answers without a tolerance get 0.01.
		if (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple || questionType==QuestionType.MoodleNumerical)
			// Toleranz wenn nicht angegeben auf +-0.01 setzen
			for(Answer a :getSubQuestions().get(0).getAnswers()) if (a.getDoubleTolerance()==0.) a.setTolerance("0.01");
		// A fresh import is not a user change, so the dirty flag is cleared before
		// postLoadQuestion.
		setChanged(false);
		postLoadQuestion();
	}

	/** für XML oder moodle Import */
	public Question(QuestionType fragetyp,Node n,XMLnode.XMLMODE XMLmode,XMLfile.FILEVERSION version) {
		// Cloze calculations start at 0 points, since their total comes from the subquestion
		// grades.
		if (fragetyp.equals(QuestionType.MoodleClozeCalc)) punkte=0;
		// setQuestionType builds the default text slots and subquestions before the node is read;
		// Nodeimport clears the dirty flag again at its end.
		setQuestionType(fragetyp);
		Nodeimport(n,XMLmode,version);
		postLoadQuestion();
	}



	// Question Parameter from node
	public void Nodeimport(Node node,   XMLnode.XMLMODE XMLmode, XMLfile.FILEVERSION version)
	{

		// p, qn and text serve the cloze pass below, which rebuilds the question text with Q
		// markers.
		int p=0;           // Textposition in questiontext für CLOZE
		int qn=0;          // Cloze question counter
		String text="";    // Text mit Q-Variablen für CLOZE
		String imagepath="";
		String image="";

		NodeList c=node.getChildNodes();

		// Hints are collected first and stored into their slots after the loop.
		Vector<MoodleText> hints=new Vector<MoodleText>();
		// The default subquestions from the type are dropped, so only types in the list below get
		// a fresh subquestion to receive <answer> elements.
		subQuestions.clear();
		if (    (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple
				|| questionType==QuestionType.MoodleMultichoice
				|| questionType==QuestionType.MoodleNumerical || questionType==QuestionType.MoodleMatching
				|| questionType==QuestionType.MoodleShortAnswer || questionType==QuestionType.MoodleTrueFalse)
				&& getSubQuestions().size()<1) getSubQuestions().add(new SubQuestion(this));

		// This local list shadows the units field; it only serves to choose the answer unit
		// further down.
		List<MoodleUnit> units =  new ArrayList<MoodleUnit>();

	    for (int i=0; i<c.getLength();i++)
	    {
		    Node quest=c.item(i);

		    // Every child goes through every import, each getting the field's current value as its
		    // default.
		    setName(XMLnode.NodeImportTagText(getName(),quest, "name"));
		    setQuestionText(XMLnode.NodeImportMoodleText(this,getQuestionText(),quest, "questiontext",XMLmode));
		    setGeneralFeedback(XMLnode.NodeImportMoodleText(this,getGeneralFeedback(),quest, "generalfeedback",XMLmode));
		    setCorrectFeedback(XMLnode.NodeImportMoodleText(this,getCorrectFeedback(),quest, "correctfeedback",XMLmode));
		    setPartiallyCorrectFeedback(XMLnode.NodeImportMoodleText(this,getPartiallyCorrectFeedback(),quest, "partiallycorrectfeedback",XMLmode));
		    setIncorrectFeedback(XMLnode.NodeImportMoodleText(this,getIncorrectFeedback(),quest, "incorrectfeedback",XMLmode));
		    setGraderinfo(XMLnode.NodeImportMoodleText(this,getGraderinfo(),quest, "graderinfo",XMLmode));
		    XMLnode.NodeImportMoodleTexts(this,hints,quest, "hint",XMLmode);
		    setPunkte(XMLnode.NodeImportDouble(getPunkte(),quest, "defaultgrade"));
		    setAbzug(XMLnode.NodeImportString(getAbzug(),quest, "penalty"));
		    setHidden(XMLnode.NodeImportInt(getHidden(),quest, "hidden"));
		    setNoAutoCorrect(XMLnode.NodeImportInt(getNoAutoCorrect(),quest, "noautocorrect"));
		    setId(XMLnode.NodeImportLong(getId(),quest,"id"));
		    setRevNrLocal(XMLnode.NodeImportInt(getRevNrLocal(),quest, "revNrLocal"));
		    setRevNrServer(XMLnode.NodeImportInt(getRevNrServer(),quest, "revNrServer"));
		    setIdUser(XMLnode.NodeImportLong(getIdUser(),quest,"idUser"));
		    // Synchronize, single and usecase are read with conversions; a failing single import
		    // is ignored as in the other constructor.
		    setSynchronize(XMLnode.NodeImportBoolean(getSynchronize(), quest, "synchronize"));
		    try { setSingle(LueckentextMode.values()[XMLnode.NodeImportInt(getSingle().ordinal(),quest,"single")] ) ;} catch (Exception e) {}
		    setShuffleAnswers(AntwortenMischen.getType(XMLnode.NodeImportInt(getShuffleAnswers().ordinal(),quest,"shuffleanswers")));
			setAnswerNumbering(XMLnode.NodeImportString(getAnswerNumbering(),quest,"answernumbering"));
			setUnitGradingType(XMLnode.NodeImportInt(getUnitGradingType(), quest, "unitgradingtype"));   // Unit grading type
			setUnitPenalty(XMLnode.NodeImportDouble(getUnitPenalty(), quest,"unitpenalty"));            // Penalty #
			setShowUnits(XMLnode.NodeImportInt(getShowUnits(),quest, "showunits"));       // Unit display policy bei Einheiteneingabe ?
			setUnitsLeft(XMLnode.NodeImportInt(getUnitsLeft(),quest, "unitsleft"));
			responseFormat=XMLnode.NodeImportString(responseFormat,quest, "responseformat");
			responseFieldLines=XMLnode.NodeImportInt(responseFieldLines,quest, "responsefieldlines");
			attachments=XMLnode.NodeImportInt(attachments,quest, "attachments");
			usecase=XMLnode.NodeImportBoolean(usecase,quest, "usecase");  // 1 true 0 false
			randomDataset=XMLnode.NodeImportBoolean(randomDataset, quest, "randomDataset");

			// For each <tag>, a nested <text> sets the tag first, then the tag node itself is
			// read; with several tags the last one stays.
			if (quest.getNodeName().equals("tags") && quest.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1=quest.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					if (c1.item(j).getNodeName().equals("tag") && c1.item(j).getNodeType()==Node.ELEMENT_NODE) {
						NodeList c2 = c1.item(j).getChildNodes();
						for (int k=0;k<c2.getLength();k++)
							if (c2.item(k).getNodeName().equals("text")  && c2.item(k).getNodeType()==Node.ELEMENT_NODE) {
							   setTag(XMLnode.getStringNode(c2.item(k)));
							}
						setTag(XMLnode.NodeImportTagText(getTag(),c1.item(j), "tag"));
					}
				}
			}
			// Unit definitions are only collected here; they pick the unit of the first answer
			// below.
			if (quest.getNodeName().equals("units") && quest.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1=quest.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node unitnode=c1.item(j);
					if (unitnode.getNodeName().equals("unit") && unitnode.getNodeType()==Node.ELEMENT_NODE) {
						units.add(new MoodleUnit(unitnode));
					}
				}
			}

			// Each dataset definition is parsed in the mode of this import.
			if (quest.getNodeName().equals("dataset_definitions") && quest.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1=quest.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node dataset=c1.item(j);
					if (dataset.getNodeName().equals("dataset_definition") && dataset.getNodeType()==Node.ELEMENT_NODE)
						 datasetDefinitions.add(new MoodleDatasetDefinition(this,dataset,XMLmode));
				}
			}
			// The plain text form is read first and a CDATA form of the same element replaces it.
			setMaxima(XMLnode.NodeImportString(getMaxima(),quest,"maxima"));
			maximaAngabe=XMLnode.NodeImportString(maximaAngabe,quest,"maximaangabe");
			maxima=XMLnode.NodeImportCData(maxima,quest,"maxima");
			maximaAngabe=XMLnode.NodeImportCData(maximaAngabe,quest,"maximaangabe");

			// Older files carry an image as a path and a base64 content in separate elements.
			imagepath=XMLnode.NodeImportString(imagepath,quest,"image");
			image=XMLnode.NodeImportString(image,quest,"image_base64");

			// In matching questions each <subquestion> element becomes an answer of the first
			// subquestion, in cloze calculations its own subquestion.
			if (questionType==QuestionType.MoodleMatching && quest.getNodeName().equals("subquestion") && quest.getNodeType()==Node.ELEMENT_NODE)
				getSubQuestions().get(0).getAnswers().add(new Answer(getSubQuestions().get(0),quest,XMLmode));
		    if (questionType==QuestionType.MoodleClozeCalc && quest.getNodeName().equals("subquestion") && quest.getNodeType()==Node.ELEMENT_NODE)
		    	getSubQuestions().add(new SubQuestion(this,quest,XMLmode));
		    // Plain <answer> elements always go to the first subquestion, when one exists.
		    if (quest.getNodeName().equals("answer") && quest.getNodeType()==Node.ELEMENT_NODE && getSubQuestions().size()>0) getSubQuestions().get(0).getAnswers().add(new Answer(getSubQuestions().get(0),quest,XMLmode));

	    }

		// The image is attached only when both path and content are longer than one character.
		if (image.length()>1 && imagepath.length()>1 ) {
			MoodleFile file=new MoodleFile(getQuestionText());

			// Umlauts are spelled out, "/", blanks and "_" become "-", and other characters
			// outside letters, digits, "-", "_" and "." are removed; "Bilder/Schaltung ä_1.png"
			// becomes "Bilder-Schaltung-ae-1.png".
			String fn=imagepath.replaceAll("\u00f6","oe").replaceAll("\u00fc","ue").replaceAll("\u00e4","ae")
					.replaceAll("\u00dc","Ue").replaceAll("\u00d6","Oe").replaceAll("\u00c4","Ae")
					.replaceAll("\u00df","ss")
					.replace("/","-").replace(" ","-").replace("_","-").replaceAll("[^a-zA-Z0-9\\-_\\.]","");
			file.setFilename(fn);
			file.getImage().setInhalt(image,true);
			getQuestionText().addfile(file);
		}
		// Hints are stored from hint 0 on, i.e. from slot 8 on, in their document order.
		int hintnr=0;
		for (MoodleText h:hints) setHint(hintnr++,h);

		// Maxima-Angabe der Frage in die erste Antwort übernehmen

		if ( (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple) && getMaxima().length()>0 && getFirstAnswers().size()>0 ) {
			// For calculated questions the question level Maxima text moves into the first answer
			// and the question's own field becomes empty.
			getFirstAnswers().get(0).setMaxima(getMaxima());
			setMaxima("");
		}

		// Cloze-Teilfragen aus dem Fragetext durch Q-Variablen ersetzen

		if (questionType==QuestionType.MoodleCloze || questionType==QuestionType.MoodleClozeCalc) {
			// Each embedded part like "{1:NUMERICAL:=5}" is replaced by a marker "<Q0>", "<Q1>"
			// and so on, and becomes a subquestion built from its text; "Wert {1:NUMERICAL:=5} V"
			// becomes "Wert <Q0> V".
			for (	MatchResult r: RegExp.findMatches("\\{\\d+\\:[^\\}]*\\}", getQuestionText().getText())   ) {
				text+=getQuestionText().getText().substring(p, r.start());
				String qs=r.group(0);
				String qns="Q"+qn;
				text+="<"+qns+">";
				subQuestions.add(new SubQuestion(qs,qns,this));
				p=r.end();
				qn++;
			}
			// The text after the last embedded part is appended unchanged.
			text+=getQuestionText().getText().substring(p);
			getQuestionText().setText(text);

			// A second pass reads <maxima><formel> elements and gives them to the subquestions by
			// position, creating new subquestions when there are more formulas than subquestions.
			c=node.getChildNodes();
			for (int i=0;i<c.getLength();i++)
			{
				Node quest=c.item(i);
				if (quest.getNodeName().equals("maxima") && quest.getNodeType()==Node.ELEMENT_NODE) {
					NodeList c1=quest.getChildNodes();
					int nr=-1;
					for (int j=0;j<c1.getLength();j++) {
						Node maximanode=c1.item(j);
						if (maximanode.getNodeName().equals("formel") && maximanode.getNodeType()==Node.ELEMENT_NODE)
						{
							nr++;
							SubQuestion q;
							if (nr<subQuestions.size()) q=subQuestions.get(nr);
							                       else { q=new SubQuestion(this); subQuestions.add(q); }
							// The CDATA content is preferred; the plain text is the fallback when
							// that is empty.
							q.setMaxima(XMLnode.getCDataNode(c1.item(j)));
							if (q.getMaxima().length()==0)
								    	q.setMaxima(XMLnode.getStringNode(c1.item(j)));
						}
					}
				}
			}
		}
		//// Unit required bei berechneten Aufgaben oder Zahlen mit Einheit

		if (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple || questionType==QuestionType.MoodleNumerical) {
			// Calculated and numerical questions without a unit on the first answer take the first
			// unit with multiplier 1 within 0.00001; with units km:1000 and m:1 the unit becomes
			// "m".
			SubQuestion sq=getSubQuestions().get(0);
			String eh= sq.getAnswers().get(0).getEinheit();
			if (eh==null || eh.length()<1) {
				sq.getAnswers().get(0).setEinheit("");
				for (MoodleUnit u: units)
					if (sq.getAnswers().get(0).getEinheit().length()<1 && u.getMultiplier()>0.99999 && u.getMultiplier()<1.00001 )
						sq.getAnswers().get(0).setEinheit(u.getUnit_name());
			}
		}
 		//// keine Angaben bei Toleranz um Fehler zu vermeiden
		if (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple || questionType==QuestionType.MoodleNumerical)
    		for(Answer a :getSubQuestions().get(0).getAnswers()) if (a.getDoubleTolerance()==0.) a.setTolerance("0.01");
		// The import is not a user change, so the dirty flag is cleared.
		setChanged(false);
	}




	// Writes every persisted setting, the comment, all texts, subquestions and dataset definitions
	// in the Letto form that the Category-Node constructor reads; any exception prints its trace
	// and yields an empty string.
	public String toLettoXML(int tabs) {
		try {
			String ret = XMLnode.tab(tabs) + "<question type=\"" + getTyp() + "\">\n";

			ret = ret + XMLnode.XMLInt(tabs + 1, "id", id);
			ret = ret + XMLnode.XMLInt(tabs + 1, "idUser", idUser);

			ret = ret + XMLnode.XMLInt(tabs + 1, "questionType", questionType.ordinal());
			ret = ret + XMLnode.XMLCData(tabs + 1, "name", name);

			ret = ret + XMLnode.XMLDouble(tabs + 1, "punkte", punkte);
			ret = ret + XMLnode.XMLCData(tabs + 1, "penalty", abzug);
			ret = ret + XMLnode.XMLInt(tabs + 1, "hidden", hidden);

			ret = ret + XMLnode.XMLCData(tabs + 1, "tag", tag);
			ret = ret + XMLnode.XMLInt(tabs + 1, "noAutoCorrect", noAutoCorrect);
			ret = ret + XMLnode.XMLInt(tabs + 1, "usecase", usecase);
			ret = ret + XMLnode.XMLInt(tabs + 1, "synchronize", synchronize);

			// The shuffle setting is only written when one is set.
			if (shuffleAnswers != null)
				ret = ret + XMLnode.XMLInt(tabs + 1, "shuffleAnswers", shuffleAnswers.getId());
			ret = ret + XMLnode.XMLCData(tabs + 1, "answerNumbering", answerNumbering);
			ret = ret + XMLnode.XMLInt(tabs + 1, "unitGradingType", unitGradingType);
			ret = ret + XMLnode.XMLDouble(tabs + 1, "unitPenalty", unitPenalty);
			ret = ret + XMLnode.XMLInt(tabs + 1, "showUnits", showUnits);
			ret = ret + XMLnode.XMLInt(tabs + 1, "unitsLeft", unitsLeft);
			ret = ret + XMLnode.XMLCData(tabs + 1, "maxima", maxima);
			ret = ret + XMLnode.XMLCData(tabs + 1, "maximaAngabe", maximaAngabe);
			ret = ret + XMLnode.XMLCData(tabs + 1, "responseFormat", responseFormat);
			ret = ret + XMLnode.XMLInt(tabs + 1, "responseFieldLines", responseFieldLines);
			ret = ret + XMLnode.XMLInt(tabs + 1, "attachments", attachments);
			ret = ret + XMLnode.XMLCData(tabs + 1, "md5", md5);
			ret = ret + XMLnode.XMLInt(tabs + 1, "revNrServer", revNrServer);
			ret = ret + XMLnode.XMLInt(tabs + 1, "revNrLocal", revNrLocal);
			ret = ret + XMLnode.XMLCData(tabs + 1, "units", units);
			ret = ret + XMLnode.XMLCData(tabs + 1, "plugins", plugins_2);
			ret = ret + XMLnode.XMLBoolean(tabs + 1, "sendToParser", sendToParser);
			ret = ret + XMLnode.XMLBoolean(tabs + 1, "streng", streng);
			ret = ret + XMLnode.XMLCData(tabs + 1, "licenceKey ", licenceKey);
			ret = ret + XMLnode.XMLBoolean(tabs + 1, "konstanteMitProzent", konstanteMitProzent);
            ret = ret + XMLnode.XMLBoolean(tabs + 1, "useSymbolicMode", useSymbolicMode);
            ret = ret + XMLnode.XMLBoolean(tabs + 1, "addDocumentsPossible", addDocumentsPossible);
			ret = ret + XMLnode.XMLCData(tabs + 1, "info", questionInfo);
			ret = ret + XMLnode.XMLBoolean(tabs + 1, "randomDataset", randomDataset);

            // The comment is written only when one exists.
            if (questionComment != null) {
                ret = ret + XMLnode.XMLCData(tabs +1, "questionCommentMsg",questionComment.getMessage());
                ret = ret + XMLnode.XMLString(tabs +1, "questionCommentIcon",questionComment.getIcon().toString());
            }

			// texts beyond the known kinds are all exported as hints
			int i=0;
			// Texts are labelled by their slot; the tenth text, index 9, gets ARTSTRING[8] because
			// the index stays at 8 from there on.
			for (MoodleText t : moodleTexte ) {
				ret = ret + t.toLettoXML(tabs+1,ARTSTRING[i]);
				if (++i>HINTS) i=HINTS;
			}
			for (SubQuestion sq : subQuestions ) {
				ret = ret + sq.toLettoXML(tabs+1);
			}
			for (MoodleDatasetDefinition ds : datasetDefinitions ) {
				ret = ret + ds.toLettoXML(tabs+1);
			}

			ret = ret + XMLnode.tab(tabs) + "</question>\n";
			return ret;
		} catch (Exception ex) { ex.printStackTrace(); }
		return "";
	}


	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// The mode comes from the configuration key XMLMODE; a missing or unknown value keeps
		// letto.
		XMLnode.XMLMODE mode = XMLnode.XMLMODE.letto;
		if (conf.getString("XMLMODE").equals("moodle")) mode= XMLnode.XMLMODE.moodle;
		if (conf.getString("XMLMODE").equals("letto")) mode= XMLnode.XMLMODE.letto;
		if (conf.getString("XMLMODE").equals("sql")) 	mode= XMLnode.XMLMODE.sql;
		if (conf.getString("XMLMODE").equals("standard")) mode= XMLnode.XMLMODE.standard;

		// The letto mode uses its own full format; the other modes use the Moodle style writer.
		if (mode == XMLnode.XMLMODE.letto) {
			xml.add(this.toLettoXML(tabs));
		} else {
			xml.add(this.toXML(mode, tabs));
		}
	}


	// Writes the Moodle style form: type names in Moodle spelling, cloze calculations exported as
	// plain cloze for Moodle, and in standard mode the type as element name instead of an
	// attribute.
	public String toXML(XMLnode.XMLMODE mode, int tabs) {
		String ret = "";
		String qtype = "";
		switch (questionType) {
			case MoodleCalculated:
				qtype = "calculated";
				break;
			case MoodleCalculated_Multi:
				qtype = "calculatedmulti";
				break;
			case MoodleCalculated_Simple:
				qtype = "calculatedsimple";
				break;
			case MoodleCloze:
			case MoodleClozeCalc:
				qtype = getQuestionTypeString();
				if (mode== XMLnode.XMLMODE.moodle) {
					qtype=QuestionType.MoodleCloze.toString();
				}
				break;
			case MoodleMatching:
				qtype = "matching";
				break;
			case MoodleMultichoice:
				qtype = "multichoice";
				break;
			case MoodleDescription:
				qtype = "description";
				break;
			case MoodleEssay:
				qtype = "essay";
				break;
			case MoodleNumerical:
				qtype = "numerical";
				break;
			case MoodleShortAnswer:
				qtype = "shortanswer";
				break;
			case MoodleTrueFalse:
				qtype = "truefalse";
				break;
			default:
				break;
		}
		switch (mode) {
			case letto:
			case moodle:
			case sql:
				ret += XMLnode.tab(tabs + 1) + "<question type=\"" + qtype + "\">\n";
				break;
			case standard:
				ret += XMLnode.tab(tabs + 1) + "<" + qtype + ">\n";
				break;
			default:
				break;
		}
		ret += XMLnode.XMLTagText(tabs+2,"name",getName());
		ret += getQuestionText().toXML(tabs+2, "questiontext",null,mode,-1);
		ret += getGeneralFeedback().toXML(tabs+2,"generalfeedback",null,mode,-1);
		ret += XMLnode.XMLDouble(tabs+2, "defaultgrade", getPunkte());
		ret += XMLnode.XMLString(tabs+2, "penalty", getAbzug());
		ret += XMLnode.XMLInt(tabs+2, "hidden", getHidden());
		// noautocorrect is only written for letto and sql, and ids, revisions and owner are left
		// out for sql.
		if (mode == XMLnode.XMLMODE.letto || mode == XMLnode.XMLMODE.sql)
			ret += XMLnode.XMLInt(tabs+2, "noautocorrect", getNoAutoCorrect());

		if (mode != XMLnode.XMLMODE.sql) {
			ret += XMLnode.XMLInt(tabs + 2, "id", getId());
			ret += XMLnode.XMLInt(tabs + 2, "revNrServer", getRevNrServer());
			ret += XMLnode.XMLInt(tabs + 2, "revNrLocal", getRevNrLocal());
			ret += XMLnode.XMLInt(tabs + 2, "idUser",getIdUser() );
		}
		switch (questionType) {
			case MoodleCalculated:
			case MoodleCalculated_Multi:
			case MoodleCalculated_Simple:
				ret += XMLnode.XMLInt(tabs + 2, "synchronize", getSynchronize() );
				ret += XMLnode.XMLInt(tabs + 2, "shuffleanswers", getFirstSubquestion().getShuffleAnswers().ordinal());
				ret += XMLnode.XMLString(tabs + 2, "answernumbering", getAnswerNumbering());
				ret += getCorrectFeedback().toXML(tabs + 2, "correctfeedback", null, mode);
				ret += getPartiallyCorrectFeedback().toXML(tabs + 2, "partiallycorrectfeedback", null, mode);
				ret += getIncorrectFeedback().toXML(tabs + 2, "incorrectfeedback", null, mode);
				switch (mode) {
					case letto:
					case moodle:
					case sql:
						// Calculated answers are written for all datasets by XMLAnswers, except in
						// standard mode.
						ret += XMLnode.XMLAnswers(getAnswers(), mode, tabs);
						break;
					case standard:
						// only the first dataset is exported
						int first = 0;
						// Standard mode writes only dataset 0; first is kept inside the item
						// range, and with no items the loop writes nothing; at least one dataset
						// definition must exist.
						if (first < 0) first = 0;
						if (first + 1 > getDatasetDefinitions().get(0).getNumber_of_items())
							first = getDatasetDefinitions().get(0).getNumber_of_items() - 1;
						if (first < 0) first = 0;
						// With five items only the block nr="1" is written, containing each
						// answer's value for dataset 0.
						for (int i = 0; i < getDatasetDefinitions().get(0).getNumber_of_items(); i++) {
							if (i >= first && i < first + 1) {
								ret += XMLnode.tab(tabs + 2) + "<datensatz nr=\"" + (i + 1) + "\">\n";
								for (Answer it : getAnswers()) {
									ret += it.toXML(i, mode, tabs + 1, getQuestionType());
								}
								ret += XMLnode.tab(tabs + 2) + "</datensatz>\n";
							}
						}
						break;
					default:
						break;
				}
				// Unit settings and units are written for MoodleCalculated and
				// MoodleCalculated_Simple, not for the Multi variant.
				if (getQuestionType() == QuestionType.MoodleCalculated || getQuestionType() == QuestionType.MoodleCalculated_Simple) {
					ret += XMLnode.XMLInt(tabs + 2, "unitgradingtype", getUnitGradingType());
					ret += XMLnode.XMLDouble(tabs + 2, "unitpenalty", getUnitPenalty());
					ret += XMLnode.XMLInt(tabs + 2, "showunits", getShowUnits());
					ret += XMLnode.XMLInt(tabs + 2, "unitsleft", getUnitsLeft());
					ret += XMLnode.XMLUnits(getUnitList(), tabs);
				}
				ret += XMLnode.XMLDatasetDefinitions(getDatasetDefinitions(), tabs);
				ret += XMLnode.XMLHints(getHints(), mode, tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				ret += XMLnode.XMLString(tabs + 2, "maxima", getMaxima());
				break;
			case MoodleCloze:
			case MoodleClozeCalc:
				// For Moodle the cloze export stays minimal; the other modes add feedback, Maxima
				// texts, unit settings, subquestions and dataset definitions.
				if (mode != XMLnode.XMLMODE.moodle) {
					ret += XMLnode.XMLInt(tabs + 2, "synchronize", getSynchronize());
					ret += XMLnode.XMLInt(tabs + 2, "shuffleanswers", getFirstSubquestion().getShuffleAnswers().ordinal());
					ret += XMLnode.XMLString(tabs + 2, "answernumbering", getAnswerNumbering());
					ret += getCorrectFeedback().toXML(tabs + 2, "correctfeedback", null, mode);
					ret += getPartiallyCorrectFeedback().toXML(tabs + 2, "partiallycorrectfeedback", null, mode);
					ret += getIncorrectFeedback().toXML(tabs + 2, "incorrectfeedback", null, mode);
				}

				if (mode != XMLnode.XMLMODE.moodle) {
					ret += XMLnode.XMLMaxima(tabs + 2, "maximaangabe", getMaximaAngabe(), mode);
					if (getSubQuestions().size() > 0) {
						// The <maxima> block holds the question program followed by one <formel>
						// per subquestion in list order, which is the order Nodeimport assigns
						// them back by.
						ret += XMLnode.tab(tabs + 2) + "<maxima>\n";
						if (mode == XMLnode.XMLMODE.standard) {
							String[] ta = getMaxima().split("\n");
							for (String t : ta) {
								ret += XMLnode.tab(tabs + 3) + t + "<br/>\n";
							}
						} else ret += XMLnode.tab(tabs + 3) + "<![CDATA[" + getMaxima() + "]]>\n";
						for (SubQuestion q : getSubQuestions())
							ret += XMLnode.XMLMaxima(tabs + 3, "formel", q.getMaxima(), mode);
						ret += XMLnode.tab(tabs + 2) + "</maxima>\n";
					}
				}

				ret += XMLnode.XMLTag(getTag(), tabs);

				if (mode != XMLnode.XMLMODE.moodle) {
					ret += XMLnode.XMLInt(tabs + 2, "unitgradingtype", getUnitGradingType());
					ret += XMLnode.XMLDouble(tabs + 2, "unitpenalty", getUnitPenalty());
					ret += XMLnode.XMLInt(tabs + 2, "showunits", getShowUnits());
					ret += XMLnode.XMLInt(tabs + 2, "unitsleft", getUnitsLeft());
					for (SubQuestion sq : getSubQuestions()) {
						ret += sq.toXML(mode, tabs);
					}
					ret += XMLnode.XMLDatasetDefinitions(getDatasetDefinitions(), tabs);
				}
				break;
			case MoodleMatching:
				ret += XMLnode.XMLInt(tabs + 2, "shuffleanswers", getFirstSubquestion().getShuffleAnswers().ordinal());
				ret += getCorrectFeedback().toXML(tabs + 2, "correctfeedback", null, mode);
				ret += getPartiallyCorrectFeedback().toXML(tabs + 2, "partiallycorrectfeedback", null, mode);
				ret += getIncorrectFeedback().toXML(tabs + 2, "incorrectfeedback", null, mode);
				// Matching exports its answers as Moodle subquestions.
				ret += XMLnode.XMLSubQuestions(getAnswers(), tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleMultichoice:
				ret += XMLnode.XMLInt(tabs + 2, "shuffleanswers", getFirstSubquestion().getShuffleAnswers().ordinal());
				ret += XMLnode.XMLString(tabs + 2, "answernumbering", getAnswerNumbering());
				ret += getCorrectFeedback().toXML(tabs + 2, "correctfeedback", null, mode);
				ret += getPartiallyCorrectFeedback().toXML(tabs + 2, "partiallycorrectfeedback", null, mode);
				ret += getIncorrectFeedback().toXML(tabs + 2, "incorrectfeedback", null, mode);
				ret += XMLnode.XMLAnswers(getFirstAnswers(), mode, tabs);
				ret += XMLnode.XMLHints(getHints(), mode, tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleDescription:
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleEssay:
				ret += XMLnode.XMLString(tabs + 2, "responseformat", getResponseFormat());
				ret += XMLnode.XMLInt(tabs + 2, "responseFieldLines", getResponseFieldLines());
				ret += XMLnode.XMLInt(tabs + 2, "attachments", getAttachments());
				ret += getGraderinfo().toXML(tabs + 2, "graderinfo", null, mode);
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleNumerical:
				ret += XMLnode.XMLAnswers(getFirstAnswers(), mode, tabs);
				ret += XMLnode.XMLInt(tabs + 2, "unitgradingtype", getUnitGradingType());
				ret += XMLnode.XMLDouble(tabs + 2, "unitpenalty", getUnitPenalty());
				ret += XMLnode.XMLInt(tabs + 2, "showunits", getShowUnits());
				ret += XMLnode.XMLInt(tabs + 2, "unitsleft", getUnitsLeft());
				ret += XMLnode.XMLUnits(getUnitList(), tabs);
				ret += XMLnode.XMLHints(getHints(), mode, tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				ret += XMLnode.XMLMaxima(tabs + 2, "maximaangabe", getMaximaAngabe(), mode);
				break;
			case MoodleRandomsMatch:
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleShortAnswer:
				ret += XMLnode.XMLInt(2,"usecase", getUsecase() );
				ret += XMLnode.XMLAnswers(getFirstAnswers(), mode, tabs);
				ret += XMLnode.XMLHints(getHints(), mode, tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			case MoodleTrueFalse:
				ret += XMLnode.XMLAnswers(getFirstAnswers(), mode, tabs);
				ret += XMLnode.XMLHints(getHints(), mode, tabs);
				ret += XMLnode.XMLTag(getTag(), tabs);
				break;
			default:
				break;
		}
		switch (mode) {
			case letto:
			case moodle:
			case sql:
				ret += XMLnode.tab(tabs + 1) + "</question>\n\n";
				break;
			case standard:
				ret += XMLnode.tab(tabs + 1) + "</" + qtype + ">\n\n";
				break;
			default:
				break;
		}
		return ret;
	}

	// Type name as the enum's name; a question without type throws here.
	public String getTyp() {
		return questionType.toString();
	}

	public long getId() {
		return id;
	}

	// Resetting to 0 marks the subquestions, dataset definitions and texts as unsaved as well, so
	// saving creates new rows for the whole tree.
	public void setId(long id) {
		if ( id==0 ) {
			for(SubQuestion sq: subQuestions) sq.setId(0L);
			for(MoodleDatasetDefinition ds: datasetDefinitions) ds.setId(0L);
			for(MoodleText t: moodleTexte) t.setId(0L);
		}
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	// Loads the lazy lists first, then hashes toString, which is the name, so this fingerprint
	// follows the name.
	public String calcMd5() {
		fullLoad();
		md5 = ENCRYPT.md5(this.toString());
		return md5;
	}


    
	// md5 ermitteln und md5 setzen
    public String calcMd5complete() 
    {
    	// Hashes the name, the text of every dataset definition and the parser flag.
    	fullLoad();
    	md5 = ENCRYPT.md5(toStringComplete()); 
    	return md5;
    }
    
    //-------------------------------------------------------------------------
    public void setMd5(String md5) {if (!md5.equals(this.md5)) setChanged(); this.md5 = md5;}
    // Setters below raise the dirty flag only when the value differs; string setters need a
    // non-null argument because they call equals on it.
    public String getName() {return name;}
    public void setName(String name) {if (!name.equals(this.name)) setChanged(); this.name = name;}
    public double getPunkte() {return punkte;}
    public void setPunkte(double punkte) {if (punkte!=this.punkte) setChanged(); this.punkte = punkte;}
    public QuestionType getQuestionType() {return questionType;}
    // Panel name of the current type; the parameter does not take part.
    public String getPanelString(int type) {
        return panelString(questionType);
    }
    // Localised type name looked up under the enum name in the server's resources.
    public String getQuestionTypeString() {
        return ServerConfiguration.service.Res(getTyp());
    }
    
    // Public variant: builds the type's defaults and always marks the question changed.
    public void setQuestionType(QuestionType questionType) {
        setQuestionTypeIntern(questionType);
        setChanged();
    }
    
    //-------------------------------------------------------------------------
    // Moodle Texte auf jedem Fall hinzufügen 
    //-------------------------------------------------------------------------
    private void setQuestionTypeIntern(QuestionType questionType) {
        // Setting the current type again does nothing, so existing subquestions are not rebuilt.
        if (this.questionType == questionType) return;
        // Slots up to GRADERINFO always exist after a type is set, so the text getters for slots 0
        // to 5 do not return null; a null type reaches the switch below, which throws a
        // NullPointerException.
        if (questionType!=null) {
            //-----------------------------------------------------------------
            // MoodleText bereithalten für aktuelle Frage
            //-----------------------------------------------------------------
            while (moodleTexte.size()<=GRADERINFO) moodleTexte.add(new MoodleText(this));
        }
        //---------------------------------------------------------------------
        // neue Liste erstellen
        //---------------------------------------------------------------------
        switch (questionType) {
        //---------------------------------------------------------------------
        // Fragetypen, die noch keine SubQuestion beinhalten
        //---------------------------------------------------------------------
        case MoodleEssay: 
        // Essay and description always get two new subquestions: a TEXT one with a full answer and
        // an IMAGE one named Qimg worth 0 points, which getFotoQuestion returns.
        case MoodleDescription: 
        {
            subQuestions.clear();
            subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.TEXT);
            if (subQuestions.get(0).getAnswers().size()<1) {
                Answer a = new Answer(subQuestions.get(0)); 
                a.setFraction("100");
                subQuestions.get(0).getAnswers().add(a);
            }
            SubQuestion sqImg = new SubQuestion(this, new Answer());
            sqImg.setMode(SQMODE.IMAGE);
            sqImg.setName("Qimg");
            sqImg.setGrade(0);
            subQuestions.add(sqImg);
        }   break;
        // True or false keeps one subquestion whose answers are replaced by "true" worth 100% and
        // "false" worth 0%.
        case MoodleTrueFalse:
        {
            if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.MULTICHOICE);
            subQuestions.get(0).getAnswers().removeAll(subQuestions.get(0).getAnswers());
            Answer yes = new Answer(subQuestions.get(0)); 
            Answer no = new Answer(subQuestions.get(0));
            yes.setFraction("100");yes.setText("true");
            no.setText("false");no.setFraction("0");
            subQuestions.get(0).getAnswers().add(yes);
            subQuestions.get(0).getAnswers().add(no);
        }   break;
        
        // Numerical, short answer and calculated types keep the first subquestion, set its mode
        // and give it a full answer when it has none.
        case MoodleNumerical: 
            if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.CALCULATED);
            if (subQuestions.get(0).getAnswers().size()<1) {
                Answer a = new Answer(subQuestions.get(0)); 
                a.setFraction("100");
                subQuestions.get(0).getAnswers().add(a);
            }
            break;
        case MoodleShortAnswer: 
            if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.TEXT);
            if (subQuestions.get(0).getAnswers().size()<1) {
                Answer a = new Answer(subQuestions.get(0)); 
                a.setFraction("100");
                subQuestions.get(0).getAnswers().add(a);
            }
            break;
        case MoodleCalculated:
        case MoodleCalculated_Multi:
        case MoodleCalculated_Simple:
            if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.CALCULATED);
            if (subQuestions.get(0).getAnswers().size()<1) {
                Answer a = new Answer(subQuestions.get(0)); 
                a.setFraction("100");
                subQuestions.get(0).getAnswers().add(a);
            }
            break;
        // Every subquestion gets the mode of the type: MULTICHOICE for multiple choice, ZUORDNUNG
        // for matching.
        case MoodleMultichoice: 
        case MoodleMatching: 
            if (questionType==QuestionType.MoodleMultichoice) {
                getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
                for (SubQuestion sq : subQuestions) sq.setMode(SQMODE.MULTICHOICE);
            }
            if (questionType==QuestionType.MoodleMatching) {
                getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
                for (SubQuestion sq : subQuestions) sq.setMode(SQMODE.ZUORDNUNG);
            }
            break;
        //---------------------------------------------------------------------
        // Fragetypen, die Eingebettete Subquestions im Fragetext beinhalten
        //---------------------------------------------------------------------
        case MoodleCloze:
        case MoodleClozeCalc: 
            // Switching to cloze from another type turns the first subquestion into Q0 and appends
            // "[Q0]" on a new line to the question text, so the earlier answer becomes the first
            // gap; the first type assignment changes nothing here.
            if (this.questionType!=null) switch (this.questionType) {
            case MoodleCalculated: 
            case MoodleCalculated_Multi: 
            case MoodleCalculated_Simple: 
            case MoodleDescription: 
            case MoodleEssay:
            case MoodleRandomsMatch: 
                getQuestionText().setText(getQuestionText().getText()+"\n[Q0]");
                subQuestions.get(0).setName("Q0");
                // The grade is the question's points cut to an int, so 2.5 points give grade 2.
                subQuestions.get(0).setGrade((int)getPunkte());
                break;
            case MoodleMatching: 
            case MoodleMultichoice: 
            case MoodleTrueFalse: 
                subQuestions.get(0).setMode(SQMODE.MULTICHOICE);
                getQuestionText().setText(getQuestionText().getText()+"\n[Q0]");
                subQuestions.get(0).setGrade((int)getPunkte());
                subQuestions.get(0).setName("Q0");
                break;
            case MoodleNumerical:
                getQuestionText().setText(getQuestionText().getText()+"\n[Q0]");
                subQuestions.get(0).setName("Q0");
                subQuestions.get(0).setMode(SQMODE.CALCULATED);
                subQuestions.get(0).setGrade((int)getPunkte());
                break;
            case MoodleShortAnswer: 
                subQuestions.get(0).setMode(SQMODE.TEXT);
                getQuestionText().setText(getQuestionText().getText()+"\n[Q0]");
                subQuestions.get(0).setGrade((int)getPunkte());
                subQuestions.get(0).setName("Q0");
                break;
            default: break;
            }
            break;
        default: break;
        }
        //---------------------------------------------------------------------
        this.questionType = questionType;
    }
    //-------------------------------------------------------------------------
    public int getRevNrServer()
    {
        return revNrServer;
    }
    //-------------------------------------------------------------------------
    public void setRevNrServer(int revNrServer)
    {
        this.revNrServer = revNrServer;
    }
    //-------------------------------------------------------------------------
    public SubQuestion getFotoQuestion() {
        // Returns null for every type except essay and description; the image subquestion is
        // created when it is missing.
        if (!questionType.equals(QuestionType.MoodleEssay) && !questionType.equals(QuestionType.MoodleDescription)) return null;
        if (subQuestions.size()<2) {
            SubQuestion sqImg = new SubQuestion(this, new Answer());
            sqImg.setMode(SQMODE.IMAGE);
            sqImg.setName("Qimg");
            sqImg.setGrade(0);
            subQuestions.add(sqImg); 
        }
        return subQuestions.get(1);
    }
    //-------------------------------------------------------------------------
    public int getRevNrLocal()
    {
    	return revNrLocal;
    }
    //-------------------------------------------------------------------------
    public void setRevNrLocal(int revNrLocal)
    {
    	this.revNrLocal = revNrLocal;
    }
    public long getIdUser() {return idUser;}
    // Same dirty rule as the other setters.
    public void setIdUser(long i){if (i!=idUser) setChanged(); this.idUser = i;}
    public List<Category> getCategoriesOld() {return categories;}
    // The list counts as changed when another list object is given, even one with the same
    // content.
    public void setCategoriesOld(List<Category> cs) {if (cs!=categories) setChanged(); this.categories = cs;}

	@Override
	public int compareTo(Question o) {
		// Orders questions by name only.
		return getName().compareTo(o.getName());
	}
	@Override
	public void setChanged()
	{
		isChanged = true;
	}
    public List<MoodleDatasetDefinition> getDatasetDefinitions() {return datasetDefinitions;}
    // New list on each call, holding the same definition objects typed by the interface.
    public List<LettoDatasetDefinition> getLettoDatasetDefinitions() {
        List<LettoDatasetDefinition> lds = new ArrayList<>();
        for (MoodleDatasetDefinition mds:datasetDefinitions) lds.add(mds);
        return lds;
    }
    public void setDatasetDefinitions(List<MoodleDatasetDefinition> datasetDefinitions) {this.datasetDefinitions = datasetDefinitions;}

    // An empty list gets a subquestion named Q0 first; getFirstAnswers below adds one without
    // setting a name.
    public SubQuestion getFirstSubquestion() {
        if (subQuestions.size()<1) {
            SubQuestion sq = new SubQuestion(this);
            sq.setName("Q0");
            subQuestions.add(sq);
        }
        return subQuestions.get(0);
    }
    //-------------------------------------------------------------------------
    public List<Answer> getFirstAnswers() {
        if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
        return subQuestions.get(0).getAnswers();
    }
    // The first subquestion keeps its own list object, and only its contents are replaced. The
    // question counts as changed; its own list (e.g. edited in place) is kept as it is.
    public void setFirstAnswers(List<Answer> answers) {
        // The first subquestion keeps its list object and only the content is exchanged.
        List<Answer> sq = getFirstAnswers();
        setChanged();
        if (answers==sq) return;
        sq.removeAll(sq);
        for (Answer a:answers) sq.add(a);
    }
	// Non-cloze types show only the first subquestion, as a view backed by the list, so adding or
	// removing through it changes the stored subquestions.
	public List<SubQuestion> getSubQuestions() {
	    if (subQuestions==null || subQuestions.size()==0) return subQuestions;
	    return (questionType==QuestionType.MoodleClozeCalc || questionType==QuestionType.MoodleCloze)?subQuestions:subQuestions.subList(0, 1);
	}
    public List<LettoSubQuestion> getLettoSubQuestions() {
        // Same selection as getSubQuestions, copied into a new list typed by the interface.
        List<SubQuestion> sql = new ArrayList<>();

        //---------------------------------------------------------------------
        // Nur Lückentext-Fragen liefern alle Subquestions,
        // alle anderen Fragetypen nur die erste
        //---------------------------------------------------------------------

        if (subQuestions==null || subQuestions.size()==0) {
            sql = subQuestions;
        } else {
        if (questionType==QuestionType.MoodleClozeCalc || questionType== QuestionType.MoodleCloze) {
                     sql = subQuestions;
        } else {
                     sql = subQuestions.subList(0, 1);
        };
        }

        List<LettoSubQuestion> ret = new ArrayList<>();
        for(SubQuestion sq:sql) ret.add(sq);
        return ret;
    }

    public double getPoints() {
	    // Test points win when they are positive.
	    return (pointsTestfrage>0)?pointsTestfrage:getPunkte();
    }
	// Finds the subquestion named "Q" plus the number and scales its grade to the test points:
	// with 4 question points, 8 test points and grade 1 the result is 2; without points or without
	// a match it is 0.
	public double getSubQuestionPoints(int sqnr) {
	    if (getPunkte()!=0) {
            for(SubQuestion sq:getSubQuestions()) if (sq.getName().equals("Q"+sqnr)) {
                if (getPoints()!=getPunkte())
                    return sq.getGrade()*getPoints()/getPunkte();
                else return sq.getGrade(); 
            }
        }
	    return 0;
	}
    
	// Collects the parseable units of all dataset definitions, without a leading "=" or "?" and
	// without the unit one; "=V,?mA" contributes "V,mA", and duplicates across definitions stay.
	public String getDatensatzEinheiten() {
	    String ret = "";
	    for(MoodleDatasetDefinition dsd:getDatasetDefinitions()) {
	        String eh = dsd.getEinheit();
	        for (String e:eh.split("[,;]")) {
	            e = e.trim();
	            if (e.startsWith("=")) e = e.substring(1);
	            if (e.startsWith("?")) e = e.substring(1);
	            try {
	                Einheit.parseEinheit(e);
	                if (!e.equals(Einheit.EINS)) {
	                    if (ret.length()==0) ret=e; 
	                    else ret += ","+e;
	                }
	            } catch (Exception ex) {}
	        }
	    }
	    return ret;
	}
	
	public void setSubQuestions(List<SubQuestion> answers) {this.subQuestions = answers;}
	public String getAbzug() {return abzug;}
	// A number below 1 is a share, so "0.25" gives "25.0%", "25" gives "25.0%", and text like
	// "33%" that is not a number keeps its value with one "%": "33%".
	public String getAbzugInProzent() {
	    try {
	        double abzug = Double.parseDouble(this.abzug);
	        return abzug<1? (abzug*100)+"%": abzug+"%";
	    } catch (Exception e) {
	        String ret = this.abzug.replace("%", "");
	        return ret+"%"; 
	    }
	}
    // Same dirty rule as the other setters.
    public void setAbzug(String abzug) {if (!abzug.equals(this.abzug)) {this.abzug = abzug; setChanged();}}
    public int getHidden() {return hidden;}
    public void setHidden(int hidden) {if (hidden!=this.hidden) {isChanged = true;this.hidden = hidden;}}
    public String getTag() {return tag;}
    public void setTag(String tag) {if (!tag.equals(this.tag)) {this.tag = tag;isChanged = true;}}
	public boolean isChanged() {return isChanged;}
	// Clearing the dirty flag also clears the Maxima change flag, so a freshly loaded question
	// counts as computed.
	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
		if (!isChanged) setMaximaChanged(false);
	}
    public int getNoAutoCorrect() {return noAutoCorrect;}
    public void setNoAutoCorrect(int noAutoCorrect) {if (noAutoCorrect!=this.noAutoCorrect) {isChanged = true;this.noAutoCorrect = noAutoCorrect;}}
    public LueckentextMode getSingle() {return single;}
    public void setSingle(LueckentextMode single) {if (single!=this.single) setChanged();this.single = single;}
    public String getAnswerNumbering() {return answerNumbering;}
    public void setAnswerNumbering(String answerNumbering) {if (!answerNumbering.equals(this.answerNumbering)) setChanged(); this.answerNumbering = answerNumbering;}
    
    // Looks at every stored subquestion, including those not shown for the type.
    public boolean hasKompetenzen() {
        for(SubQuestion sq:subQuestions) if (sq.kompetenzenLink.size()>0) return true;
        return false;
    }

    // True when any subquestion's competence list differs from that of the first one.
    public boolean hasDifferentKompetenzen() {
        String x = getFirstSubquestion().getKompetenzenString();
        for(SubQuestion sq:subQuestions) {
            if (!x.equals(sq.getKompetenzenString())) return true;
        }
        return false;
    }
    
    // Without a competence in the category nothing happens; otherwise each visible subquestion
    // gets exactly one link to it with the category's level.
    public void setKompetenzenToCategory(Category cat,  boolean deleteExisting) {
        if (cat.getKomp()!=null)  {
            for (SubQuestion sq:getSubQuestions()) {
                if (deleteExisting) sq.getKompetenzenLink().clear();
                else {
                    // Without deleteExisting only links to the same competence are removed, so
                    // re-applying the category does not create duplicates.
                    Iterator<KompetenzSubquestion> iter = sq.getKompetenzenLink().iterator();
                    while (iter.hasNext()) {
                        KompetenzSubquestion l = iter.next();
                        if (cat.getKomp().equals(l.kompetenz)) iter.remove();
                    };
                }
                KompetenzSubquestion kl = new KompetenzSubquestion(sq, cat.getKomp(), cat.getLevel());
                sq.getKompetenzenLink().add(kl);
            }
        }
    }

    public void clearAnswers() {
        answers = null;
    }
    
    // The cached list is built on first use and stays until clearAnswers or removeEmptyAnswers.
    public List<Answer> getAnswers() {
        if (answers==null) return getNewAnswers();
        return answers;
    }
    // Collects the answers of all visible subquestions in order, after calling getFirstAnswer on
    // each.
    public List<Answer> getNewAnswers() {
        answers = new ArrayList<>();
        for (SubQuestion sq:getSubQuestions()) {
            sq.getFirstAnswer();
            for (Answer ans:sq.getAnswers()) answers.add(ans);
        }
        return answers;
    }
    public int getUnitGradingType() {return unitGradingType;}
   
    public void setUnitGradingType(int grading) {if (grading!=unitGradingType) setChanged(); unitGradingType = grading;}
   
    public double getUnitPenalty() {return unitPenalty;}
    public void setUnitPenalty(double penalty) {if (penalty!=unitPenalty) setChanged(); unitPenalty = penalty;}
    
    public int getShowUnits() {return showUnits;}
    public void setShowUnits(int units) {if (units!=showUnits) setChanged(); showUnits = units;}

    public int getUnitsLeft() {return unitsLeft;}
    public void setUnitsLeft(int unitsLeft) {if (unitsLeft!=this.unitsLeft) setChanged(); this.unitsLeft = unitsLeft;}
   
    public int getSynchronize() {return synchronize;}
    public void setSynchronize(int sync) {if (sync!=synchronize) setChanged(); synchronize = sync;}
    
    @Override
    public String getMaxima() { return maxima; }
    // A changed Maxima program raises both the dirty flag and the Maxima change flag.
    public void setMaxima(String maxima) { if (!maxima.equals(this.maxima))  {setChanged(); setMaximaChanged(true);this.maxima=maxima;} }
    
    private String getMaximaAngabe() { return maximaAngabe; }
    private void setMaximaAngabe(String maximaAngabe) { if (!maximaAngabe.equals(this.maximaAngabe)) setChanged(); this.maximaAngabe=maximaAngabe; }
    // Stores the constants and the results joined by ";::;" as in "X;::;Y".
    private void setMaximaAngabe(VarHash MaximaConst, VarHash MaximaErg) {
        setMaximaAngabe(MaximaConst+";::;"+MaximaErg);
    }
    // Reads the part before ";::;"; an empty string gives an empty table.
    private VarHash getMaximaConst() { 
        String[] s=maximaAngabe.split(";::;");
        if (s.length>0) return new VarHash(s[0]);
        else return new VarHash();
    }
    // Results exist only when the text has exactly two parts; otherwise an empty table is
    // returned.
    private VarHash getMaximaErg() {
        String[] s=maximaAngabe.split(";::;");
        if (s.length==2) return new VarHash(s[1]);
        else return new VarHash();
    }
    
    public String getResponseFormat() { return responseFormat; }
    // Same dirty rule; null is not accepted.
    public void setResponseFormat(String format) {
        if (!format.equals(responseFormat)) setChanged();
        responseFormat = format;
    }
    
    public int getResponseFieldLines() { return responseFieldLines; }
    public void setResponseFieldLines(int lines) {
        if (lines!=responseFieldLines) setChanged();
        responseFieldLines = lines;
    }

    public int getAttachments() { return attachments; }
    public void setAttachments(int att) {
        if (att!=attachments) setChanged();
        attachments = att;
    }

    public int getUsecase() { return usecase; }
    public void setUsecase(int usecase) {
        if (usecase!=this.usecase) setChanged();
        this.usecase = usecase;
    }
    
    //-------------------------------------------------------------------------
    // MoodleTexte 
    //-------------------------------------------------------------------------
    /**
     * Liefert einen Moodle Text zur gewählten Nr, null wenn nicht vorhanden
     * 0: QuestionText
     * 1: Feedback
     * 2+: QUESTION_SPECIFIC_FEEDBACK 
     */
    private MoodleText getMoodleText(int nr) { 
        // Returns null for a slot that does not exist yet.
        if (moodleTexte.size()<=nr) return null;
        return moodleTexte.get(nr); 
    }
    /**
     * Ändert einen MoodleText (legt ihn an wenn noch nicht vorhanden)
     * 0: QuestionText
     * 1: Feedback
     * 2+: QUESTION_SPECIFIC_FEEDBACK 
     */
    public void setMoodleText(int nr,MoodleText text) { 
        // Missing slots are filled with new texts before the given text is placed.
        if (text!=getMoodleText(nr)) setChanged(); 
        while (moodleTexte.size()<=nr) moodleTexte.add(new MoodleText(this)); 
        // The given text object itself goes into the slot, not a copy.
        moodleTexte.set(nr, text);
    }
    //-------------------------------------------------------------------------
    // 0: QuestionText
    public MoodleText getQuestionText() { return getMoodleText(QUESTIONTEXT); }
    // The dirty check here and in setMoodleText compare the same pair of objects.
    public void setQuestionText(MoodleText questionText) {
        if (questionText!=getQuestionText()) setChanged(); 
        setMoodleText(QUESTIONTEXT, questionText);
    }
    //-------------------------------------------------------------------------
    // 1: GeneralFeedback
    public MoodleText getGeneralFeedback() { return getMoodleText(GENERALFEEDBACK); }
    public void setGeneralFeedback(MoodleText generalFeedback) {
        if (generalFeedback!=getGeneralFeedback()) setChanged(); 
        setMoodleText(GENERALFEEDBACK, generalFeedback); 
    }
    //-------------------------------------------------------------------------
    // 2: QUESTION_SPECIFIC_FEEDBACK 
    public MoodleText getCorrectFeedback() { return getMoodleText(CORRECTFEEDBACK); }
    public void setCorrectFeedback(MoodleText correctFeedback) {
        if (correctFeedback!=getCorrectFeedback()) setChanged(); 
        setMoodleText(CORRECTFEEDBACK, correctFeedback);
    }
    //-------------------------------------------------------------------------
    // 3: QUESTION_SPECIFIC_FEEDBACK
    public MoodleText getPartiallyCorrectFeedback() { return getMoodleText(PARTIALLYCORRECTFEEDBACK); }
    public void setPartiallyCorrectFeedback(MoodleText partiallyCorrectFeedback) {
        if (partiallyCorrectFeedback!=getPartiallyCorrectFeedback()) setChanged(); 
        setMoodleText(PARTIALLYCORRECTFEEDBACK, partiallyCorrectFeedback);
    }



    // Generated accessors through Lombok.
    @Getter
    @Setter
    private double abzugMax=0.0;
    
    public MoodleText getIncorrectFeedback() {
        return getMoodleText(INCORRECTFEEDBACK);
    }
    public void setIncorrectFeedback(MoodleText incorrectFeedback) {
        if (incorrectFeedback!=getIncorrectFeedback()) setChanged();
        setMoodleText(INCORRECTFEEDBACK, incorrectFeedback);
    }
    public MoodleText getHint(int hintnr) {
        // Hint numbers 0 to 19 map to slots 8 to 27; other numbers give null.
        if (hintnr>=0 && hintnr<20) return getMoodleText(HINTS+hintnr);
        return null;
    }
    public List<MoodleText> getHints() {
        ArrayList<MoodleText> ret = new ArrayList<>();
        // Every text from slot 8 to the end is a hint.
        for (int i=HINTS;i<moodleTexte.size();i++) ret.add(moodleTexte.get(i));
        return ret;
    }
    // Numbers outside 0 to 19 are ignored.
    public void setHint(int hintnr, MoodleText hint) {
        if (hintnr>=0 && hintnr<20) {
            if (hint!=getHint(hintnr)) setChanged();
            setMoodleText(HINTS+hintnr, hint);
        }
    }
    public MoodleText getGraderinfo() {
        return getMoodleText(GRADERINFO);
    }
    public void setGraderinfo(MoodleText graderinfo) {
        if (graderinfo!=getGraderinfo()) setChanged();
        setMoodleText(GRADERINFO, graderinfo);
    }
    
    // Raised when the Maxima program or the parser flag changes, cleared with the dirty flag.
    @Transient
    @Getter
    @Setter
    private boolean maximaChanged = false;


    
    // Durchläuft alle verknüpften Listen, damit sie vollständig geladen werden
    public void fullLoad() {
        // Empty loops only walk the lazy lists so they are fetched while the entity is still
        // attached.
        for (SubQuestion q:subQuestions) {
            for (Answer a:q.getAnswers()) {}
        }
        for (MoodleText t:moodleTexte) {
            for (MoodleFile f:t.getFiles()) {}
        }
        for (MoodleDatasetDefinition m:datasetDefinitions) {
        }
    }
    
    public String toStringComplete() {
        String erg = "";
        for (MoodleDatasetDefinition ds: datasetDefinitions ) {
            erg+=ds.toString();
        }
        // Name, all dataset definitions and the parser flag; this is what calcMd5complete hashes.
        return toString()+erg+sendToParser;
    }

    @Override
    public String toString() {
        // The name stands for the question, for example in lists and in calcMd5.
        return name;
    }

    /**
     * Get a collection of images used in the question
     *
     * @return Vector<Image>
     */
    public Vector<Image> getImages() {
        // Images of every file of every text slot.
        Vector<Image> ret = new Vector<>();
        for (MoodleText t : moodleTexte) {
            for (MoodleFile f : t.getFiles()) {
                ret.add(f.getImage());
            }
        }
        return ret;
    }

    public String getUnits() {
        return units;
    }
    public void setUnits(String units) {
        if (!units.equals(this.units)) {
            setChanged();
        }
        this.units = units;
    }

    public List<MoodleUnit> getUnitList() {
        List<MoodleUnit> ret = new ArrayList<>();
        // Each "name:multiplier" pair separated by ";" becomes a unit; "km:1000;m:1" gives two
        // units, and an empty name or multiplier 0 is skipped.
        for (MatchResult r:RegExp.findMatches("([^\\;\\:]+)\\:([^\\;\\:]+)", this.units)) {
            String einheit = r.group(1);
            double wert = Werte.parseWert(r.group(2));
            if (einheit.length()>0 && wert!=0.0) {
                ret.add(new MoodleUnit(einheit, wert));
            }
        }
        return ret;
    }
    
    public void setUnitList(List<MoodleUnit> u) {
        String units = "";
        boolean first=true;
        for (MoodleUnit unit:u) {
            // ";" and ":" are removed from names because they separate the stored pairs; names
            // empty after that are skipped.
            String name = unit.getUnit_name().replaceAll("\\;", "").replaceAll("\\:","");
            if (name.length()>0) {
                if (!first) units = units+";";
                units = units+name+":"+Werte.doubleToString(unit.getMultiplier());
                first=false;
            }
        }
        setUnits(units);
    }

    public String getPlugins() {
        return plugins_2;
    }
    
    // The plugin list is dropped so the next access parses it again, and the plugin change flag is
    // raised.
    public void setPlugins(String plugins) {
        if (!plugins.equals(this.plugins_2)) {
            this.plugins_2=plugins;
            pluginList=null;
            setChanged();
            setPluginChanged(true);
        }
    }
    
    public LinkedHashMap<String, QuestionPlugin> getPluginList() {
        // The list is parsed on first access.
        if (pluginList==null) loadPlugins();
        return pluginList;
    }
    
    public LettoPlugin getPlugin(String name) {
        HashMap<String, QuestionPlugin> plist = getPluginList();
        if (plist.containsKey(name)) {
            return plist.get(name);
        }
        return null;
    }
    
    // Adds a plugin whose name and type are both the given text, with empty settings; only the
    // parsed list changes, plugins_2 keeps its text, and a failure to create it is ignored.
    public void addPlugin(String plugin) {
        if (!getPluginList().containsKey(plugin)) {
            try {
                QuestionPlugin pluginClass = QuestionPlugin.newPlugin(plugin, plugin, "");
                pluginList.put(plugin, pluginClass);
            } catch (RuntimeException e) {
            }
        }
    }
    
    /**
     * Berechnet das Ergebnis
     * @param ds  Datenset für das das Ergebnis gelten soll
     * @param loesung zu berechnende Lösung
     * @param zielEinheit Ziel-Einheit, welche besagt wie das Ergebnis auszusehen hat
     * @param toleranz bei welcher Toleranz wird das Ergebnis als richtig akzeptiert
     * @return      das Ergebnis
     */
    public CalcErgebnis GetLoesung(VarHash ds,
                String loesung,
                ZielEinheit zielEinheit,
                CalcToleranz toleranz) {
        // Calculates one answer formula for the given variables and checks the result against the
        // target unit's mode.
        CalcErgebnis erg=null;
        CalcParams cp = new CalcParams(zielEinheit.getOptmodeLoesung(), CalcParams.CALCMODE.LOESUNG, toleranz, this, true, useSymbolicMode);
        try {
            // The target unit picks the variables it needs from ds.
            VarHash vars = zielEinheit.getVars(ds);

            // Results of earlier subquestions, stored under names like Q0 and Q12, are copied in
            // when missing, so a formula can build on them.
            for (String s:ds.keySet()) {
                if (s.matches("^Q\\d+$")) {
                    if (!vars.containsKey(s)) {
                        vars.putGet(ds,s);
                    }
                }
            }
            // Maxima constants are added last.
            vars.addHashtableCalcErgebnis(getMaximaConst());
            cp=cp.setVars(vars);
            // Symbolic mode is on for search patterns or when the question uses it.
            cp=cp.setSymbolicMode(zielEinheit.isSuchMuster() || useSymbolicMode);
            // Any exception becomes a calculation error instead of leaving the method.
            erg = ParserCache.getCache().calculate(loesung, vars, cp);
        } catch (Exception e) {
            erg = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
        }
        // Checked after the calculation so a timer can stop a long computation here.
        LettoTimer.checkInterrupt();
        // The result type must fit the target mode; otherwise the result becomes an error with a
        // message naming what was expected.
        switch (zielEinheit.getMode()) {
        // Colours need a real number, which is turned into a double; complex values fail.
        case COLOR:
            if ((erg == null) || !(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Ergebnis ist nicht als Farbcode interpretierbar!");
            } else {  //erg instanceof CalcNumerical)
                if (erg instanceof CalcComplexEinheit || erg instanceof CalcComplex){
                    erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"komplexe Zahl ist nicht als Farbcode interpretierbar!");
                } else {
                    erg = new CalcDouble(erg.toDouble());
                }
            }
            break;
        // Binary, IP, long and hex modes need an integer.
        case BIN:
        case IP:
        case LONG:
        case HEX:
            if ((erg == null) || !(erg instanceof CalcLong)){
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl sein!");
            }
            break;
        // Rational mode accepts integers and fractions of integers.
        case RATIONAL:
            if ((erg == null) || !(erg instanceof CalcLong || erg instanceof CalcRational)){
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!");
            }
            break;
        // Float mode needs a number without a unit; a null result fails the first check.
        case FLOAT:
            if (!(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            if (erg instanceof CalcPhysical) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
            }
            break;
        case NORMAL:
            if (erg == null) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            break;
        // Unit mode needs a numerical result.
        case EINHEIT:
            if (!(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            break;
        }

        
        // When the result does not fit the search pattern it is computed once more from a fresh
        // variable selection with the Maxima constants only; if that does not fit either, the
        // error shows "result<->pattern".
        if (zielEinheit.isSuchMuster()) {
            if (!zielEinheit.testSchuelereingabeSuchmuster(erg.toString())) {
                try {
                    VarHash vars = zielEinheit.getVars(ds);
                    vars.addHashtableCalcErgebnis(getMaximaConst());
                    erg = ParserCache.getCache().calculate(loesung, vars, cp);
                    if (!zielEinheit.testSchuelereingabeSuchmuster(erg.toString())) {
                    	erg = new CalcError(CalcError.Fehler.MUSTERFEHLER,erg.toString() + "<->" + zielEinheit.getSuchmuster());
                    } 
                } catch (Exception e) {
                	erg = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
                }
            }
        }
        // The target unit gets the dataset definitions and is attached to the result.
        zielEinheit.addDatasets(getLettoDatasetDefinitions());
        erg = erg.setZielEinheit(zielEinheit);
        return erg;
    }

    public boolean isSendToParser() {
        return sendToParser;
    }

    // A change of the engine raises the dirty flag and the Maxima change flag, as setMaxima does.
    public void setSendToParser(boolean sendToParser) {
        if (sendToParser!=this.sendToParser) {
            setChanged();
            this.sendToParser=sendToParser;
            setMaximaChanged(true);
        }
    }

    // Same dirty rule as the other setters.
    public void setStreng(boolean streng) {
        if (streng!=this.streng) {
            setChanged();
            this.streng=streng;
        }
    }

    public boolean isUseSymbolicMode() {
        return useSymbolicMode;
    }

    // Same dirty rule as the other setters.
    public void setUseSymbolicMode(boolean useSymbolicMode) {
        if (useSymbolicMode!=this.useSymbolicMode) setChanged();
        this.useSymbolicMode=useSymbolicMode;
    }

    // Same dirty rule as the other setters.
    public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
        if (shuffleAnswers!=this.shuffleAnswers) setChanged();
        this.shuffleAnswers=shuffleAnswers;
    }

    // Creates or completes a dataset definition for every "{name,unit}" found in text.
    public void extractDatasets(String text, Variable variable) {
        if (text==null) return;
        // Suche Variablen in der Angabe
        Matcher matcher = extractVariables.matcher(text);
        while (matcher.find()) {
            String VariablenName = matcher.group("var");
            if (VariablenName!=null) {
                // A leading "=" is removed, so "{R,=kOhm}" and "{R,kOhm}" name the same unit.
                String EH = matcher.group("EH")!=null?matcher.group("EH"):"";
                if (EH.startsWith("=")) EH = EH.substring(1);
                MoodleDatasetDefinition ds = getDataset(VariablenName);
                // Parsen der Einheit, bei einem Fehler wird die Einheit des Datasets geprüft
                try  {
                    // Units are given as a comma list; complex mode keywords are kept as written
                    // and every other part becomes the SI base unit of the parsed unit.
                    String [] ex = EH.split(",");
                    EH = null;
                    for (String exx:ex) {
                        boolean ok=false;
                        for (ZielEinheit.COMPLEXMODE m:ZielEinheit.COMPLEXMODE.values()) {
                            if (m.toString().equals(exx.trim())) {
                                ok=true;
                                if (EH!=null) {
                                    EH+=","+exx;
                                } else {
                                    EH=exx;
                                }
                            }
                        }
                        if (!ok) {
                            if (EH!=null) {
                                EH+=",";
                            } else {
                                EH="";
                            }
                            EH+=EinheitenParser.parseSIEinheit(exx).getSIGrundEinheit().toString();
                        }
                    }
                    // A marker without unit leaves EH empty.
                    if  (EH==null) EH="";
                    // A new name gets a definition; an existing definition only takes the unit
                    // when it has none.
                    if (ds==null) {
                        addDataset(VariablenName, EH, variable);
                    } else if (ds.getEinheit()==null || ds.getEinheit().isEmpty()) {
                        ds.setEinheit(EH);
                    }
                } catch (Exception e) {
                    // When the unit cannot be read, a new name gets a definition without unit; for
                    // an existing one its own unit parts are parsed, and if one fails its unit is
                    // cleared.
                    if (ds==null) {
                        addDataset(VariablenName, "", variable);
                    } else {
                        try  {
                            String [] ex = ds.getEinheit().split(",");
                            for (String exx:ex) {
                                if (exx.startsWith("=")) exx=exx.substring(1);
                                boolean ok=false;
                                for (ZielEinheit.COMPLEXMODE m:ZielEinheit.COMPLEXMODE.values()) {
                                    if (m.toString().equals(exx.trim())) {
                                        ok=true;
                                    }
                                }
                                if (!ok) {
                                    if (EH!=null && EH.length()>0) {
                                        EH+=",";
                                    } else {
                                        EH="";
                                    }
                                    EinheitenParser.parseSIEinheit(exx);
                                }
                            }
                        } catch (Exception ex) {
                            ds.setEinheit("");
                        }
                    }                           
                }
            }
        }
    }

    /**
     * Entferne Einheiten aus dem Angabetext
     */
    public void removeEinheitFromDatasets() {
        // Rewrites the unit part of every variable marker in the question text.
        String text = getQuestionText().getText();
        if (text==null) return;
        // Suche Variablen in der Angabe
        Matcher matcher = extractVariables.matcher(text);
        StringBuffer s = new StringBuffer();
        while (matcher.find()) {
            String EH = matcher.group("EH")!=null?matcher.group("EH"):"";
            String var = matcher.group("var");
            // "{var,=unit}": when the unit's dimension differs from the dataset's unit the marker
            // becomes "{var}"; otherwise, or when the dataset has no unit, it stays as written.
            if (EH.startsWith("=")) {
                try  {
                    // A missing dataset for var throws inside the try, so the marker stays
                    // unchanged.
                    Einheit eh = EinheitenParser.parseSIEinheit(EH.substring(1));
                    String dsEH = getDataset(var).getEinheit();
                    if (dsEH!=null && !dsEH.isEmpty()) {
                        Einheit dsEinheit = EinheitenParser.parseSIEinheit(dsEH);
                        if (!eh.equalsDimension(dsEinheit)) {
                            String repl = EH.isEmpty()?matcher.group():matcher.group("pre")+"{"+var+"}";
                            matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                        }
                    }
                } catch (Exception e) {

                }
            } else {
                Einheit einh;
                try  {
                    einh=EinheitenParser.parseSIEinheit(EH);
                    // A unit that is not its own SI base unit becomes "{var,=unit}", a base unit
                    // just "{var}"; a unit that cannot be read also becomes "{var}".
                    if (!einh.getSIGrundEinheit().equals(einh)) {
                        var = var+",="+EH;
                    }
                    einh = einh.getSIGrundEinheit();
                    String repl = EH.isEmpty()?matcher.group():matcher.group("pre")+"{"+var+"}";
                    matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                } catch (Exception e) {
                    String repl = matcher.group("pre")+"{"+var+"}";
                    matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                }
            }
        }
        // Text after the last marker and markers left unchanged are copied through by appendTail.
        matcher.appendTail(s);
        getQuestionText().setText(s.toString());
    }

    /**
     * Prüfe, ob die Datasets in der Frage verwendet werden, wenn nicht
     * lösche die Datasets
     */
    public void Del_DS() {
        // Deletes dataset definitions that nothing uses.
        Question q=this;
        // suche alle Variablen im Antworttext
        HashSet<String> found = new HashSet<>();
        // Names used in formulas of CALCULATED and BOOLSCH answers count as used.
        for (SubQuestion subQ:q.getSubQuestions()) {
            if (subQ.getMode()==SQMODE.CALCULATED || subQ.getMode()==SQMODE.BOOLSCH) {
                for (Answer a:subQ.getAnswers()) {
                    String Loesung = a.getText();
                    try {
                        // Formulas that cannot be read add nothing.
                        HashSet<String> vars = Calculate.calculateUsedVars(Loesung);
                        found.addAll(vars);
                    } catch (Exception e) {

                    }
                }
            }
        }

        // suche alle Variablen im Angabetext
        String Angabe = q.getQuestionText().getText();
        // Names of variable markers in the question text count as used.
        Matcher matcher = extractVariables.matcher(Angabe);
        while (matcher.find()) {
            String var = matcher.group("var");
            if (!found.contains(var)) found.add(var);
        }
        // Variables of every plugin count as used.
        HashMap<String,QuestionPlugin> plugins = q.getPluginList();
        for (String key:plugins.keySet()) {
            QuestionPlugin pi=plugins.get(key);
            for (String v:pi.getVars()) {
                found.add(v);
            }
        }

        //sind die Datasets in der Frage vorhanden, wenn nicht lösche
        Vector<MoodleDatasetDefinition> delDatasets = new Vector<>(); 
        for (MoodleDatasetDefinition ds:q.getDatasetDefinitions()) {
            if (!found.contains(ds.getName())) {
                boolean maximafound=false;
                // A dataset not found so far is still kept when a Maxima result or an answer
                // result refers to it; this needs loadDataset to have set varsMaxima.
                for (String key:getVarsMaxima().keySet()) {
                    if (getVarsMaxima().getErgebnis(key).containsVar(ds.getName())) {
                        maximafound=true;
                    }
                }
                for (SubQuestion sq:getSubQuestions()) {
                    for (Answer a:sq.getAnswers()) {
                        CalcErgebnis e=a.getErg();
                        if (e!=null) {
                            if (e.containsVar(ds.getName())) {
                                maximafound=true;
                            }
                        }
                    }
                }
                if (!maximafound) delDatasets.add(ds);
            }
        }
        // Removing a definition marks the question changed.
        if (delDatasets.size()>0) {
            q.getDatasetDefinitions().removeAll(delDatasets);
            q.setChanged(true);
        }
    }

    public String getQuestionInfo() {
        return questionInfo;
    }

    // Same dirty rule as the other setters.
    public void setQuestionInfo(String questionInfo) {
        if (!questionInfo.equals(this.questionInfo)) {
            isChanged=true;
            this.questionInfo=questionInfo;
        }
    }

    // Needs a loaded dataset; returns null for unknown names.
    public CalcErgebnis getVar(String name) {
        if (vars.containsKey(name)) return vars.getErgebnis(name);
        return null;
    }

    @Override
    public CalcErgebnis getVarMaxima(String name) {
        // Maxima results come first; non-numerical ones are evaluated with the current constants
        // and dataset values; otherwise the name is looked up in cvars.
        VarHash me = getMaximaErg();
        if (me.containsKey(name)) {
            CalcErgebnis e = me.getErgebnis(name);
            if (!e.isNumeric()) {
                e = e.optimize(cvars, new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA));
            }
            return e;
        }
        if (cvars.containsKey(name)) return cvars.getErgebnis(name);
        return null;
    }

    public boolean isAddDocumentsPossible() {
        return addDocumentsPossible;
    }

    public void setAddDocumentsPossible(boolean addDocumentsPossible) {
        if (addDocumentsPossible!=this.addDocumentsPossible) {
            isChanged=true;
            this.addDocumentsPossible=addDocumentsPossible;
        }
    }
    
    /**
     * Text mit angewendeten Plugins im gewünschten Ausgabeformat
     */
    public String getHtmlText(String txt, Boolean dblClick) {
        // HTML output with plugins applied and images inserted.
        return getHtmlText(txt, dblClick, HTMLMODE.HTML);
    }
    public String getHtmlText(String txt, Boolean dblClick, HTMLMODE output) {
        // Plugins and HTML conversion run first; images are inserted after that.
        txt=getAngabeMitZahlen(txt,output);
        // Images are taken from the files of the question text.
        return insImg(txt, getQuestionText(), dblClick);
    }
        
    /**
     * Wendet die Plugins auf die Angabe an und wandelt sie in das Ausgabeformat um
     *
     * @param Angabe
     * @param output Ausgabeformat
     * @return Angabe mit ersetzten Plugin-Bereichen und Zahlen
     */
    private final String getAngabeMitZahlen(String angabe) {
        // HTML output by default.
        return getAngabeMitZahlen(angabe, HTMLMODE.HTML);
    }
    private final String getAngabeMitZahlen(String Angabe, HTMLMODE output) {
        // Each plugin may first change the whole text.
        HashMap<String,QuestionPlugin> pList = getPluginList();
        for (String key:pList.keySet()) {
            Angabe=pList.get(key).modifyAngabeTextkomplett(Angabe, this);
        }
        // Plugin-Bereiche [PI name]...[/PI name] ersetzen
        for (String key:pList.keySet()) {
            // The greedy vorher group makes each match take the last region of that plugin; its
            // content is replaced by the plugin's output.
            Matcher m = Pattern.compile("^(?<vorher>.*)\\[PI\\s"+key+"\\](?<inhalt>.+)\\[\\/PI\\s"+key+"\\](?<nachher>.*)$",
                Pattern.MULTILINE | Pattern.DOTALL).matcher(Angabe);
            while (m.find()) {
                String vorher = m.group("vorher");
                String inhalt = m.group("inhalt");
                String nachher = m.group("nachher");
                Angabe=vorher+pList.get(key).modifyAngabe(inhalt, this)+nachher;
            }
        }

        // Then the text is converted to the target format with the question's files and the
        // evaluated variables of the dataset.
        HTMLmain n = new HTMLmain(Angabe, HTMLParser.HTMLPARSEMODE.GUI);
        List<LettoFile> files = getQuestionText().getLettoFiles();
        return n.toString(output, files, this, this.mvars, true);
    }



    // Splices the HTML of the plugins found in t into the text, walking the found plugins by
    // position.
    private static String insPlugins(String t, Question question, boolean dblClick) {
        List<PluginInfo> pluginInfos = PluginInfo.searchForPlugins(t, question);
        String erg = "";
        int start = 0;
        // For a plugin from 2 to 6 in "ab[P1]cd" the result is "ab", the plugin HTML, then "cd".
        for (int i = 0; i < pluginInfos.size(); i++) {
            PluginInfo info = pluginInfos.get(i);
            int end = info.posStart;
            erg = erg + t.substring(start, end);
            // A PIA plugin keeps its inner text between startPluginMsg and endPluginMsg, and
            // plugins inside its range are rendered in place.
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
                // Any other plugin is replaced by its HTML as a whole.
                erg = erg + info.toHtml(question, dblClick);
            }
            // The next copy starts after the current plugin.
            start = info.posEnd;
        }
        erg = erg + t.substring(start);
        return erg;
    }

    private String insImg(String Angabe, MoodleText t, Boolean dblClick) {
        try {
            // Encoded quotes are decoded before plugin markers are searched.
            Angabe = Angabe.replaceAll("\\&quot;", "\"");
            Angabe = insPlugins(Angabe, t.getParent(), dblClick);
            Matcher matcher = imgPattern.matcher(Angabe);
            StringBuffer buffer = new StringBuffer();
            while (matcher.find()) {
                String ImgNr = matcher.group("nr");
                // A tag without a number gets -1. It and an index without a file leave their tag
                // unreplaced, and appendTail copies it through.
                Integer i = ImgNr == null ? -1 : Integer.parseInt(ImgNr);
                // An index with a file is replaced by the web image of that file.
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
            // Any error is reported and an empty string returned.
            Msg.err("Fehler beim Einfügen eines Bildes", e.getMessage());
        }
        return "";
    }

    // Joins the pupil's answer texts of the subquestions with splitCloze.
    public String getAnswerText() {
        StringBuilder t = new StringBuilder();
        boolean empty = true;
        int sqAnz = 1;
        // Cloze types use every subquestion, essays two (text and image), all others only the
        // first.
        if (questionType.equals(QuestionType.MoodleCloze) || questionType.equals(QuestionType.MoodleClozeCalc)) sqAnz = subQuestions.size();
        if (questionType.equals(QuestionType.MoodleEssay)) sqAnz = 2;
        for (int i=0; i<sqAnz; i++) {
            SubQuestion sq = subQuestions.get(i);
            if (i> 0) t.append(splitCloze);
            String x = sq.getAnswerTextSubQuest();
            if (!Cmd.isEmpty(x)) empty = false;
            t.append(x);
        }
        // When every part is empty the result is "", otherwise it starts with "inp:"; cloze
        // answers "5", "" and "V" give "inp:5<c><c>V".
        if (empty) return "";
        return "inp:" + t.toString();
    }

    // Attaches a pupil answer and spreads its text and scores over the subquestions.
    public void setAnswers(TestAntwort a) {
        testAntwort = a;
        for (SubQuestion sq : getSubQuestions()) {
            sq.setAnswerTextSubQuest("");
        }
        // With no answer only the cleared texts remain.
        if (a == null) return;
        // A first subquestion with one answer is created when missing.
        if (getSubQuestions().size() < 1) getSubQuestions().add(new SubQuestion(this));
        if (getSubQuestions().get(0).getAnswers().size() < 1) {
            Answer ans = new Answer(getSubQuestions().get(0));
            getSubQuestions().get(0).getAnswers().add(ans);
        }
        String answerText = a.getEingabe();
        if (answerText == null) return;
        if (answerText.length() == 0) return;
        int i = 0;
        boolean newInput = false;
        // The prefixes "inp:" and "answered" are removed before splitting.
        answerText = answerText.replaceAll("^inp:", "");
        answerText = answerText.replaceAll("^answered", "");
        // split drops trailing empty parts, so "5<c><c>" gives one part; a count different from
        // the subquestions takes the texts from the per-subquestion answers instead.
        if (answerText.split(splitCloze).length != subQuestions.size()) newInput = true;
        for (TestAnswerSubQuestion sub : a.getAntwortenSubquestions()) {
            SubQuestion sq = sub.getSubQuestion();
            Score sc = sub.getScored();
            // Teacher scores are mapped by points: with 2 expected, 1.97 is above 1.96 and counts
            // right, 0.01 wrong, and 1 partly right.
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
            // An error here switches back to the split text and stops going through the parts.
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
            // Parts are given to the subquestions by position; missing parts become empty.
            String[] erg = answerText.split(splitCloze);
            for (SubQuestion sq : getSubQuestions()) {
                sq.setAnswerTextSubQuest((erg.length > i) ? erg[i] : "");
                i++;
            }
        }
        // An essay's second part, if any, goes to the image subquestion.
        if (questionType.equals(QuestionType.MoodleEssay)) {
            try {
                String[] erg = answerText.split(splitCloze);
                subQuestions.get(1).setAnswerTextSubQuest(erg[1]);
            } catch (Exception e) {
            }
        }
    }

    public String getFeedbackSq(SubQuestion sq) {
        if (sq == null) return "";
        if (testAntwort == null) return "";
        // Feedback of the attached answer for this subquestion, passed through plugins and HTML
        // conversion.
        TestAnswerSubQuestion tas = testAntwort.getAntwortenSubquestionsForSq(sq);
        return getAngabeMitZahlen(tas.getScoreText());
    }

    public List<String> getAnswerTexte() {
        // Built once: distinct answer texts in shuffled order.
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

    // Clones of the first subquestion's answers with n random swaps; n = 0 keeps the order, and a
    // swap of a position with itself changes nothing.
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
        // The greedy first group finds the last "[Qn]" marker, so the text is cut from the end.
        Pattern p = Pattern.compile("^(.*)\\[(Q\\d+)\\](.*)$", Pattern.MULTILINE + Pattern.DOTALL);
        Matcher m;
        Vector<String> subText = new Vector<String>();
        Vector<SubQuestion> subQuestions = new Vector<SubQuestion>();
        // "a [Q0] b [Q1] c" gives texts "a ", " b ", " c" and subquestions Q0 and Q1 in order.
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
            // A name without a subquestion becomes an empty TEXT part.
            if (sqx == null) {
                sqx = new SubQuestion(this);
                sqx.setMode(SQMODE.TEXT);
            }
            subQuestions.insertElementAt(sqx, 0);
        }
        // What is left before the first marker is the leading text.
        subText.insertElementAt(textQ, 0);
        String text = "";
        int i;
        // Texts and parts alternate; the last text closes the result.
        for (i = 0; i < subQuestions.size(); i++) {
            text = text + subText.get(i);
            text = text + subQuestions.get(i).toClozeString();
        }
        text = text + subText.get(i);
        return text;
    }

    // Turns every bracket tag in text into a subquestion and the text into one with [Qn] markers;
    // the subquestion list is replaced.
    public String setSubQuestionsFromText(String text) {
        text = HTMLtool.XMLToString(text);
        // Tags are taken from the end; brackets escaped with a backslash are not tags.
        Pattern p = Pattern.compile("^(|.*[^\\\\])\\[(.*[^\\\\])\\](.*)$", Pattern.MULTILINE + Pattern.DOTALL);
        Vector<String> subText = new Vector<String>();
        Vector<String> subQuestions = new Vector<String>();
        Matcher m;
        String suftext = "";
        while ((m = p.matcher(text)).find()) {
            String pre = m.group(1);
            String tag = m.group(2);
            String suf = m.group(3);
            // Image, listing, link and plugin tags stay in the text.
            if (tag.matches("^IMG\\d+$") || tag.matches("^\\/?listing.*") || tag.matches("^\\/?LINK.*") || tag.matches("^\\/?PI.*")) {
                text = pre;
                suftext = "[" + tag + "]" + suf + suftext;
            } else {
                // "x [A] y" gives the text "x [Q0] y" and a subquestion built from "A".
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
            // Escaped brackets become plain brackets in the result.
            textQ = textQ + subText.get(i).replaceAll("\\\\\\[", "[").replaceAll("\\\\\\]", "]");
            SubQuestion sq = SubQuestion.ClozeStringToSubQuestion(this, subQuestions.get(i));
            sq.setId(0L);
            // Subquestions are named Q0, Q1 and so on in text order and get id 0, so they are
            // stored as new rows.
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

    // Exact name match among the visible subquestions; null or blank names give null.
    public SubQuestion findSubQuestion(String name) {
        if (name == null) return null;
        if (name.trim().length() == 0) return null;
        for (SubQuestion qx : this.getSubQuestions()) {
            if (name.equals(qx.getName())) return qx;
        }
        return null;
    }

    public Vector<String> getDatasetNames() {
        Vector<String> names = new Vector<String>();
        for (MoodleDatasetDefinition x : getDatasetDefinitions()) {
            names.add(x.getName());
        }
        // Sorted alphabetically.
        Collections.sort(names);
        return names;
    }

    // One above the highest trailing number of any subquestion name; Q0, Q3 and Qimg give 4, no
    // numbers give 0.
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

    // Stops right after the first removal, so the loop does not go on over a changed list.
    public void delSubQuestion(String name) {
        for (SubQuestion sq : this.getSubQuestions()) {
            if (sq.getName().equals(name)) {
                this.getSubQuestions().remove(sq);
                break;
            }
        }
    }

    // A negative nr takes the next free number.
    public String insSubQuestion(int nr, SQMODE question_mode, Kompetenz komp, Level level, String toleranz, String answerProzent) {
        if (nr < 0) nr = getFreeQuestNr();
        SubQuestion new_q = new SubQuestion(this);
        new_q.setMode(question_mode);
        String name = "Q" + nr;
        new_q.setName(name);
        // The new subquestion is worth 1 point and has one answer with the given fraction and
        // tolerance.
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
        // The returned marker goes into the question text.
        return "[" + name + "] ";
    }

    // Smallest item count of all dataset definitions, 0 without any; counts 40, 25 and 30 give 25.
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
        // Computed once and kept.
        if (maxAnzDatasets == null) setMaxAnzDatasets();
        return maxAnzDatasets.intValue();
    }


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

    // -1 makes loadDataset rebuild, and the test dataset is reset.
    public void reloadDataset() {
        int ds = dsNr;
        dsNr = -1;
        loadDataset(ds, "");
    }

    public void loadDataset(int dsNr, String testDataset) {
        // Skips the rebuild when the number and the test dataset (both null or equal) are the same
        // and all tables exist.
        if (this.dsNr == dsNr && (testDataset == null && this.testDataset == null || this.testDataset != null && testDataset != null && this.testDataset.equals(testDataset)) && consts != null && vars != null && cvars != null && mvars != null && einheiten != null)
            return;

        this.dsNr = dsNr;
        this.testDataset = testDataset;
        //***************************************************************
        // Datensätze-Variablen aktualisieren
        //***************************************************************
        if (konstanteMitProzent) consts = new VarHash();
        else consts = Calculate.getConstants(Calculate.CONST.PHYSIC);
        // vars holds the values of dataset dsNr.
        vars = new VarHash();
        // Given values are written after the dataset values, so they replace those with the same
        // names.
        getWerte(vars, dsNr);        // die Variablen zum  Datensatz holen

        // einen vorgegebenen Datensatz (im XML String) laden
        if (testDataset != null && !testDataset.isEmpty())
            ladeAngabeWerte(testDataset, vars);    // einen DS (aus der Angabe (XML String)) ins vars laden.

        // cvars = constants plus dataset values.
        cvars = new VarHash();
        cvars.addHashtableCalcErgebnis(consts);
        cvars.addHashtableCalcErgebnis(vars);

        // The last Maxima run's constants and results are read from maximaAngabe.
        VarHash mc = getMaximaConst();
        VarHash mv = getMaximaErg();

        //***************************************************************
        // Maxima
        //***************************************************************

        varsMaxima = new VarHash();
        // varsMaxima holds the Maxima constants and each result with the constants inserted.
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
        // mvars holds cvars plus each Maxima result evaluated for this dataset; it must come after
        // varsMaxima and cvars.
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

    // Empty before any dataset is loaded.
    public String getTestDataset() {
        if (vars == null) return "";
        return vars.toString();
    }

    // ************************************************
    // ******************* Plugins ********************
    // ************************************************
    public void loadPlugins() {
        // Replaces the plugin list with one parsed from plugins_2.
        pluginList = QuestionPlugin.loadPlugins(plugins_2);
    }


    // ************************************************************************************
    // ******************************** Ergebnisse berechnen ******************************
    // ************************************************************************************



    public void calcResults() {
        // Constants and dataset values only; Maxima results are not included.
        VarHash vars = new VarHash();
        for (String v : consts.keySet()) vars.putGet(consts, v);
        for (String v : this.vars.keySet()) vars.putGet(this.vars, v);
        // Each subquestion's result is registered under its name afterwards, unless that name is
        // already a variable, so later subquestions can build on earlier ones.
        for (int j = 0; j < getSubQuestions().size(); j++) {
            SubQuestion sq = getSubQuestions().get(j);
            sq.setErg(new CalcString("")); // Init
            boolean useFolgefehlerVar = !vars.containsKey(sq.getName());
            double frac = 0;
            if (sq.getMode() == SQMODE.MULTICHOICE) 
                sq.setErg(new CalcString(""));
            // With fractions 50, 100 and 100, the second answer gives the result, since a later
            // answer only wins with a strictly higher fraction.
            for (int a = 0; a < sq.getAnswers().size(); a++) {
                Answer an = sq.getAnswers().get(a);
                ZielEinheit ze = new ZielEinheit();

                try {
                    ze = an.getZielEinheit();                 // Einheit der Antwort
                    try {
                        CalcErgebnis erg;
                        String textanswer;
                        switch (sq.getMode()) {
                            // Multiple choice results are all correct texts joined by
                            // SubQuestion.SPLIT.
                            case MULTICHOICE:
                                an.setErg(new CalcString(an.getText()));    // für nicht Physik
                                textanswer = an.getText();
                                if (an.getFraction() > 0) {
                                    if (sq.getErg().toStringUnquoted().trim().length() == 0)
                                        sq.setErg(new CalcString(textanswer));
                                    else sq.setErg(new CalcString(sq.getErg().toStringUnquoted() + SubQuestion.SPLIT + textanswer));
                                }
                                break;
                            // Text modes use the text of the answer with the highest fraction.
                            case SINGLECHOICE:
                            case REGEXP:
                            case TEXT:
                            case FREITEXT:
                            case IMAGE:
                                erg = new CalcString(an.getText());
                                an.setErg(erg);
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
                                    an.setErg(new CalcString("Antwort konnte nicht berechnet werden"));
                                }
                                break;
                            case BOOLSCH:
                                // BOOLSCH uses an empty target unit.
                                erg = GetLoesung(vars, an.getText(), new ZielEinheit(), an.getToleranz());
                                an.setErg(erg);
                                if (an.getFraction() > frac) {
                                    frac = an.getFraction();
                                    sq.setErg(erg);
                                }
                                break;
                            // Matching builds pairs from the subquestion result and each answer's
                            // stored result, restarting with the first answer.
                            case ZUORDNUNG:
                                textanswer = sq.getErg().toString() + " " + an.getErg().toString();
                                if (a == 0)
                                    sq.setErg(new CalcString(textanswer));
                                else
                                    sq.setErg(new CalcString(sq.getErg().toStringUnquoted() + SubQuestion.SPLIT + textanswer));
                                break;
                        }
                    } catch (Exception e) {
                        // Errors put a message into the answer result; the other answers are still
                        // evaluated.
                        an.setErg(new CalcString("Antwort konnte nicht berechnet werden"));
                    }
                } catch (Exception ex) {
                    an.setErg(new CalcString("ZielEinheit falsch! Antwort konnte nicht berechnet werden"));
                }

            }
            // Only names that are not variables are registered.
            if (useFolgefehlerVar) vars.put(sq.getName(), sq.getErg());
        }
    }



    //Loads questionText and Text of Answers and rebuilds the ClozeQuestions
    public void loadTexte() {
        // Each subquestion fixes its order first.
        for(SubQuestion sub : getSubQuestions()) {
            sub.reihenfolgeFestlegen();
        }

        clozeQuestions = new Vector<ClozePart>();
        String text = getQuestionText().getText().trim();
        // The question text goes through plugins and the HTML conversion before it is split at the
        // markers.
        text = getAngabeMitZahlen(text);
        Matcher matcher = qPattern.matcher(text);
        int start = 0;
        Vector<String> listSubquestions = new Vector<String>();
        while (matcher.find()) {
            String t = text.substring(start, matcher.start()).trim();
            t = insImg(t, getQuestionText(), false).trim();      // '<p>' hinzufuegen
            String name = matcher.group("name");
            SubQuestion sq = null;
            // A marker used a second time gets a red notice and no subquestion.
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
                    // A marker without subquestion gets a red notice.
                    t = t + "<p><strong><span style=\"color:#ff0000\">Die Teilfrage " + matcher.group("name") + " existiert nicht</span></strong></p>";
                    clozeQuestions.add(new ClozePart(t, null));
                }
            }
            start = matcher.end();
        }
        // Text after the last marker becomes a last part without subquestion.
        String rest = text.substring(start);
        if (rest.trim().length() > 0) {
            String t = insImg(rest, getQuestionText(), false);
            clozeQuestions.add(new ClozePart(t, null));
        }

        Pattern p = Pattern.compile("(?<txt>.*?)\\[Q\\d+\\]",  Pattern.DOTALL );

        // COMBINED FEEDBACK
        text = getGeneralFeedback().getText();
        //nur den Text vor dem ersten [Q ... ] nehmen
        Matcher m1 = p.matcher(text);
        // The general feedback text before the first "[Qn]" is the feedback of the whole question.
        text = m1.find() ? m1.group("txt") : text;

        text = getAngabeMitZahlen(text);
        text = insImg(text, getGeneralFeedback(),false).trim();
        HTMLmain htmlnode = new HTMLmain(text, HTMLParser.HTMLPARSEMODE.GUI);
        textFeedback = htmlnode.toString(HTMLMODE.GUI,null,null,-1);

        // PER SUBQUESTION FEEDBACK
        for (SubQuestion sq : subQuestions) {
            // The text after a subquestion's marker up to the next marker is its feedback; "Gut.
            // [Q0] Ohm beachten [Q1] Volt" gives "Gut. ", "Ohm beachten" and "Volt".
            Pattern sqFeedbackPattern = Pattern.compile("\\[" + sq.getName() + "\\](?<txt>.*?)(\\[Q\\d+\\]|$)", Pattern.DOTALL);
            m1 = sqFeedbackPattern.matcher(getGeneralFeedback().getText());
            String feedb = m1.find() ? m1.group("txt") : "";
            feedb = insImg(feedb,getGeneralFeedback(),false).trim();
            sq.setTextFeedback(feedb);
        }

        boolean dblClick = true;
        for (SubQuestion sq: subQuestions) {
            for (Answer a: sq.getAnswers()) {
                // Answers of SINGLECHOICE parts are converted to plain text, all others to HTML.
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
        // Keeps the answer for later use by getPointsAntwort and getFeedbackSq.
        this.testAntwort = testAntwort;

        // ESSAY
        if(questionType == QuestionType.MoodleEssay) {
            // Essays are not scored automatically.
            return new ScoreInfo(0D,getPunkte(), Score.NotScored);
        }
        if(questionType == QuestionType.MoodleClozeCalc || questionType == QuestionType.MoodleCloze) {
            //alles in removeEmptySubquestions
        } else {
            // Below 0.001 points the question gets 1 point; the first subquestion's grade takes
            // the question's points without raising the dirty flag.
            if (getPunkte() < 0.001) { setPunkte(1D); }
            boolean changed = isChanged;
            getFirstSubquestion().setGrade(getPunkte());
            isChanged = changed;

            // PATCH bzw. Sicherheitsfeature wegen Loeschen der entity Attribute mode
            if (getQuestionType().equals(QuestionType.MoodleMultichoice)) getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
            // The subquestion mode is set to fit the type before scoring.
            if (getQuestionType().equals(QuestionType.MoodleMatching))   getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
        }

        double erg = 0;
        double pts = 0;
        ScoreInfo res = new ScoreInfo(null,null);
        VarHash schuelerErgebnisse = new VarHash();
        TestDetail td = testAntwort.getTestDetail();
        double punkteTestfrage = td.getPoints();
        double pointsQuestion=0;
        // The sum of the subquestion grades is what korr scales to the test points.
        for(SubQuestion sq : getSubQuestions()) pointsQuestion += sq.getGrade();
        double korr = 1;
        try {
            // korr is test points over grade sum: 10 test points and grades 2 and 3 give 2; a
            // grade sum of 0 gives 1.
            korr = (pointsQuestion == 0)?1:(punkteTestfrage / pointsQuestion);
        } catch (Exception e) {}
        for(SubQuestion teilfrage : getSubQuestions()) {
            // Each subquestion is scored with the pupil's earlier results, so later parts can be
            // checked against them.
            ScoreInfo i = teilfrage.score(testAntwort, schuelerErgebnisse, korr);
            erg += i.punkte;
            pts += i.sollpunkte;
            // Results that are empty strings are not kept.
            if(i.getSchuelerErgebnis()!= null && (!(i.getSchuelerErgebnis() instanceof CalcString) || i.getSchuelerErgebnis().toStringUnquoted().trim().length() != 0)) {   //Ergebnis dass nichts besagt 
                schuelerErgebnisse.put(teilfrage.getName(), i.getSchuelerErgebnis());
            }
            i.sq = teilfrage;
            res.subInfo.put(teilfrage, i);
            // A unit error in the task ends the scoring.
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
            // In strict mode below 99% of the maximum with no fully right part gives 0 points.
            boolean ganzRichtig = res.subInfo.values().stream().anyMatch(i -> i.status == Score.MEHRFACHANTWORT_OK || i.status == Score.OK);
            if (!ganzRichtig && res.punkte < (0.99 * res.sollpunkte)) {
                res.punkte = 0D;
            }
        }
        // OK, FALSCH when points are 0 of positive, TEILWEISE_OK when below the maximum; all parts
        // right always gives OK.
        res.status = Score.OK;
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
        // Only MoodleClozeCalc drops subquestions without name.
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
        // The cached answer list is reset.
        answers = null;
        if (getQuestionType() == QuestionType.MoodleMultichoice || getQuestionType()==QuestionType.MoodleMatching || getQuestionType() == QuestionType.MoodleClozeCalc) {
            for (SubQuestion sq : getSubQuestions()) {
                if (    sq.getMode() == SQMODE.ZUORDNUNG ||
                        sq.getMode() == SQMODE.MULTICHOICE ||
                        sq.getMode() == SQMODE.CALCULATED ||
                        sq.getMode() == SQMODE.SINGLECHOICE) {
                    // Fully empty answers are removed while more than one is left; three empty
                    // answers end as one.
                    Iterator<Answer> i = sq.getAnswers().iterator();
                    while (i.hasNext()) {
                        Answer a = i.next();
                        //SubChoiceAnswers ({###}[Plugin=xyz]) darf nicht geloescht werden
                        if (a.getText().isEmpty() && a.getFeedback().isEmpty() && a.getAnswer().isEmpty() &&
                            a.getEinheit().isEmpty() && a.getMaxima().isEmpty() && sq.getAnswers().size() > 1) i.remove();
                    }
                }
                // A subquestion without answers gets a new empty one.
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
        // An already encrypted question is skipped unless forced.
        if(!force && licenceKey != null && !licenceKey.isEmpty()) return;            // bereits verschluesselt

        maxima = ENCRYPT.enc(maxima, key);
        String txt = getQuestionText().getText();
        // The fingerprint of the plain question text is stored so decryption can be checked later.
        String md5 = ENCRYPT.md5(txt);
        txt = ENCRYPT.enc(txt, key);
        getQuestionText().setText(txt);
        // licenceKey becomes "name;md5".
        licenceKey = name + ";" + md5;
        setChanged();
    }

    public void decryt(String key) {
        if(licenceKey == null || licenceKey.isEmpty()) return;
        String md5="";
        String txt = getQuestionText().getText();
        try {
            // A key without fingerprint part fails the split and leaves everything unchanged.
            md5 = licenceKey.split(";")[1];
            txt = ENCRYPT.decrypt(txt, key.toCharArray());
            maxima = ENCRYPT.decrypt(maxima, key.toCharArray());
            // The text is replaced only after both parts are decrypted, and then the licence key
            // is cleared.
            getQuestionText().setText(txt);
            licenceKey = "";
        } catch (Exception e) {}       // fehler beim decrypt
        // Marked changed in every case.
        setChanged();
    }

    /**
     * um bei der Anzeige den Schluessel nicht preisgeben zu muessen
     * decryptfehler wird angegeben
     * @param key
     */
    public void decrytForAnzeige(String key) {
        if(key==null) key="";
        // Plain questions are left as they are.
        if(licenceKey == null || licenceKey.isEmpty()) return;
        String md5="";
        decryptError = false;
        try {
            md5 = licenceKey.split(";")[1];
        } catch (Exception e) {}
            String txt = ENCRYPT.dec(getQuestionText().getText(), key);
            String md5_N = ENCRYPT.md5(txt);
            // A mismatch of the decrypted text's fingerprint flags decryptError.
            if (!md5.equals(md5_N)) decryptError = true;
            // wenn decrypt nicht passt, dann wird die Angabe ungefiltert genommen -> OHNE verschluesselung
            maxima = ENCRYPT.dec(maxima, key);
            // The decrypted text is shown in every case; the licence key stays, and the changed
            // flag is cleared.
            getQuestionText().setText(txt);
            setChanged(false);
    }

// **********************************************************************************************************************************
    public String loadQuestion(Integer dsNr, String testDataset, LicenseKey licence, LettoUser u) {
        // The mode is set to fit the type, then loadQuestionTimer runs with these arguments
        // through TimerCall.
        String errMsg="";
        // PATCH bzw. Sicherheitsfeature wegen Loeschen der entity Attribute mode
        if (questionType.equals(QuestionType.MoodleMultichoice)) {
            getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
        } else if (questionType.equals(QuestionType.MoodleMatching)) {
            getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
        }
        TimerCall.CallResult ret = TimerCall.exec(this, LettoTimer.getSelQuestionTimer(), "loadQuestionTimer", new Object[]{dsNr, testDataset, licence, u});
        // Any status other than OK gives an HTML error; otherwise "".
        if(ret.status != TimerCall.RESULT.OK) {
            errMsg += "<H3>Fehler beim Berechnen der L\u00f6sung f\u00fcr die Frage: "+ret.status.toString()+"</H3>";
        }
        return errMsg;
    }

    public void loadQuestionTimer(Integer dsNr, String testDataset, LicenseKey licence, User u) {
        // Empty answers are removed first.
        removeEmptyAnswers();

        //wenn licence und username angegeben sind, wird versucht zu ent/verschluesseln
        //das passiert bei davor geladener Beispielsammlung oder gecodeter Beispielsammlung wobei da eine licence angegeben wurde
        if (licenceKey != null && !licenceKey.isEmpty()) {
            String key = "";
            if (licence != null) {
                try {
                    // The key for the collection named in licenceKey comes from the licence, and
                    // only its part before ":" is used.
                    key = licence.getKeyForBeispielsammlung(licenceKey.split(";")[0]);
                    if (key == null) key = "";
                    key = key.split(":")[0];
                } catch (Exception e) {}
            }
            if (u != null && key != null && !key.isEmpty()) {
            }
            decrytForAnzeige(key);
        }
        // Every text's owner is set to this question.
        getMoodleTexte().forEach(t -> t.setParent(this));
        postLoadQuestion();
        // Order matters: calcResults needs the tables of loadDataset, and loadTexte needs the
        // plugins and mvars.
        loadDataset(dsNr, testDataset);
        loadPlugins();
        calcResults();
        loadTexte();
    }

    //wird beim ersten Erzeugen der Frage verwendet
    public void loadQuestionForce(Integer dsNr, String testDataset) {
        // With the tables null, loadDataset always rebuilds; no answer clean-up or decryption runs
        // here.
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
        // Plugins are joined by "<--->", parts by "<=>", name and value by "<->"; errors of image
        // templates are skipped.
        StringBuilder piDef=new StringBuilder();
        for (String key: getPluginList().keySet()) {
            //plugin defs
            if (piDef.length()>0) piDef.append("<--->");
            // For plugin p1 of type T the entry starts with "Plugin: p1(T)<=>Angabe p1<->"
            // followed by its task text.
            piDef.append("Plugin: "+key+"("+getPluginList().get(key).getTyp()+")<=>");
            piDef.append("Angabe "+key+"<->"+getPluginList().get(key).getAngabe(""));
            try {
                //image templates
                for (String[] t: getPluginList().get(key).getImageTemplates()) {
                    piDef.append("<=>"+t[0]+" "+key+"<->"+t[1]);
                }
            } catch (Exception e) {};
        }
        // The context is passed inside single quotes to a script call, escaped as a script string.
        return "initPluginContextMenues('"+piDef.toString().replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r")+"');";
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

    // Set by the test; when positive it replaces punkte in getPoints.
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
