package plugins.template;

import at.letto.dto.enums.Score;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;

import daten.database.Answer;
import daten.moodle.ScoreInfo;

import java.awt.Graphics2D;
import java.util.Vector;

import letto.components.Msg;

import plugins.QuestionPluginJSF;

/**
 * Template plugin: it only renames the JSF handlers and points the input and config-dialog
 * fragments at template/. The other overrides return null or do nothing.
 */
public class TemplateInputAndConf extends QuestionPluginJSF {

    // Version des Plugins
    private static final String VERSION = "1.0";
    @Override
    public  String getPluginVersion() {return VERSION;}


    // der Konstruktor bekommt den Namen und die Parameter übergeben
    public TemplateInputAndConf(String name, String params) {
        super(name, params);
    }

    // optional kann man hier den Namen für das Input-Jsf Fragment ändern - wir ändern den Namen zu "inputTemplate"
    @Override
    public void setHandlerNameInput() {
        // The handler name given here replaces the default for the input fragment.
        super.setHandlerNameInput("inputTemplate");
    }

    // optional kann man hier den Namen für das ConfigDialog-Jsf Fragment ändern - wir ändern den Namen zu "confTemplate"
    @Override
    public void setHandlerNameConfigDialog() {
        super.setHandlerNameConfigDialog("confTemplate");
    }

    // optional kann man für das Eingabe-jsf Fragment den Ort ändern - hier "template/input.xhtml"
    @Override
    public void setRessourceInput() {
        // The path is relative to the plugin resources, so template/input.xhtml belongs to this
        // plugin's folder.
        super.setJsfRessourceInput("template/input.xhtml");
    }

    // optional kann man für das Dialog jsf Fragment den Ort ändern - hier "template/confDial.xhtml"
    @Override
    public void setJsfRessourceConfigDialog() {
        super.setJsfRessourceConfigDialog("template/confDial.xhtml");
    }

    // Ist der wesentliche Schritt in dem die Bewertung der eingegebenen Benutzerantwort gemacht wird
    // Die Bewertung ist noch nicht implementiert, jede Antwort wird als falsch gewertet
    @Override
    public ScoreInfo score(String userValue, CalcToleranz tol, Answer a, double points) {
        Msg.warn("Beurteilung noch nicht implementiert",userValue);
        // tol and a are not used, so the result depends only on userValue and points, with 0.0 and
        // Score.FALSCH fixed.
        return new ScoreInfo(new CalcString(userValue), new ZielEinheit(),0.0,points, Score.FALSCH);
    }

    public void generateDatasets(LettoQuestion q) {
    }

    @Override
    public Vector<String> getVars() {
        return null;
    }

    public String getHTML(String params, LettoQuestion q) {
        return null;
    }

    @Override
    public void paint(Graphics2D g) {
    }

    public String getMaxima(String params, LettoQuestion q) {
        return null;
    }

    @Override
    public String getAngabe(String params) {
        return null;
    }

    @Override
    public Vector<String[]> getImageTemplates() {
        return null;
    }

    @Override
    public void parseDrawParams(String params, LettoQuestion q) {
    }

}
