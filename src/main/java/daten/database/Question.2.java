package daten.database;
import at.letto.dto.enums.LueckentextMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.PARSER;
import at.letto.math.VarHash;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.Tex.PRINTMODE;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;
import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLsaveable;
import org.eclipse.persistence.annotations.CascadeOnDelete;

/**
 * Persisted in table "question" and kept out of the shared cache; the EclipseLink CascadeOnDelete
 * annotation lets the database delete dependent rows when a question row is deleted.
 */
@Entity
@Cacheable(false)
@Table(name = "question")
@NamedQueries({
        @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
        @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id"),
        @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})
@CascadeOnDelete
public class Question implements LettoQuestion,Serializable , Comparable<Question>, Changeable, XMLsaveable, TexPrintable {

	//////////////////////////////////////////////////////////////////
	// String name / Name der Frage
	@Column(nullable = false, length = 200)
	private String name = "";

	// Returns null when nothing is wrong, otherwise a message for the user. Only multiple-choice
	// questions are checked: at least one answer must have a fraction above 0.
	public String CheckQuestion() {
		String ret = "";
		if(questionType.equals(QuestionType.MoodleMultichoice)) {
			long anz = getFirstAnswers().stream().filter(a->a.getFraction()>0).count();
			if(anz==0) return "Mindestens eine Antwort muss bei einer Multiple-Choice-Frage ausgewählt sein!";
		}
		// An empty result becomes null, so callers can test for null to mean "valid".
		if(ret.length()==0) return null;
		return ret;
	}

	//////////////////////////////////////////////////////////////////
	// private Questiontype questionType  / Question Type
	@Enumerated(EnumType.ORDINAL)
	private QuestionType questionType;

	//////////////////////////////////////////////////////////////////
	// boolean sendToParser  / Parser bei Variable verwenden
	private boolean sendToParser;

	//////////////////////////////////////////////////////////////////
	// boolean useSymbolicMode  / Maxima symbolisch rechnen
	private boolean useSymbolicMode;

	//////////////////////////////////////////////////////////////////
	// VarHash vars - Variablen Hashtabelle (nicht persistent)
	@Transient
	private VarHash vars;

 	// Renders answer text in HTMLMODE.TEXA, whatever the print mode is.
 	public String answerToTEX(String answerText) {
		return getAngabeMitZahlen(answerText, HTMLMODE.TEXA);
	}

	// Info line for PRINTINFO. Types not listed here get no label, only the fields that follow.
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
		ret += Tex.skip(5);
		ret += "defaultGrade="+getPunkte()+Tex.skip(5);
		ret += "penalty="+getAbzug()+"\\\\";
		// A length above 1 is required, so a feedback text of a single character is left out.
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
				// Calculated and multiple-choice types read shuffling from the first subquestion,
				// but matching reads it from the question itself.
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
		PRINTMODE printmode = context.getMode().getPrintmode();
		// Must run before any text is built, so that the dataset, license and user from the
		// context decide what is printed.
		loadQuestion(context.getDatasetNr(),context.getTestDataset(),context.getLicense(),context.getUser());
		String ret = "";
		String space = "";
		ret += getQuestionText().toTEX(context)+"\n\n";
		boolean printergebnis = printmode.ergebnis();
		switch(questionType) {
		case MoodleCalculated:
		case MoodleCalculated_Multi:
		case MoodleCalculated_Simple:
			if (printmode.antwort()) {
				ret += "\\begingroup \\leftskip10mm ";
				// Requires at least one subquestion; an empty list throws
				// IndexOutOfBoundsException.
				ret += getSubQuestions().get(0).getScored().getScoreTexColor();
				ret += Tex.stringToTex(getSubQuestions().get(0).getAnswerText());
				ret += "}\\par\\endgroup\n\n";
			}
			// Multi questions always list their answers. They are only shown in blue when results
			// are printed.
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
			// Drag-and-drop choices appear only on the plain question printout.
			if(printmode==PRINTMODE.PRINTFRAGE && getSingle()==LueckentextMode.DragAndDrop){
				Vector<String> av = getDragAndDropAntworten();
				ret += "ANTWORTEN: \n\n";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|l|l|l|}\\hline\n";
				for (int i=0; i<av.size(); i++){
						// Five cells per row; a new row starts at every multiple of 5. For
						// example, 7 choices fill row one with 0 to 4 and row two with 5 and 6.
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
			// Only BOOLSCH subquestions are rendered here.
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
			// Four columns: left item, the answer given (coloured by match), an OK/-- box, and the
			// correct right item in blue.
			if (printmode==PRINTMODE.PRINTANTWORTERGEBNIS) {
				Vector<String> links   = getFirstSubquestion().getLinkeElemente(false);
				Vector<String> rechts  = getFirstSubquestion().getRechteElemente(false);
				ret += "\\begin{tabular}[0.9\\textwidth]{|l|ll|l|}\\hline\n";
				for(int i = 0; i<links.size(); i++){
					// Leading and trailing spaces are ignored in the comparison. rechts and the
					// answers must have at least as many entries as links.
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
				Vector<String> links = getFirstSubquestion().getLinkeElemente(printmode==PRINTMODE.PRINTFRAGE);
				Vector<String> rechts = getFirstSubquestion().getRechteElemente(printmode==PRINTMODE.PRINTFRAGE);
				ret += "\\begin{minipage}[t]{\\textwidth}";
				ret += "\\begin{minipage}[t]{0.43\\textwidth}\\vspace{0pt}";
				ret += "\\begin{tabular}[\\textwidth]{|l|l|}\\hline\n";
				for(int i = 0; i<links.size(); i++){
					// Letters are 'A'+i, so after 26 rows they continue with the characters that
					// follow 'Z'.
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
					// Only right-hand rows whose index also exists on the left get a letter, and
					// only when results are printed. Extra right items get a blank spacer.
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
			ret += "\\begingroup \\leftskip10mm ";
			space = "2mm";
			// The column count here must match the cells written per row below: three for
			// PRINTANTWORTERGEBNIS, two otherwise.
			if(printmode==PRINTMODE.PRINTANTWORTERGEBNIS)
				ret += "\\begin{longtable}[\\textwidth]{|l|l|l|}\\hline\n";
			else
				ret += "\\begin{longtable}[\\textwidth]{|l|l|}\\hline\n";
			for(Answer a: getAnswers(printmode==PRINTMODE.PRINTFRAGE)){
				// Spalte 1
				String s1 = "\\hspace{4mm}";
				if(printmode.ergebnis() && a.getGrade()>0){
						s1 = "{\\color{blue}X}";
				}
				// The solution marker column is left out for PRINTANTWORT and PRINTEINSICHTNAHME.
				if (printmode!=PRINTMODE.PRINTANTWORT&&printmode!=PRINTMODE.PRINTEINSICHTNAHME) {
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s1+" \\vspace{"+space+"} \\end{minipage} &";
				}
				// Spalte 2
				if(printmode.antwort()){
					// Checked and correct gives a green X, checked and wrong a red X, and
					// unchecked but correct an empty red box. Unchecked and wrong keeps the spacer
					// from column 1.
					if (a.isServerCB()){
						if (a.getGrade()>0) s1 = "\\colorbox{colorok}{X}";
						else s1 = "\\colorbox{colorfalsch}{X}";
					} else if(a.getGrade()>0) s1 = "\\colorbox{colorfalsch}{$\\,\\,$}";
					ret += "\\begin{minipage}{0.05\\textwidth} \\centering \\vspace{"+space+"} "+s1+" \\vspace{"+space+"} \\end{minipage} &";
				}
				// Spalte 3
				ret += "\\begin{minipage}{0.85\\textwidth} \\vspace{"+space+"} ";
				// Unlike answerToTEX, this uses the HTMLMODE of the current print mode.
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
				// Colour by share of points. With 8 points, more than 7 is correct and more than
				// 3.92 is partly correct. Exactly 7 counts as partly correct.
				if(getPointsAntwort()>getPunkte()*0.875){
					ret += "{\\color{coloroktext}";
				}else if(getPointsAntwort()>getPunkte()*0.49){
					ret += "{\\color{colortextteilrichtig}";
				}else{
					ret += "{\\color{colorfalsch}";
				}
				// Each newline is doubled so that it becomes a paragraph break in TeX.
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

		// In PRINTINFO mode the info block is written both before and after the calculations.
		if(printmode==PRINTMODE.PRINTINFO) {
			ret += "\n{\\small\\color{colorinfo}QUESTION "+Tex.skip(5)+infoTex(context);
			ret +="}";
		}
		if (printmode.formel()) {
			// Berechnungen
			try {
				CalcMaxima m;
				// sendToParser selects the internal parser; otherwise Maxima is used.
				if (sendToParser) m = new CalcMaxima(PARSER.INTERN,useSymbolicMode,this);
				else m = new CalcMaxima(PARSER.MAXIMA,useSymbolicMode,this);
				// The sum includes whitespace. Each script is checked again after whitespace is
				// removed, so scripts that are only whitespace print nothing.
				int l = 0;
				l+=this.getMaxima().length();
				for (SubQuestion q:getSubQuestions())
					l+=q.getMaxima().length();
				if (l>0) {
					// The heading is written once, before the first non-blank script, and then
					// cleared.
					String pref = "Berechnung:\n\n";
					if (getMaxima().replaceAll("\\s","").length()>0) {
						ret +=pref+"\\begingroup \\leftskip5mm ";
						ret += m.maximaToTex(getMaxima(), vars, this);
						ret +="\\par\\endgroup\n\n";
						pref = "";
					}
					// nr counts every subquestion, so the labels (0), (1), … match the subquestion
					// index even when some are skipped.
					int nr = 0;
					int pa = 0;
					for (SubQuestion q:getSubQuestions()) {
						if (q.getMaxima().replaceAll("\\s","").length()>0) {
							ret +=pref+"\\begingroup \\leftskip5mm ";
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



}
