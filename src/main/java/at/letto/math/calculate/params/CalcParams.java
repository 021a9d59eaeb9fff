/*
 * Carries the settings that one calculation reads: the OPTMODE, the purpose, the tolerance, the
 * question, whether plugin calls and symbolic unknowns are allowed, and the variables.
 * Constructors chain from the fullest one down to the two-argument one, so each fills what it is
 * given and keeps the defaults for the rest. setSymbolicMode and setVars return the object so that
 * calls can be chained.
 */
package at.letto.math.calculate.params;

import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;

/** Settings of one calculation: how far to evaluate, what for, tolerance, question (for plugins), variables. */
public class CalcParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What the calculation is for. */
    public enum CALCMODE { LOESUNG, MAXIMA, SCHUELER }

    private ZielEinheit.OPTMODE optmode;
    /**
     * Defaults apply when a constructor leaves a setting out: LOESUNG here and a new tolerance on
     * the next line.
     */
    private CALCMODE calcmode = CALCMODE.LOESUNG;
    private CalcToleranz toleranz = new CalcToleranz();
    /**
     * Transient, so a deserialized copy has no question.
     */
    private transient LettoQuestion question = null;
    /** Plugins of the question may be called as functions. */
    private boolean plugins = true;
    /** Unknown variables stay symbolic instead of being an error. */
    private boolean symbolicMode = false;
    /**
     * No constructor sets the variables; only setVars does.
     */
    private VarHash vars = null;

    /**
     * optmode has no default and is stored as given, null included.
     */
    public CalcParams(ZielEinheit.OPTMODE optmode) {
        this.optmode = optmode;
    }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode) {
        this.optmode = optmode;
        this.calcmode = calcmode;
    }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, LettoQuestion question) {
        this(optmode, calcmode);
        this.question = question;
    }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz, LettoQuestion question) {
        this(optmode, calcmode, question);
        // A null tolerance keeps the default instead of replacing it.
        if (toleranz != null) this.toleranz = toleranz;
    }

    public CalcParams(ZielEinheit.OPTMODE optmode, CALCMODE calcmode, CalcToleranz toleranz, LettoQuestion question,
                      boolean plugins, boolean symbolicMode) {
        this(optmode, calcmode, toleranz, question);
        this.plugins = plugins;
        this.symbolicMode = symbolicMode;
    }

    public ZielEinheit.OPTMODE getOptmode() { return optmode; }
    public void setOptmode(ZielEinheit.OPTMODE optmode) { this.optmode = optmode; }
    public CALCMODE getCalcmode() { return calcmode; }
    public CalcToleranz getToleranz() { return toleranz; }
    public LettoQuestion getQuestion() { return question; }
    public boolean isPlugins() { return plugins; }
    public boolean isSymbolicMode() { return symbolicMode; }
    public VarHash getVars() { return vars; }

    /**
     * Returns this so calls can follow a constructor, as in new
     * CalcParams(m).setSymbolicMode(true).setVars(v).
     */
    public CalcParams setSymbolicMode(boolean symbolicMode) {
        this.symbolicMode = symbolicMode;
        return this;
    }

    public CalcParams setVars(VarHash vars) {
        this.vars = vars;
        return this;
    }
}
