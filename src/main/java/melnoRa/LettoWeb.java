package melnoRa;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintMode;
import daten.database.Answer;
import daten.database.SubQuestion;
import daten.moodle.ClozePart;
import letto.Conf;
import letto.components.Msg;
import melnoRa.dialoge.ConfigBean;
import melnoRa.neu.SelTree;
import melnoRa.neu.Toolbar;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

import at.letto.dto.enums.QuestionType;
import daten.database.Question;
import plugins.QuestionPlugin;

/** The question editor of the session. */
@Named("moodleweb")
@SessionScoped
public class LettoWeb implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    private Question q;

    /** Opens the question with this id in the editor. */
    public void showQuestion(long id) {
        q = Question.findId(id, em);
        // loaded with dataset 1, as the editor's members (datasets, cloze parts, preview) read it
        if (q != null) q.loadQuestion(0, null, null, null);
    }

    @Resource
    private UserTransaction utx;
    @Inject
    private ConfigBean configuser;
    @Inject
    private Toolbar tb;

    private String vorschau = "";
    private SubQuestion selSubQuestion;
    private Tex.PRINTMODE printMode = Tex.PRINTMODE.PRINTFRAGE;

    public Question getQ() {
        return q;
    }

    public String getVorschau() {
        return vorschau;
    }

    /** The question as the pupil sees it with dataset 1, followed by the expected results of its parts. */
    public void paintVorschau() {
        if (q == null) { vorschau = ""; return; }
        StringBuilder sb = new StringBuilder();
        String err = q.loadQuestion(0, null, null, null);
        if (err != null && !err.isEmpty()) sb.append("<p>").append(err).append("</p>");
        if (q.getClozeQuestions() != null) for (ClozePart cp : q.getClozeQuestions()) sb.append(cp.getHtml());
        for (SubQuestion sq : q.getSubQuestions())
            for (Answer a : sq.getAnswers())
                if (a.getErg() != null) sb.append("<br/>").append(sq.getName()).append(": ").append(a.getErg());
        vorschau = sb.toString();
    }

    /** The question text with its cloze parts written in, e.g. [Q0:CALCULATED:1:=U/I|Ohm|1%]. */
    public String getClozeText() {
        return q == null ? "" : q.getTextWithAnswers();
    }

    public void setClozeText(String text) {
        if (q == null || text == null) return;
        // Only a cloze question holds its parts in the text; another type keeps its parts.
        boolean cloze = q.getQuestionType() == QuestionType.MoodleCloze || q.getQuestionType() == QuestionType.MoodleClozeCalc;
        q.getQuestionText().setText(cloze ? q.setSubQuestionsFromText(text) : text);
    }

    public SubQuestion getSelSubQuestion() {
        return selSubQuestion;
    }

    public void selectSubQuestion(SubQuestion sq) {
        selSubQuestion = sq;
        tb.setSelection(SelTree.SubQuestion, sq);
    }

    /** Moves the selected cloze part by delta places among the parts of the question. */
    public void moveSubquestion(int delta) {
        if (q == null || selSubQuestion == null) return;
        int p = q.getSubQuestions().indexOf(selSubQuestion);
        if (p < 0 || p + delta < 0 || p + delta >= q.getSubQuestions().size()) return;
        q.getSubQuestions().add(p + delta, q.getSubQuestions().remove(p));
        q.setChanged();
    }

    /** Saves the question; with the setting maximaForSave its solutions are computed by Maxima first. */
    public void save() {
        if (q == null) return;
        try {
            if (configuser.isMaximaForSave() && q.getMaxima() != null && !q.getMaxima().trim().isEmpty()) {
                q.loadQuestion(0, null, null, null);
                String maxima = Conf.Get("maximaPath");
                String err = q.calcMaxima(maxima == null || maxima.isEmpty() ? "maxima" : maxima, false, maximaPaket());
                if (err != null && !err.isEmpty()) Msg.err("Maxima", err);
            }
            utx.begin();
            q = em.merge(q);
            utx.commit();
            Msg.info("Frage gespeichert", q.getName());
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) {}
            Msg.err("Frage konnte nicht gespeichert werden", e.getMessage());
        }
        paintVorschau();
    }

    /** The Maxima package file that the start writes from the config entry moodle.mac (ConfigApplication.initMaxima). */
    private static String maximaPaket() {
        return FacesContext.getCurrentInstance().getExternalContext().getRealPath("/resources/moodle.mac");
    }

    public Tex.PRINTMODE getPrintMode() {
        return printMode;
    }

    public void setPrintMode(Tex.PRINTMODE printMode) {
        this.printMode = printMode;
    }

    public Tex.PRINTMODE[] getPrintModes() {
        return Tex.PRINTMODE.values();
    }

    /** The question printed as PDF (dataset 1) in the chosen print mode. */
    public StreamedContent getPdf() {
        if (q == null) return null;
        File pdf = q.generateFile(new TexPrintContext(q, null, new TexPrintMode(printMode, new int[] {0}, false, false, false), null, null));
        if (pdf == null || !pdf.exists()) { Msg.err("PDF konnte nicht erzeugt werden", ""); return null; }
        return DefaultStreamedContent.builder().name(pdf.getName()).contentType("application/pdf")
                .stream(() -> { try { return new FileInputStream(pdf); } catch (Exception e) { return null; } }).build();
    }

    /** The question's plugins as a list: the page's forEach evaluates it again on a post, where a method call (values()) gives null. */
    public List<QuestionPlugin> getPlugins() {
        return q == null ? new ArrayList<>() : new ArrayList<>(q.getPluginList().values());
    }

    /** What is typed into the plugins' input fragments in the preview, by plugin name. */
    private final Map<String, String> pluginEingabe = new HashMap<>();

    public Map<String, String> getPluginEingabe() {
        return pluginEingabe;
    }

    /** The question is shown with its feedback. */
    private boolean feedback;

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }
}
