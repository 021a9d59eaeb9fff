package plugins.uhr;

import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcToleranz;
import at.letto.tools.html.HTMLtool;

import daten.database.Answer;
import daten.moodle.ScoreInfo;

import java.awt.Graphics2D;
import java.util.Vector;

import plugins.QuestionPluginJSF;


/**
 * Clock plugin: scoring uses the question's standard answer check, and JSF fragments are given for
 * input and result display.
 */
public class Uhr extends QuestionPluginJSF {

    // Version des Plugins
    private static final String VERSION = "1.0"; @Override public String getPluginVersion() {return VERSION;}

    // der Konstruktor bekommt den Namen und die Parameter übergeben
    public Uhr(String name, String params) {
            super(name, params);
    }

    // Jsf Dateien für die Eingabe (uhr.xhtml) und die Ergebnis-Anzeige (uhrAnzeige.xhtml)
    @Override
    public void setRessourceInput() {
        setJsfRessourceInput("uhr/uhr.xhtml");
        // The result fragment is set in the same step, so it is always registered together with
        // the input fragment.
        setJsfRessourceResult("uhr/uhrAnzeige.xhtml");
    }

    // ManagedBean für diesen Plugin
    @Override
    public void setHandlerNameInput() {
        setHandlerNameInput("uhr");
    }

    @Override
    public void paint(Graphics2D g) {
    }

    @Override
    public void parseDrawParams(String params, LettoQuestion q) {
    }

    public String getHTML(String params, LettoQuestion q) {
        return null;
    }

    public String getMaxima(String params, LettoQuestion q) {
        return null;
    }


    @Override
    public String getAngabe(String params) {
        return null;
    }

    public void generateDatasets(LettoQuestion q) {}

    @Override
    public Vector<String> getVars(){
        return null;
    }

    // Array mit den Fotos
    @Override
    public Vector<String[]> getImageTemplates(){
        return null;
    }




    // Bewertung über die Standardbewertung der Antwort, unentschiedene Ergebnisse gelten als falsch
    @Override
    public ScoreInfo score(String antwort, CalcToleranz tol, Answer answer, double points) {
        CalcErgebnis wert = answer.getErg();
        // The expected result and unit come from the answer, and the parent question does the
        // actual comparison within tol.
        ScoreInfo info = answer.getParent().scoreAnswer(antwort,wert,answer.getEinheit(),points,tol);
        // Only the status changes; the points already stored in info stay as scoreAnswer set them.
        if (info.status == Score.NichtEntschieden) info.status = Score.FALSCH;
        // Shows the raw answer string (escaped for HTML), not the parsed value.
        info.setHtmlScoreInfo("Wert:"+HTMLtool.StringToXML(antwort));
        return info;
    }

}
