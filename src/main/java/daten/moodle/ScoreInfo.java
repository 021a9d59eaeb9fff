/*
 * Holds the score of one answer: points reached, target points and a Score status, plus, for
 * calculator answers, the student's evaluated result and the target unit, an HTML info text, and
 * nested results per subquestion in subInfo. The constructors derive the status from the share of
 * points reached unless an explicit status is passed. The static helpers map a Score and a points
 * value to a CSS class, a descriptive text, an image file name or a colored HTML label. Each of
 * them returns an empty string when points are below 1E-7.
 */
package daten.moodle;

import at.letto.dto.enums.Score;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;

import daten.database.SubQuestion;

import java.util.HashMap;

public class ScoreInfo
{
	/**
	 * Points reached; the percentage constructor scales the given maximum down to this value.
	 */
	public Double punkte = 0d;				// Zahl der Punkte allgemein
	/**
	 * Stays 0 unless one of the two constructors taking target points sets it.
	 */
	public Double sollpunkte = 0d;			// Sollpunkte
	public Score status = Score.NotScored;	// ist die Aufgabe richtig beantwortet oder nicht?

	private CalcErgebnis schuelerErgebnis;	// ausgewertetes Ergebnis des Taschenrechners des Schülers
	private ZielEinheit zielEinheit;		// Zieleinheit

	private String htmlScoreInfo = "";


	/**
	 * Nested scores, one ScoreInfo per subquestion of a compound question.
	 */
	public HashMap<SubQuestion,ScoreInfo> subInfo = new HashMap<SubQuestion,ScoreInfo>();

	public SubQuestion sq = null;

	/**
	 * Clamps proz to 0..100 and turns it into a fraction. Above 0.98 counts as OK, above 0.001 as
	 * TEILWEISE_OK, otherwise FALSCH. Example: proz 50 and punkte 4 give 0.5, so TEILWEISE_OK with
	 * punkte 2. sollpunkte stays 0 here.
	 */
	public ScoreInfo(double proz, double punkte) {
		if(proz>100) proz = 100;
		if(proz<0) proz = 0;
		proz = proz*0.01;
		if(proz>0.98) status = Score.OK;
		else if(proz>0.001) status = Score.TEILWEISE_OK;
		else status = Score.FALSCH;
		this.punkte = punkte*proz;
	}
	/**
	 * Takes points and status as given, with no check between them.
	 */
	public ScoreInfo(Double punkte, Score status) {
		this.punkte = punkte;
		this.status = status;
	}
	public ScoreInfo(Double punkteIst, double punkteSoll, Score Err)
	{
		this.punkte = punkteIst;
		sollpunkte = punkteSoll;
		this.status = Score.OK;
		// Applied in this order so the FALSCH test overrides TEILWEISE_OK. Example with soll 10:
		// ist 3 gives TEILWEISE_OK, and ist 0.4 is below 0.5 and gives FALSCH.
		if(punkteIst<punkteSoll) this.status = Score.TEILWEISE_OK;
		if(punkteIst<0.05*punkteSoll) this.status = Score.FALSCH;
		// explizite Angabe immer übernehmen
		if (Err != null) status = Err;
	}

	/**
	 * Same status rule as the constructor above; it also keeps the calculator result and target
	 * unit for the getters.
	 */
	public ScoreInfo(CalcErgebnis schuelerErgebnis, ZielEinheit ze, double punkteIst, double punkteSoll, Score Err)
	{
		this.schuelerErgebnis = schuelerErgebnis;
		this.zielEinheit = ze;
		this.punkte = punkteIst;
		this.status = Score.OK;
		sollpunkte = punkteSoll;
		if(punkteIst<punkteSoll) this.status = Score.TEILWEISE_OK;
		if(punkteIst<0.05*punkteSoll) this.status = Score.FALSCH;
		// explizite Angabe immer übernehmen
		if (Err != null) status = Err;
	}
	
	/**
	 * Describes the instance status in German. Statuses not listed, such as the _Lehrer variants,
	 * yield an empty string; toString uses this text.
	 */
	public String getText() {
		String statusTxt = "";

		switch(status) {
		case OK: statusTxt = "richtig beantwortet"; break;
		case EINHEITENFEHLER: statusTxt = "Einheitenfehler"; break;
		case FALSCH: statusTxt = "falsche Eingabe"; break;
		case TEILWEISE_OK: statusTxt = "teilweise richtig"; break;

		case NotScored: statusTxt = "nicht beurteilt"; break;
		default:
			break;
		}

		return statusTxt;
	}
	
	
	public static String getColorClassString(Score bewertung, double points) {

		// With no points or no status, no CSS class is returned at all.
		if(points<1E-7 || bewertung==null) return "";
		switch(bewertung) {
		case OK: return "ergTrue";
		// eigene Klasse für Lehrer!!
		case OK_Lehrer: return "ergTrueLehrer";
		case FALSCH: return "ergFalse";
		// A unit error is shown with the same class as a partly correct answer.
		case EINHEITENFEHLER: return "ergPartTrue";
		// eigene Klasse für Lehrer!!
		case FALSCH_Lehrer: return "ergFalseLehrer";
		case TEILWEISE_OK: return "ergPartTrue";
		case MEHRFACHANTWORT_OK: return "ergTrue";
		// eigene Klasse für Lehrer!!
		case MEHRFACHANTWORT_OK_LEHRER: return "ergTrueLehrer";
		case MEHRFACHANTWORT_TW_RICHTIG: return "ergPartTrue";
		case ANGABEFEHLER_EH: return "angabeFehler";
		// eigene Klasse für Lehrer!!
		case MEHRFACHANTWORT_TW_RICHTIG_LEHRER: return "ergPartTrueLehrer";
		case EINHEITENFEHLER_Lehrer: return "ergPartTrueLehrer";
		case TEILWEISE_OK_Lehrer: return "ergPartTrueLehrer";
		default:
			break;
		}
		return null;
	}

	
	/**
	 * Covers only five statuses; any other status gives null, while points under 1E-7 give an
	 * empty string.
	 */
	public static String getBewertungsString(Score bewertung, double points) {
		
		if(points<1E-7) return "";
		
		switch(bewertung) {
		case OK: return "Frage richtig beantwortet";
		case FALSCH: return "Falsche Antwort";
		case EINHEITENFEHLER: return "Einheitenfehler bei der Beantwortung";
		case TEILWEISE_OK: return "Beantwortung teilweise richtig";
		case ANGABEFEHLER_EH: return "Angabefehler in der Angabe";
		default:
			break;
		}
		return null;
	}

	
	public static String getImageName(Score bewertung, double points) {
		
		// The points test comes first, so zero points give an empty string even when the status is
		// null.
		if(points<1E-7) return "";
		if(bewertung==null) return null;
		
		switch(bewertung) {
		case OK: return "wahr.jpg";
		case OK_Lehrer: return "wahr.jpg";
		case FALSCH: return "falsch.gif";
		case EINHEITENFEHLER: return "twRichtig.gif";
		case TEILWEISE_OK: return "twRichtig.gif";
		case MEHRFACHANTWORT_OK: return "mfok.jpg";
		case MEHRFACHANTWORT_OK_LEHRER: return "mfok.jpg";
		case MEHRFACHANTWORT_TW_RICHTIG: return "mfpart.jpg";
		case MEHRFACHANTWORT_TW_RICHTIG_LEHRER: return "mfpart.jpg";
		case EINHEITENFEHLER_Lehrer: return "twRichtig.gif";
		case TEILWEISE_OK_Lehrer: return "twRichtig.gif";
		default:
			break;
		}
		return null;
	}

		
	/**
	 * Builds a colored HTML label: green for correct, red for wrong, orange for a unit error or a
	 * partly correct answer.
	 */
	public static String getText(Score bewertung, double points) {
		
		if(points<1E-7) return "";
		
		switch(bewertung) {
		case OK: return "<html><font color=green><b>Richtig</b></font></html>";
		case FALSCH: return "<html><font color=red><b>Falsch</b></font></html>";
		case EINHEITENFEHLER: return "<html><font color=orange><b>Einheitenfehler</b></font></html>";
		case TEILWEISE_OK: return "<html><font color=orange><b>teilweise richtig</b></font></html>";
		default:
			break;
		}
		return null;
	}

	public CalcErgebnis getSchuelerErgebnis() {
		return schuelerErgebnis;
	}
	public ZielEinheit getZielEinheit() {
		return zielEinheit;
	}

	@Override
	public String toString() {
		// Example: a partly correct answer with 2 points gives "teilweise richtig(2.0)".
		return getText()+"("+punkte+")";
	}

	public String getHtmlScoreInfo() {
		return htmlScoreInfo;
	}

	public void setHtmlScoreInfo(String htmlScoreInfo) {
		this.htmlScoreInfo = htmlScoreInfo;
	}

	
}
