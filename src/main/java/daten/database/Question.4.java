package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.LueckentextMode;
import at.letto.dto.enums.QuestionType;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.tools.RegExp;
import at.letto.tools.tex.TexPrintable;
import daten.moodle.MoodleUnit;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;

import javax.persistence.Cacheable;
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLfile;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries( {
        @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
        @NamedQuery(name = "Question.find",    query = "SELECT q FROM Question q where q.id like :id" ),
        @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5"),
} )

public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

	@Column(nullable = false, length =200)
	private String name = "";                 // Fragename (max 200 Zeichen)
	
	private double punkte=1;              // Punkte die bei richtiger Antwort erreicht werden (kann ein- bzw. zwischen-Subfragen vergeben werden)
	private String abzug="";              // Abzug von Punkten bei falsch gelösten Fragen (kann ein- bzw. zwischen-Subfragen vergeben werden)
	private int hidden=0;                 // Frage verbergen
	@Column(length =200)
	private String tag="";
	private int noAutoCorrect=0;            // automatische Korrektur durchführen Js/N
	private int usecase=0;
	
	private boolean streng=false;         // formelangabe in streng/nicht streng
	private boolean randomDataset=false;  // dataset in defenitions bei zufaelliger Auswahl

	private boolean konstanteMitProzent=true;  // Konstanten mit Prozent für Toleranz erlaubt
	
	private int synchronize=0;

	// Stored by ordinal, so reordering the AntwortenMischen constants changes what existing rows
	// mean.
	@Enumerated(EnumType.ORDINAL)
	private AntwortenMischen shuffleAnswers=AntwortenMischen.Mischen;    // (Once only) shuffle answers associated with this feedback
	@Column(length =20)
	private String answerNumbering="abc";
	private int unitGradingType=2;                    //    Unit grading type
	private double unitPenalty;
	private int showUnits=0;                          //    Show unit
	private int unitsLeft=0;

	private boolean addDocumentsPossible=false;

	@Lob
	private String maxima="";                           //    optional/compulsory/none input field for Maxima command
	@Lob
	private String maximaAngabe="";

	@Column(length =20)
	private String responseFormat="editor";   // default select     (one of: editor/editorfilepicker/plain/monospaced/noinline)
	private int responseFieldLines=10;        // default 10
	private int attachments=3;                // optional 0: no files/1: one attached file/unlimited
	
	// Stored by ordinal as well, so reordering QuestionType constants changes the type of stored
	// questions.
	@Enumerated(EnumType.ORDINAL)
	private QuestionType questionType;

	@Lob
	private String plugins_2="";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "ID", unique = true, nullable = false)
	private long id=0;

	@OneToMany(mappedBy = "parent", orphanRemoval = true,cascade= CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<MoodleDatasetDefinition> datasetDefinitions=new ArrayList<MoodleDatasetDefinition>();    // Dataset definitions

	/** Teilfragen - sortiert gespeichert */
	@OneToMany(mappedBy = "parent", orphanRemoval = true,fetch = FetchType.EAGER,cascade= CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<SubQuestion> subQuestions=new ArrayList<SubQuestion>();

	@OneToMany(mappedBy = "parent", orphanRemoval = true,cascade= CascadeType.ALL)
	@CascadeOnDelete
	@OrderColumn
	private List<MoodleText> moodleTexte=new ArrayList<MoodleText>();

	private String licenceKey="";
	private long idUser=0;

	@OneToOne(mappedBy = "question", orphanRemoval=true,cascade= CascadeType.ALL)
	private QuestionComment questionComment;

	@Column(length =200)
	private String md5 ="";

	@Lob
	private String units="";   // Letto Format für Einheiten

	// Stored in the column revNr.
	@Column(name = "revNr")
	private int revNrServer=0;            // History Nr.

	private boolean sendToParser;
	private boolean useSymbolicMode;

	// Not persisted to the database. It is read from XML imports.
	@Transient
	private int revNrLocal=0;

	@Lob
	private String questionInfo="";

	// Reads the program's own XML export. Every child node is offered to every field importer,
	// with the current value passed as the default.
	public Question(Category parent, Node n)
	{
		NodeList c=n.getChildNodes();
		// questionType has no initializer and is still null here. The default is needed because
		// the questionType import below calls ordinal() on it and would throw on null.
		if (questionType==null) questionType=QuestionType.unused9;
		for (int i=0;i<c.getLength();i++)
		{
			Node quest=c.item(i);
			id=XMLnode.NodeImportLong(id,quest,"id");
			idUser=XMLnode.NodeImportLong(idUser,quest,"idUser");
			questionType=QuestionType.getType(XMLnode.NodeImportInt(questionType.ordinal(),quest,"questionType")) ;
			name=XMLnode.LettoImportCData(name,quest,"name");
			punkte=XMLnode.NodeImportDouble(punkte,quest,"punkte");
			abzug=XMLnode.NodeImportString(abzug,quest,"abzug");
			hidden=XMLnode.NodeImportInt(hidden,quest,"hidden");
			tag=XMLnode.LettoImportCData(tag,quest,"tag");
			noAutoCorrect=XMLnode.NodeImportInt(noAutoCorrect,quest,"noAutoCorrect");
			usecase=XMLnode.NodeImportInt(usecase,quest,"usecase");
			synchronize=XMLnode.NodeImportInt(synchronize,quest,"synchronize");
			// An ordinal outside LueckentextMode.values() throws, and the exception is swallowed,
			// so the previous mode is kept.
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

			// The comment object is created by whichever of message or icon comes first, so the
			// order of their elements does not matter.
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
						// valueOf throws on unknown names. The exception is swallowed, so an
						// unknown icon leaves the comment as it was.
						QuestionComment.IconType iconType=QuestionComment.IconType.valueOf(icon);
						if (iconType!=null) {
							if (questionComment==null) questionComment=new QuestionComment(0,this,"", iconType);
							questionComment.setIcon(iconType);
						}
					} catch (Exception e) {
					}
				}
			}
			if (quest.getNodeName().equals("text") && n.getNodeType()==Node.ELEMENT_NODE) moodleTexte.add(new MoodleText(this,quest));
			if (quest.getNodeName().equals("subquestion") && n.getNodeType()==Node.ELEMENT_NODE) subQuestions.add(new SubQuestion(this,quest));
			if (quest.getNodeName().equals("dataset") && n.getNodeType()==Node.ELEMENT_NODE) datasetDefinitions.add(new MoodleDatasetDefinition(this,quest));
		}
		// Requires at least one subquestion for these types, since get(0) throws
		// IndexOutOfBoundsException otherwise. Only an exactly zero tolerance is replaced.
		if (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple || questionType==QuestionType.MoodleNumerical)
			// Toleranz wenn nicht angegeben auf +-0.01 setzen
			for(Answer a :getSubQuestions().get(0).getAnswers()) if (a.getDoubleTolerance()==0.) a.setTolerance("0.01");
		// Loading does not count as a change.
		setChanged(false);
		postLoadQuestion();
	}

	/** für XML oder moodle Import */
	public Question(QuestionType fragetyp,Node n,XMLnode.XMLMODE XMLmode,XMLfile.FILEVERSION version) {
		// Set before the import so that a defaultgrade element can still override the zero.
		if (fragetyp.equals(QuestionType.MoodleClozeCalc)) punkte=0;
		// The type must be set before the import, because Nodeimport decides by questionType which
		// elements become subquestions or answers.
		setQuestionType(fragetyp);
		Nodeimport(n,XMLmode,version);
		postLoadQuestion();
	}



	// Question Parameter from node
	public void Nodeimport(Node node,   XMLnode.XMLMODE XMLmode, XMLfile.FILEVERSION version)
	{

		// Reads a Moodle-style question element. Every child is offered to every field importer,
		// with the current value passed as the default.
		int p=0;           // Textposition in questiontext für CLOZE
		int qn=0;          // Cloze question counter
		String text="";    // Text mit Q-Variablen für CLOZE
		String imagepath="";
		String image="";

		NodeList c=node.getChildNodes();

		Vector<MoodleText> hints=new Vector<MoodleText>();
		// A re-import starts from an empty subquestion list. The single-subquestion types then get
		// one empty SubQuestion, because answer and matching elements are always attached to index
		// 0.
		subQuestions.clear();
		if (    (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple
				|| questionType==QuestionType.MoodleMultichoice
				|| questionType==QuestionType.MoodleNumerical || questionType==QuestionType.MoodleMatching
				|| questionType==QuestionType.MoodleShortAnswer || questionType==QuestionType.MoodleTrueFalse)
				&& getSubQuestions().size()<1) getSubQuestions().add(new SubQuestion(this));

		List<MoodleUnit> units =  new ArrayList<MoodleUnit>();

	    for (int i=0; i<c.getLength();i++)
	    {
		    Node quest=c.item(i);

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
		    // synchronize is an int but is read through the boolean import.
		    setSynchronize(XMLnode.NodeImportBoolean(getSynchronize(), quest, "synchronize"));
		    // As in the XML constructor, an out-of-range ordinal keeps the current mode.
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

			// Only one tag is stored. Each later tag element overwrites the previous one.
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
			// Collected only for picking the answer unit further down. They are not stored on the
			// question.
			if (quest.getNodeName().equals("units") && quest.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1=quest.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node unitnode=c1.item(j);
					if (unitnode.getNodeName().equals("unit") && unitnode.getNodeType()==Node.ELEMENT_NODE) {
					}
					units.add(new MoodleUnit(unitnode));
				}
			}

			if (quest.getNodeName().equals("dataset_definitions") && quest.getNodeType()==Node.ELEMENT_NODE) {
				NodeList c1=quest.getChildNodes();
				for (int j=0;j<c1.getLength();j++) {
					Node dataset=c1.item(j);
					if (dataset.getNodeName().equals("dataset_definition") && dataset.getNodeType()==Node.ELEMENT_NODE)
						 datasetDefinitions.add(new MoodleDatasetDefinition(this,dataset,XMLmode));
				}
			}
			setMaxima(XMLnode.NodeImportString(getMaxima(),quest,"maxima"));
			maximaAngabe=XMLnode.NodeImportString(maximaAngabe,quest,"maximaangabe");
			// The CDATA import runs after the plain-text one and receives its result as the
			// fallback.
			maxima=XMLnode.NodeImportCData(maxima,quest,"maxima");
			maximaAngabe=XMLnode.NodeImportCData(maximaAngabe,quest,"maximaangabe");

			imagepath=XMLnode.NodeImportString(imagepath,quest,"image");
			image=XMLnode.NodeImportString(image,quest,"image_base64");

			// For matching, each subquestion element becomes one Answer of the first SubQuestion.
			// For ClozeCalc, each becomes its own SubQuestion.
			if (questionType==QuestionType.MoodleMatching && quest.getNodeName().equals("subquestion") && quest.getNodeType()==Node.ELEMENT_NODE)
				getSubQuestions().get(0).getAnswers().add(new Answer(getSubQuestions().get(0),quest,XMLmode));
		    if (questionType==QuestionType.MoodleClozeCalc && quest.getNodeName().equals("subquestion") && quest.getNodeType()==Node.ELEMENT_NODE)
		    	getSubQuestions().add(new SubQuestion(this,quest,XMLmode));
		    // Answers always go to the first subquestion. An answer that arrives while no
		    // subquestion exists is dropped.
		    if (quest.getNodeName().equals("answer") && quest.getNodeType()==Node.ELEMENT_NODE && getSubQuestions().size()>0) getSubQuestions().get(0).getAnswers().add(new Answer(getSubQuestions().get(0),quest,XMLmode));

	    }

		// The image is attached only when both the path and the base64 content are longer than one
		// character.
		if (image.length()>1 && imagepath.length()>1 ) {
			MoodleFile file=new MoodleFile(getQuestionText());

			// Umlauts are spelled out. Slashes, spaces and underscores become hyphens. Other
			// characters outside letters, digits, "-", "_" and "." are removed. Example:
			// "Bild/Übung 1.png" gives "Bild-Uebung-1.png".
			String fn=imagepath.replaceAll("\u00f6","oe").replaceAll("\u00fc","ue").replaceAll("\u00e4","ae")
					.replaceAll("\u00dc","Ue").replaceAll("\u00d6","Oe").replaceAll("\u00c4","ae")
					.replaceAll("\u00df","ss")
					.replace("/","-").replace(" ","-").replace("_","-").replaceAll("[^a-zA-Z0-9\\-_\\.]","");
			file.setFilename(fn);
			file.getImage().setInhalt(image,true);
			getQuestionText().addfile(file);
		}
		// Hints are numbered from 0 in document order.
		int hintnr=0;
		for (MoodleText h:hints) setHint(hintnr++,h);

		// Maxima-Angabe der Frage in die erste Antwort übernehmen

		if ( (questionType==QuestionType.MoodleCalculated || questionType==QuestionType.MoodleCalculated_Multi || questionType==QuestionType.MoodleCalculated_Simple) && getMaxima().length()>0 && getFirstAnswers().size()>0 ) {
			// The formula is moved rather than copied: the question's own maxima is cleared so it
			// lives only on the first answer.
			getFirstAnswers().get(0).setMaxima(getMaxima());
			setMaxima("");
		}

		// Cloze-Teilfragen aus dem Fragetext durch Q-Variablen ersetzen

		if (questionType==QuestionType.MoodleCloze || questionType==QuestionType.MoodleClozeCalc) {
			// Replaces each cloze block such as "{1:NUMERICAL:=5}" with a placeholder and adds one
			// SubQuestion per block. A block cannot contain "}". Example: "a {1:SA:=x} b
			// {2:NUMERICAL:=3} c" becomes "a <Q0> b <Q1> c".
			for (	MatchResult r: RegExp.findMatches("\\{\\d+\\:[^\\}]*\\}", getQuestionText().getText())   ) {
				// p marks the end of the previous block, so the text between blocks is copied
				// unchanged.
				text+=getQuestionText().getText().substring(p, r.start());
				String qs=r.group(0);
				String qns="Q"+qn;
				text+="<"+qns+">";
				subQuestions.add(new SubQuestion(qs,qns,this));
				p=r.end();
				qn++;
			}
			text+=getQuestionText().getText().substring(p);
			getQuestionText().setText(text);

			// Second pass over the children. The maxima formulas are matched by position to
			// subquestions, which exist only after the placeholder pass. The n-th formel element
			// goes to the n-th entry of subQuestions, counting those added from subquestion
			// elements too. Surplus formulas get new empty subquestions.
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
							// CDATA content wins. The plain text is used only when the CDATA is
							// empty.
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
			// Requires at least one answer in the first subquestion. When that answer has no unit,
			// it takes the first MoodleUnit whose multiplier lies within 0.00001 of 1. For
			// example, units mm (1000) and m (1) give "m". Once a unit is set, later units are
			// ignored.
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
		// A freshly imported question starts unchanged.
		setChanged(false);
	}

}
