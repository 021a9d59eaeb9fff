package daten.database;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.SQMODE;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.CalcMaxima;
import at.letto.math.MaximaLine;
import at.letto.math.MaximaTools;
import at.letto.math.PARSER;
import at.letto.math.PluginInfo;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcCalcable;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcSymbol;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.tools.Cmd;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;
import at.letto.tools.threads.LettoTimer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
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
import letto.xml.XMLfile;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.ac.ed.ph.jacomax.MaximaTimeoutException;

/**
 * The named queries compare with like, so % or _ in the parameter act as wildcards.
 */
@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({@NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
		@NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id"),
		@NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")})
public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable,
		TexPrintable {

	@Column(nullable = false, length = 200)
	private String name = "";

	// Stored by ordinal, so reordering or inserting QuestionType constants changes the meaning of
	// rows already saved.
	@Enumerated(EnumType.ORDINAL)
	private QuestionType questionType;

	// When true, the internal parser is used instead of Maxima, and unit replacement, load(vect)
	// and plugin calls are skipped.
	private boolean sendToParser;

	private boolean useSymbolicMode;

	// Not persisted; used as the starting variables for the answer calculation.
	@Transient
	private VarHash cvars;

	public java.io.File generateFile(TexPrintContext context) {
		context.setZielDateiname(getName());
		generateTEX(context);
		return context.compileTex();
	}


	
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
				// Checked once per dataset so an interrupted run stops between datasets.
				LettoTimer.checkInterrupt(); // was der Timer gegebenenfalls unterbrochen hat
				// Schreibe Titel
				fw.write("\\textbf{" + Tex.stringToTex(getName(), false) + "}" + "\n\n");
				// Falls mehrere Datensätzen, die Nummer des Satzes schreiben
				if (context.getMode().getDatasets().size()>1) {
					fw.write("\\textbf{Angabe Nr. " + ds + "}" + "\n\n");
				}
				//erzeuge Frage
				context.setDatasetNr(ds);
				fw.write(toTEX(context));
				// erzeuge Seitenumbruch
				if (context.getMode().getDatasets().size()>1) {
					fw.write("\\newpage\n");
				}
			}
			fw.write("\\end{document}\n");
			fw.close();
		} catch (IOException e) {
			// Write errors are only printed; generateFile still calls compileTex afterwards.
			System.out.println("Die Datei konnte nicht geschrieben werden!");
			return;
		}
	}

	


	private VarHash ladeAngabeWerte(String dataset, VarHash vars) {
		//gleiche die Angaben mit den Datensatzdefinitionen ab und weise die festen Angaben zu
		// Maximavariablen mit einer Maximazuweisung %
		// Konstante % oder %ELEKTRON
		if (vars == null)
			vars = Calculate.getConstants(Calculate.CONST.PHYSIC);
		// With no dataset string the (possibly new) constants hash is returned unchanged.
		if (dataset == null)
			return vars;
		//Ersetze zuerst das Trennzeichen : durch =
		dataset = dataset.replaceAll(":", "=");
		String[] datasets = dataset.split(";");
		for (String ds : datasets) {
			// ds = "name=wert"
			String x[] = ds.split("=");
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
		for (MoodleDatasetDefinition def : getDatasetDefinitions()) {
			def.getWerte(nr,vars);
		}
		// Maxima constants are added after all dataset values for index nr.
		vars.addHashtableCalcErgebnis(getMaximaConst());
	}

	/**
	 * Fragt nach, ob der Typ der Frage einem aus der Liste entspricht
	 * @param types Liste von QuestionTypes
	 * @return true, wenn eines der Typen übereinstimmt
	 */
	public boolean checkType(QuestionType...types) {
		// Called with no types it returns false.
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
		String maxDefs="";
		// wenn eine inkonsistente konstante gefunden wird, dann liefere leer zurück
		// Probleme mit Variable Konstante in Maxima
		if (isKonstanteMitProzent())
			return "";

		Vector<String> deflist=new Vector<String>();
		for (String s : new String[] {"i","j","pi","e" }) {
			deflist.add(s);
		}
		for (MoodleDatasetDefinition d : getDatasetDefinitions()) {
			for (int i=0;i<deflist.size();i++) {
				// remove(i--) steps back so that the element shifted into slot i is checked too;
				// otherwise a following match would be skipped.
				if (deflist.get(i).equals(d.getName()))
					deflist.remove(i--);
			}
		}
		for (String s : deflist) {
			// j is mapped to the imaginary unit like i. With no dataset named after a symbol the
			// result is "i:%i$j:%i$pi:%pi$e:%e$"; a dataset named pi drops only "pi:%pi$".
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
		

		String ret = "";
		CalcMaxima m = null;
		if (sendToParser) m = new CalcMaxima(PARSER.INTERN,useSymbolicMode,this);
		else m=new CalcMaxima(maximaPfad, getMaximaDefs(), PARSER.MAXIMA,useSymbolicMode,this, configFile);
		
		// berechne über Maxima einen Datensatz aus den Angaben und eine Ergebnisliste
		String MaximaFeld = getMaxima();
		// Vectorrechnungen gegebenenfalls ausschlüsseln
		boolean isVectorRechnung=false;
		// The field is stored with setMaxima right after this loop, before load(vect), the
		// declarations and the plugin info are added, so the saved field contains none of them.
		Vector<String> varlist = new Vector<>();
		for (MoodleDatasetDefinition def : getDatasetDefinitions()) {
			MaximaFeld = def.setMaximaFeld(MaximaFeld,varlist);
			// die erste Variable muss in reale Werte gerechnet werden um zu ermitteln ob es sich um Vektoren handelt
			CalcErgebnis w = def.getWert(0);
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
				// Answers are rewritten before the main field so that units and constants found in
				// answers also land in maximaVarsMitEH and get declared in the main field. A
				// leading ":" marks a plugin call and is left untouched.
				a.MaximaSubFeld = a.getMaxima();
				// korrigiere a.Maxima
				if (!sendToParser)
					if (!a.MaximaSubFeld.startsWith(":"))
						a.MaximaSubFeld=MaximaTools.maximaReplaceEinheitenUndKonstante(a.MaximaSubFeld,maximaVarsMitEH);
			}
		
		try {
			// ersetze in beiden Feldern Einheiten und Maximakonstanten
			if (!sendToParser) {
				MaximaFeld=MaximaTools.maximaReplaceEinheitenUndKonstante(MaximaFeld,maximaVarsMitEH);
				// Definiere die neuen Einheiten und Konstanten
				for (String name: maximaVarsMitEH.keySet()) {
					MaximaFeld = MoodleDatasetDefinition.addDeclaration(maximaVarsMitEH.getErgebnis(name),name,MaximaFeld);
				}
			}
			MaximaLine erg = m.execute(MaximaFeld);
			if (erg != null) {
				// Löse die Lösung für calculated-Fragen ein
				if (questionType == QuestionType.MoodleCalculated) {
					// Löse dafür das Feld auf
					String[] x = erg.getIn().split(":");
					// es ist immer nur die erste Antwort
					Answer a = getFirstAnswers().get(0);
					// For MoodleCalculated an input like "y:a*b" stores "y" as the first answer's
					// Maxima field; input without exactly one ":" is stored whole.
					if (x.length==2) {
						a.setMaxima(x[0]);
					} else {
						a.setMaxima(erg.getIn());
					}

				}
				// Errors from the main field are only checked when execute returned a line.
				if (m.hasErrors()) {
					// Every return after creating m closes it first; a new exit path must do the
					// same.
					m.close();
					return (showMaximaErg ? m.getAllLinesHTML() : m.getErrorsHTML());
				}
			}
		} catch (MaximaTimeoutException e) {
			m.close();
			return "<h3>Maxima-Timeout</h3>Die Anfrage an Maxima hat zulange gedauert und wurde unterbrochen!";
		} catch (Exception e) {
			m.close();
			return "<h3>Berechnungsfehler im Maxima-Feld! Die Berechnung wurde abgebrochen";
		}
		
		

		// passe die ermittelten maximaVars an
		VarHash maximaVars = m.getVars();
		// Maxima results may still contain the unit/constant names collected above; they are
		// replaced numerically here.
		CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
		for (String varname : maximaVars.keySet()) 
			maximaVars.put(varname,maximaVars.getErgebnis(varname).insertVars(maximaVarsMitEH,cp));

		// Maxima-Angaben speichern
		setMaximaAngabe(maximaVarsMitEH,maximaVars);

		// berechne Ergebnisse von Maxima über Subfragen
		VarHash vars = new VarHash();
		// Starts from cvars. Each sub-question result is added under the sub-question name only if
		// that name is still free, so later sub-questions can use earlier results and the first
		// one wins.
		vars.addHashtableCalcErgebnis(cvars);
		for (SubQuestion q : getSubQuestions()) {
			// Erzeuge eine Antwort, wenn noch keine vorhanden ist
			if (q.getAnswers().size() == 0) 
				q.getAnswers().add(new Answer(q));
			// bei cloze-calculated mode ein Ergebnis mit Grade 100 erzwingen, wenn eines nicht vorhanden ist
			if (q.getMode() == SQMODE.CALCULATED) {
				boolean found=false;
				for (Answer a : q.getAnswers()) 
					if (a.getFraction()>99)
						found=true;
				// Calculated cloze parts need a fully correct answer; if none has fraction above
				// 99, the first answer gets grade 100.
				if (!found) 
					q.getAnswers().get(0).setGrade(100);
			};
			for (Answer a : q.getAnswers()) {
				String Erg;
				try {
					// A blank field yields "", so the answer keeps its current text.
					if (a.MaximaSubFeld.matches("^\\s*$")) // Matcht leeres Maximafeld
						Erg = "";
					else if (!sendToParser && a.MaximaSubFeld.trim().startsWith(":")) { // Handelt es sich um einen PLUGIN Aufruf
						// ":f(x)" runs f(x) with MAXIMA optimisation, "::f(x)" with OPTMODE NONE,
						// and a bare ":" gives an empty result. In parser mode a leading ":" is
						// not treated as a plugin and goes to execute.
						String cmd=a.MaximaSubFeld.trim().substring(1);
						CalcParams cp1 = new CalcParams(ZielEinheit.OPTMODE.MAXIMA,CalcParams.CALCMODE.MAXIMA, new CalcToleranz(), this,true, useSymbolicMode);
						if (cmd.startsWith(":")) {
							cmd=cmd.substring(1);
							cp1.setOptmode(ZielEinheit.OPTMODE.NONE);
						}
						if (cmd.length()==0) // kein PLUGIN
							Erg="";
						else try {
							Vector<CalcCalcable> ve = ParserCache.getCache().getCalcable(cmd);
							CalcErgebnis e = Calculate.calcableToCalcErgebnis(ve, maximaVars, cp1);
							Erg = e.toStringUnquoted(a.getZielEinheit());
						}
						catch (Exception ex) {
							return m.getAllLinesHTML()+"<br>Fehler bei Berechnung von "+cmd+"<br>";
						}
					}
					else {
						Erg = m.execute(a.MaximaSubFeld).getOut();
						// Wenn es im Maxima Ergebnis noch Maxima Konstante und Einheiten vorkommen
						// dann berechne das Ergebnis mit dem Parser um die Einheitsumrechnung zu bekommen
						if (maximaVarsMitEH.keySet().size()>0) {
							// If the parser cannot handle the result, Erg stays the raw Maxima
							// output.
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

				switch (q.getMode()) {
				case REGEXP:
					ZielEinheit ze=new ZielEinheit();
					try { // Zieleinheit kann null sein, dann ist das Ergebnis ein String
						ze = new ZielEinheit(a.getEinheit(), getLettoDatasetDefinitions());
						// FORCE in the target unit marks the match as case-sensitive.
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
				case PLUGIN:
				case CALCULATED:
				case BOOLSCH:
					CalcErgebnis calcErg = null;
					ze=new ZielEinheit();
					String qName="";
					// Messages carry the sub-question name only when there is more than one
					// sub-question.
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

					// A failed unit or solution calculation only adds a message to ret; processing
					// continues with the next answer.
					if (calcErg != null && ze != null) {
						// berechnete Ergenisse dann auch zur Verfügung stellen
						if (!vars.containsKey(q.getName()))
							vars.put(q.getName(), calcErg);

						// Einheiten Check durchführen
						if (q.getMode() != SQMODE.BOOLSCH) {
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
						ze.addDatasets(getLettoDatasetDefinitions());
						se = calcErg.toString(ze);
						// For BOOLSCH the computed value is not written into the answer.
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
		m.close();
		// Returns the collected messages, empty when nothing failed.
		return (showMaximaErg ? ret + m.getAllLinesHTML() : ret+"" );
	}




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
		// Returns null on parse errors, a root other than question, or a missing or unknown type
		// attribute; the first type attribute found decides.
		if (root.getNodeName().equals("question") && root.getNodeType() == Node.ELEMENT_NODE) {
			Node quest = (Node) root;

			// Frage holen
			NamedNodeMap attr = quest.getAttributes();
			for (int j = 0; j < attr.getLength(); j++) {
				if ((attr.item(j).getNodeType() == Node.ATTRIBUTE_NODE) && (attr.item(j).getNodeName().equals("type"))) {
					// Füge Typ ein
					QuestionType qt = QuestionType.getType(attr.item(j).getNodeValue());
					if (qt != null)
						return new Question(qt, quest, XMLnode.XMLMODE.letto, version);
				}
			}
		}
		return null;
	}






}
