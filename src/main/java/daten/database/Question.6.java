package daten.database;

import at.letto.ServerConfiguration;
import at.letto.dto.enums.LueckentextMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.globalinterfaces.LettoSubQuestion;
import at.letto.math.VarHash;
import at.letto.math.einheiten.Einheit;
import at.letto.tools.ENCRYPT;
import at.letto.tools.tex.TexPrintable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLsaveable;

/*------------------------------------------------
 * 
 *  class Question
 * ------------------------------------------------
 * stellt eine Testfrage inkl. aller Subquestions
 * und Answers dar
 */
@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name="question")
@NamedQueries ({
    @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
    @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id"),
    @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})
public class Question implements LettoQuestion,Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable
{
    //-------------------------------------------------------------------------
    // abgespeicherte Eigenschaften von 
    //-------------------------------------------------------------------------
	@Column(nullable = false,length=200)
	private String name = "";
	private double punkte = 1.0;
	private String abzug = "";
	private int hidden = 0;
	@Column(length=200)
	private String tag = ""; // eigener Tag für die Frage
	private int noAutoCorrect = 0;
	private int usecase = 0;
	private int synchronize = 0;
	private LueckentextMode single;
	@Column(length=20)
	private String answerNumbering = "abc";
	private int unitGradingType = 2;
	private double unitPenalty = 0; // Abzug, wenn die Einheit nicht oder falsch beantwortet wurde
	private int showUnits = 0;
	private int unitsLeft = 0;
    @Lob
    private String maxima = ""; // Maxima Code für diese Aufgabe
    @Lob
    private String maximaAngabe=""; // Konstanten und Ergebnisse als VarHash, getrennt durch ";::;"
    @Column(length=20)
    private String responseFormat ="editor";
    private int responseFieldLines = 10;
    private int attachments = 3;
    @Enumerated(EnumType.ORDINAL)
    private QuestionType questionType;
    //-------------------------------------------------------------------------
    // Felder um eine Question aus einer Testfrage zu erzeugen
    //-------------------------------------------------------------------------
    @Transient 
    private double pointsTestfrage = 0;
    //-------------------------------------------------------------------------
    // Verknüpfte Objekte
    //-------------------------------------------------------------------------
    @OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

	// Only subquestions load eagerly. @OrderColumn persists list order, which matters because
	// index 0 is the main subquestion and index 1 the image subquestion.
	@OneToMany(mappedBy = "parent", orphanRemoval = true, fetch = FetchType.EAGER, cascade = CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<SubQuestion> subQuestions = new ArrayList<>();

	@OneToMany(mappedBy = "parent", orphanRemoval = true, cascade = CascadeType.ALL)
    @CascadeOnDelete
    @OrderColumn    
	private List<MoodleText> moodleTexte = new ArrayList<>();
    //-------------------------------------------------------------------------
    // Eigenschaften von Testfragen, welche erst neu berechnet werden müssen
    //-------------------------------------------------------------------------
    private long idUser = 0;
    // mappedBy makes Category the owning side, so this list alone does not persist membership.
    @ManyToMany(mappedBy ="questions")
    private List<Category> categories = new ArrayList<>();
    @Column(length=200)
    private String md5 = ""; // Prüfziffer über Testfragenstruktur 

    // Only the server revision is stored, in column "revNr". The local revision is transient.
    @Column( name="revNr")
    private int revNrServer = 0;
    @Transient
    private int revNrLocal = 0;
  	@Transient
  	private boolean isChanged = false;           // gesetzt, wenn noch nicht gespeichert
    //-------------------------------------------------------------------------
    // Eigenschaften, welche zur Laufzeit generiert werden
    //-------------------------------------------------------------------------
  	@Transient
    List<Answer> answers = null;
    
	// md5 ermitteln und md5 setzen
    public String calcMd5complete() 
    {
    	// The hash is taken over toStringComplete after fullLoad. It is written straight to the
    	// field, bypassing setMd5, so isChanged is not set.
    	fullLoad();
    	md5 = ENCRYPT.md5(toStringComplete()); 
    	return md5;
    }
    
    //-------------------------------------------------------------------------
    public void setMd5(String md5) {if (!md5.equals(this.md5)) setChanged(); this.md5 = md5;}
    public String getName() {return name;}
    public void setName(String name) {if (!name.equals(this.name)) setChanged(); this.name = name;}
    public double getPunkte() {return punkte;}
    public void setPunkte(double punkte) {if (punkte!=this.punkte) setChanged(); this.punkte = punkte;}
    public at.letto.dto.enums.QuestionType getQuestionType() {return questionType;}
    public String getPanelString(int type) {
        return panelString(questionType);
    }
    public String getQuestionTypeString() {
        return ServerConfiguration.service.Res(getTyp());
    }
    
    public void setQuestionType(at.letto.dto.enums.QuestionType questionType) {
        setQuestionTypeIntern(questionType);
        setChanged();
    }
    
    //-------------------------------------------------------------------------
    // Moodle Texte auf jedem Fall hinzufügen 
    //-------------------------------------------------------------------------
    private void setQuestionTypeIntern(at.letto.dto.enums.QuestionType questionType) {
        // Returning early when the type is unchanged keeps the cloze branch from appending a
        // second "[Q0]" and keeps Essay or Description from rebuilding their subquestions.
        if (this.questionType == questionType) return;
        if (questionType!=null) {
            //-----------------------------------------------------------------
            // MoodleText bereithalten für aktuelle Frage
            //-----------------------------------------------------------------
            while (moodleTexte.size()<=5) moodleTexte.add(new MoodleText(this));
        }
        //---------------------------------------------------------------------
        // neue Liste erstellen
        //---------------------------------------------------------------------
        switch (questionType) {
        //---------------------------------------------------------------------
        // Fragetypen, die noch keine SubQuestion beinhalten
        //---------------------------------------------------------------------
        case MoodleEssay: 
        case MoodleDescription: 
        {
            // Essay and Description always discard existing subquestions. Index 0 becomes a TEXT
            // subquestion with one answer at fraction "100", and index 1 becomes the image
            // subquestion "Qimg" with grade 0. getFotoQuestion expects that image subquestion at
            // index 1.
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
        case MoodleTrueFalse:
        {
            if (subQuestions.size()<1) subQuestions.add(new SubQuestion(this));
            subQuestions.get(0).setMode(SQMODE.MULTICHOICE);
            // All previous answers are dropped, then index 0 "true" gets fraction 100 and index 1
            // "false" gets fraction 0. Switching to TrueFalse therefore always replaces any
            // multichoice answers.
            subQuestions.get(0).getAnswers().removeAll(subQuestions.get(0).getAnswers());
            Answer yes = new Answer(subQuestions.get(0)); 
            Answer no = new Answer(subQuestions.get(0));
            yes.setFraction("100");yes.setText("true");
            no.setText("false");no.setFraction("0");
            subQuestions.get(0).getAnswers().add(yes);
            subQuestions.get(0).getAnswers().add(no);
        }   break;
        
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
        case MoodleMultichoice: 
        case MoodleMatching: 
            if (questionType==at.letto.dto.enums.QuestionType.MoodleMultichoice) {
                // getFirstSubquestion creates subquestion "Q0" when the list is empty, so at least
                // one subquestion gets the mode before the loop sets it on all of them.
                getFirstSubquestion().setMode(SQMODE.MULTICHOICE);
                for (SubQuestion sq : subQuestions) sq.setMode(SQMODE.MULTICHOICE);
            }
            if (questionType==at.letto.dto.enums.QuestionType.MoodleMatching) {
                getFirstSubquestion().setMode(SQMODE.ZUORDNUNG);
                for (SubQuestion sq : subQuestions) sq.setMode(SQMODE.ZUORDNUNG);
            }
            break;
        //---------------------------------------------------------------------
        // Fragetypen, die Eingebettete Subquestions im Fragetext beinhalten
        //---------------------------------------------------------------------
        case MoodleCloze:
        case MoodleClozeCalc: 
            // The inner switch reads this.questionType, which still holds the previous type
            // because the field is only assigned at the end. Converting a single-answer question
            // into a cloze appends the placeholder "[Q0]" to the question text and renames
            // subquestion 0 to "Q0", so the existing subquestion is embedded at that marker.
            if (this.questionType!=null) switch (this.questionType) {
            case MoodleCalculated: 
            case MoodleCalculated_Multi: 
            case MoodleCalculated_Simple: 
            case MoodleDescription: 
            case MoodleEssay:
            case MoodleRandomsMatch: 
                getQuestionText().setText(getQuestionText().getText()+"\n[Q0]");
                subQuestions.get(0).setName("Q0");
                // The cast truncates, so punkte 2.5 gives grade 2.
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
    	if (revNrServer != this.revNrServer) {};
        this.revNrServer = revNrServer;
    }
    //-------------------------------------------------------------------------
    public SubQuestion getFotoQuestion() {
        // Only Essay and Description carry an image subquestion; other types get null. A missing
        // image subquestion is recreated at index 1 with the same settings setQuestionTypeIntern
        // uses.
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
    	if (revNrLocal!=this.revNrLocal) {};
    	this.revNrLocal = revNrLocal;
    }
    public long getIdUser() {return idUser;}
    public void setIdUser(long i){if (i!=idUser) setChanged(); this.idUser = i;}
    public List<Category> getCategoriesOld() {return categories;}
    // Identity comparison: a different list with the same contents still counts as a change.
    public void setCategoriesOld(List<Category> cs) {if (cs!=categories) setChanged(); this.categories = cs;}

	@Override
	public int compareTo(Question o) {
		// Sorting is by name, which the column declares not null.
		return getName().compareTo(o.getName());
	}
	@Override
	public void setChanged()
	{
		isChanged = true;
	}
    public List<MoodleDatasetDefinition> getDatasetDefinitions() {return datasetDefinitions;}
    public List<LettoDatasetDefinition> getLettoDatasetDefinitions() {
        List<LettoDatasetDefinition> lds = new ArrayList<>();
        for (MoodleDatasetDefinition mds:datasetDefinitions) lds.add(mds);
        return lds;
    }
    public void setDatasetDefinitions(List<MoodleDatasetDefinition> datasetDefinitions) {this.datasetDefinitions = datasetDefinitions;}

    // The placeholder created here is named "Q0". getFirstAnswers creates one without a name.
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
    // change test compares list identity, not contents.
    public void setFirstAnswers(List<Answer> answers) {
        List<Answer> sq = getFirstAnswers();
        if (answers!=sq) setChanged();
        sq.removeAll(sq);
        for (Answer a:answers) sq.add(a);
    }
	public List<SubQuestion> getSubQuestions() {
	    // Only cloze types expose every subquestion; every other type exposes just index 0, which
	    // hides the "Qimg" image subquestion. subList returns a view backed by the entity list,
	    // not a copy. A null or empty list is returned unchanged.
	    if (subQuestions==null || subQuestions.size()==0) return subQuestions;
	    return (questionType==QuestionType.MoodleClozeCalc || questionType==QuestionType.MoodleCloze)?subQuestions:subQuestions.subList(0, 1);
	}
    // Same selection rule as getSubQuestions, but copied into a new list typed by the interface.
    public List<LettoSubQuestion> getLettoSubQuestions() {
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

    // A positive pointsTestfrage overrides the stored punkte. Zero or a negative value falls back
    // to punkte.
    public double getPoints() {
	    return (pointsTestfrage>0)?pointsTestfrage:getPunkte();
    }
	// A subquestion's grade is scaled by getPoints()/getPunkte(). For example, grade 2 with punkte
	// 4 and test points 8 returns 4. The result is 0 when punkte is 0, which avoids dividing by
	// zero, and also when no subquestion is named "Q"+sqnr.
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
    
	// Each dataset unit string is split at commas and semicolons. A leading "=" is stripped, then
	// a leading "?". Entries that Einheit.parseEinheit rejects are skipped silently, and so is
	// Einheit.EINS. For example "=m; ?s" yields "m,s".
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
	// A numeric value below 1 is read as a fraction: "0.25" gives "25.0%" and "5" gives "5.0%". A
	// value that does not parse has any "%" removed and exactly one appended, so "10%" stays
	// "10%".
	public String getAbzugInProzent() {
	    try {
	        double abzug = Double.parseDouble(this.abzug);
	        return abzug<1? (abzug*100)+"%": abzug+"%";
	    } catch (Exception e) {
	        String ret = this.abzug.replace("%", "");
	        return ret+"%"; 
	    }
	}
    public void setAbzug(String abzug) {if (!abzug.equals(this.abzug)) {this.abzug = abzug; setChanged();}}
    public int getHidden() {return hidden;}
    public void setHidden(int hidden) {if (hidden!=this.hidden) {isChanged = true;this.hidden = hidden;}}
    public String getTag() {return tag;}
    public void setTag(String tag) {if (!tag.equals(this.tag)) {this.tag = tag;isChanged = true;}}
	public boolean isChanged() {return isChanged;}
	// Clearing the flag also clears the maxima-changed flag. Setting it to true leaves that flag
	// as it is.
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
    
    // Checks every stored subquestion, including ones that getSubQuestions hides.
    public boolean hasKompetenzen() {
        for(SubQuestion sq:subQuestions) if (sq.kompetenzenLink.size()>0) return true;
        return false;
    }

    public boolean hasDifferentKompetenzen() {
        String x = getFirstSubquestion().getKompetenzenString();
        for(SubQuestion sq:subQuestions) {
            if (!x.equals(sq.getKompetenzenString())) return true;
        }
        return false;
    }
    
    // Does nothing when the category has no Komp. Without deleteExisting, only links to the same
    // kompetenz are removed, so each subquestion ends with exactly one link to it at the
    // category's level. The explicit iterator allows removing during the traversal.
    public void setKompetenzenToCategory(Category cat,  boolean deleteExisting) {
        if (cat.getKomp()!=null)  {
            for (SubQuestion sq:getSubQuestions()) {
                if (deleteExisting) sq.getKompetenzenLink().clear();
                else {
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
    
    // The answer list is built once and cached until clearAnswers. getNewAnswers always rebuilds
    // it from the visible subquestions.
    public List<Answer> getAnswers() {
        if (answers==null) return getNewAnswers();
        return answers;
    }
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
    // Both change flags are set only when the code actually differs.
    public void setMaxima(String maxima) { if (!maxima.equals(this.maxima))  {setChanged(); setMaximaChanged(true);this.maxima=maxima;} }
    
    private String getMaximaAngabe() { return maximaAngabe; }
    private void setMaximaAngabe(String maximaAngabe) { if (!maximaAngabe.equals(this.maximaAngabe)) setChanged(); this.maximaAngabe=maximaAngabe; }
    // Stored form is "<constants>;::;<results>". getMaximaConst and getMaximaErg split it again on
    // the same separator.
    private void setMaximaAngabe(VarHash MaximaConst, VarHash MaximaErg) {
        setMaximaAngabe(MaximaConst+";::;"+MaximaErg);
    }
    // Without a separator, the whole string is read as constants.
    private VarHash getMaximaConst() { 
        String[] s=maximaAngabe.split(";::;");
        if (s.length>0) return new VarHash(s[0]);
        else return new VarHash();
    }
    // Results are returned only when the split gives exactly two parts; otherwise an empty VarHash
    // is returned.
    private VarHash getMaximaErg() {
        String[] s=maximaAngabe.split(";::;");
        if (s.length==2) return new VarHash(s[1]);
        else return new VarHash();
    }
    
    public String getResponseFormat() { return responseFormat; }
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
        // Indices beyond the list return null instead of throwing.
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
        // Identity is compared before the list grows. Missing slots are filled with new texts so
        // that set(nr) stays in range.
        if (text!=getMoodleText(nr)) setChanged(); 
        while (moodleTexte.size()<=nr) moodleTexte.add(new MoodleText(this)); 
        moodleTexte.set(nr, text);
    }
    //-------------------------------------------------------------------------
    // 0: QuestionText
    public MoodleText getQuestionText() { return getMoodleText(0); }
    public void setQuestionText(MoodleText questionText) {
        if (questionText!=getQuestionText()) setChanged(); 
        setMoodleText(0, questionText);
    }
    //-------------------------------------------------------------------------
    // 1: GeneralFeedback
    public MoodleText getGeneralFeedback() { return getMoodleText(1); }
    public void setGeneralFeedback(MoodleText generalFeedback) {
        if (generalFeedback!=getGeneralFeedback()) setChanged(); 
        setMoodleText(1, generalFeedback); 
    }
    //-------------------------------------------------------------------------
    // 2: QUESTION_SPECIFIC_FEEDBACK 
    public MoodleText getCorrectFeedback() { return getMoodleText(2); }
    public void setCorrectFeedback(MoodleText correctFeedback) {
        if (correctFeedback!=getCorrectFeedback()) setChanged(); 
        setMoodleText(2, correctFeedback);
    }
    //-------------------------------------------------------------------------
    // 3: QUESTION_SPECIFIC_FEEDBACK
    public MoodleText getPartiallyCorrectFeedback() { return getMoodleText(3); }
    public void setPartiallyCorrectFeedback(MoodleText partiallyCorrectFeedback) {
        if (partiallyCorrectFeedback!=getPartiallyCorrectFeedback()) setChanged(); 
        setMoodleText(3, partiallyCorrectFeedback);
    }
}
