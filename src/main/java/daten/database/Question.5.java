package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.QuestionType;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.tools.ENCRYPT;
import at.letto.tools.tex.TexPrintable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

@Entity
@Table(name = "question")
@NamedQueries({
		@NamedQuery(name="Question.findAll", query="SELECT q FROM Question q"),
		@NamedQuery(name="Question.find", query="SELECT q FROM Question q where q.id like :id"),
        @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5"),
        }
)
@Cacheable(false)
@CascadeOnDelete
public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

	private final static String[] ARTSTRING = {
		"Questiontext", "general feedback", "correct feedback", "partially correct feedback", 
		"incorrect feedback", "grader info","","","hint"
	};

	@OneToOne(mappedBy = "question", orphanRemoval = true,
			cascade = {CascadeType.ALL})
	private QuestionComment questionComment;

	@Column(nullable=false,length=200)
	private String name					= "";
	private double punkte				= 1.0;
	private String abzug				= "";
	private int hidden					= 0;
	@Column(length=200)
	private String tag					= "";
	// Autokorrektur ausgeschaltet
	private int noAutoCorrect 			= 0;
	// only short answers : case has to be considered
	private int usecase 				= 0;

	// Antworten steng einhalten, (falls questiontype == MultipleChoice)
	private boolean streng 				= false;
	// ausgesuchte Datensätze möglich?
	private boolean randomDataset 			= false;
	// Konstanten mit Prozentzeichen verwenden
	private boolean konstanteMitProzent		= true;
	
	private int synchronize				= 0;
	// Stored by ordinal, so the constant order of AntwortenMischen must stay fixed.
	@Enumerated(EnumType.ORDINAL)
	private AntwortenMischen shuffleAnswers  =  AntwortenMischen.Mischen;
	@Column(length=20)
	private String answerNumbering		= "abc";

	private int unitGradingType			= 2;
	private double unitPenalty;
	private int showUnits				= 0;
	private int unitsLeft				= 0;
	
	private boolean addDocumentsPossible = false;

	@Lob
	private String maxima				= "";
	@Lob
	private String maximaAngabe			= "";

	@Column(length=20)
	private String responseFormat		= "editor";
	private int responseFieldLines		= 10;
	private int attachments				= 3;

	// Stored by ordinal, so enum constants may only be appended, never reordered or removed.
	@Enumerated(EnumType.ORDINAL)
	private QuestionType questionType;

	@Lob
	private String plugins_2							= "";

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name="ID",unique=true,nullable = false)
	private long id						= 0;

	@OrderColumn
	@CascadeOnDelete
	@OneToMany(mappedBy = "parent",orphanRemoval = true, cascade = {CascadeType.ALL})
	private List<MoodleDatasetDefinition> datasetDefinitions			= new ArrayList<>();

	// Sub-questions are loaded eagerly. Datasets and texts use the default lazy loading, which
	// calcMd5 covers with fullLoad.
	@OrderColumn
	@CascadeOnDelete
	@OneToMany(mappedBy = "parent",orphanRemoval = true, fetch=FetchType.EAGER, cascade = {CascadeType.ALL})
	private List<SubQuestion> subQuestions		= new ArrayList<>();

	// The persisted order column keeps the text order stable across loads, and the export labels
	// each text by its position.
	@OrderColumn
	@CascadeOnDelete
	@OneToMany(mappedBy = "parent",orphanRemoval = true, cascade = {CascadeType.ALL})
	private List<MoodleText> moodleTexte			= new ArrayList<>();

	private String licenceKey			= "";
	private long idUser					= 0;
	// MD5 Kennung
	@Column(length=200)
	private String md5					= "";
	@Lob
	private String units				= "";
	
	// The field name differs from the column name "revNr" that the database uses.
	@Column(name="revNr")
	private int revNrServer				= 0;
	private boolean sendToParser;

    private boolean useSymbolicMode;
	
	// Not persisted, so it is 0 after every load even though both XML exports write it.
	@Transient
	private int revNrLocal				= 0;
	
	@Lob
	private String questionInfo		= "";


	public String toLettoXML(int tabs) {
		try {
			String ret = XMLnode.tab(tabs) + "<question type=\"" + getTyp() + "\">\n";

			ret = ret + XMLnode.XMLInt(tabs + 1, "id", id);
			ret = ret + XMLnode.XMLInt(tabs + 1, "idUser", idUser);

			// The type is written as its enum ordinal, like the stored column. Reordering
			// QuestionType constants changes what existing rows and exported files mean.
			ret = ret + XMLnode.XMLInt(tabs + 1, "questionType", questionType.ordinal());
			ret = ret + XMLnode.XMLCData(tabs + 1, "name", name);

			ret = ret + XMLnode.XMLDouble(tabs + 1, "punkte", punkte);
			ret = ret + XMLnode.XMLCData(tabs + 1, "penalty", abzug);
			ret = ret + XMLnode.XMLInt(tabs + 1, "hidden", hidden);

			ret = ret + XMLnode.XMLCData(tabs + 1, "tag", tag);
			ret = ret + XMLnode.XMLInt(tabs + 1, "noAutoCorrect", noAutoCorrect);
			ret = ret + XMLnode.XMLInt(tabs + 1, "usecase", usecase);
			ret = ret + XMLnode.XMLInt(tabs + 1, "synchronize", synchronize);

			// The question's own shuffle setting is written here as its id, while toXML(mode,
			// tabs) writes the first sub-question's setting as an ordinal.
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

            if (questionComment != null) {
                ret = ret + XMLnode.XMLCData(tabs +1, "questionCommentMsg",questionComment.getMessage());
                ret = ret + XMLnode.XMLString(tabs +1, "questionCommentIcon",questionComment.getIcon().toString());
            }

			// texts beyond the known kinds are all exported as hints
			int i=0;
			// Each text's position picks its label from ARTSTRING, so the order of moodleTexte
			// decides what kind each text is exported as. Positions 6 and 7 get an empty label,
			// and from position 8 on the index stays at 8. With 11 texts, texts 8, 9 and 10 are
			// all written as "hint".
			for (MoodleText t : moodleTexte ) {
				ret = ret + t.toLettoXML(tabs+1,ARTSTRING[i]);
				if (++i>8) i=8;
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
		XMLnode.XMLMODE mode = XMLnode.XMLMODE.letto;
		if (conf.getString("XMLMODE").equals("moodle")) mode= XMLnode.XMLMODE.moodle;
		if (conf.getString("XMLMODE").equals("letto")) mode= XMLnode.XMLMODE.letto;
		if (conf.getString("XMLMODE").equals("sql")) 	mode= XMLnode.XMLMODE.sql;
		if (conf.getString("XMLMODE").equals("standard")) mode= XMLnode.XMLMODE.standard;

		if (mode == XMLnode.XMLMODE.letto) {
			xml.add(this.toLettoXML(tabs));
		} else {
			xml.add(this.toXML(mode, tabs));
		}
	}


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
			// Both cloze variants export their own type string, except in moodle mode, where both
			// are written as MoodleCloze.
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
		// The noautocorrect flag is only written for letto and sql output.
		if (mode == XMLnode.XMLMODE.letto || mode == XMLnode.XMLMODE.sql)
			ret += XMLnode.XMLInt(tabs+2, "noautocorrect", getNoAutoCorrect());

		// The sql export leaves out the database id, revision numbers and owner.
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
				// Calculated, cloze, matching and multichoice exports read the first sub-question
				// here, so the question needs at least one sub-question.
				ret += XMLnode.XMLInt(tabs + 2, "shuffleanswers", getFirstSubquestion().getShuffleAnswers().ordinal());
				ret += XMLnode.XMLString(tabs + 2, "answernumbering", getAnswerNumbering());
				ret += getCorrectFeedback().toXML(tabs + 2, "correctfeedback", null, mode);
				ret += getPartiallyCorrectFeedback().toXML(tabs + 2, "partiallycorrectfeedback", null, mode);
				ret += getIncorrectFeedback().toXML(tabs + 2, "incorrectfeedback", null, mode);
				switch (mode) {
					case letto:
					case moodle:
					case sql:
						ret += XMLnode.XMLAnswers(getAnswers(), mode, tabs);
						break;
					case standard:
						// only the first dataset is exported
						int first = 0;
						if (first < 0) first = 0;
						if (first + 1 > getDatasetDefinitions().get(0).getNumber_of_items())
							first = getDatasetDefinitions().get(0).getNumber_of_items() - 1;
						if (first < 0) first = 0;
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
				// Units are exported for Calculated and Calculated_Simple but not for
				// Calculated_Multi.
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
				// In moodle mode a cloze question exports only its common fields and tag;
				// feedback, maxima, units and sub-questions are left out.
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
					// The maxima block is only written when sub-questions exist. Standard mode
					// turns each line into text followed by <br/>, while the other modes wrap it
					// in CDATA.
					if (getSubQuestions().size() > 0) {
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

	public String getTyp() {
		return questionType.toString();
	}

	public long getId() {
		return id;
	}

	// Setting 0 also zeroes the ids of every sub-question, dataset definition and text. Any other
	// value leaves the children's ids unchanged.
	public void setId(long id) {
		if ( id==0 ) {
			for(SubQuestion sq: subQuestions) sq.setId(0L);
			for(MoodleDatasetDefinition ds: datasetDefinitions) ds.setId(0L);
			for(MoodleText t: moodleTexte) t.setId(0L);
		}
		if (id != this.id) {

		}
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	// fullLoad runs first so that lazily loaded parts are present when toString is hashed. The
	// result is stored in md5, which Question.findMd5 searches, so any change to toString changes
	// every computed hash.
	public String calcMd5() {
		fullLoad();
		md5 = ENCRYPT.md5(this.toString());
		return md5;
	}

}
