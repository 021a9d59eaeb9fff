package daten.database;
import at.letto.dto.enums.AntwortenMischen;
import at.letto.dto.enums.SQMODE;
import at.letto.globalinterfaces.LettoFile;
import at.letto.globalinterfaces.LettoPlugin;
import at.letto.globalinterfaces.LettoQuestion;
import at.letto.math.VarHash;
import at.letto.math.Variable;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcRational;
import at.letto.math.calculate.CalcToleranz;
import at.letto.math.calculate.Calculate;
import at.letto.math.calculate.ParserCache;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.tools.RegExp;
import at.letto.tools.html.HTMLMODE;
import at.letto.tools.tex.TexPrintable;
import at.letto.tools.threads.LettoTimer;
import daten.moodle.MoodleUnit;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import letto.xml.XMLsaveable;

import lombok.Getter;
import lombok.Setter;
import plugins.QuestionPlugin;

@Entity
@Cacheable(false)
@CascadeOnDelete
@Table(name = "question")
@NamedQueries({
    // The queries use LIKE, so % and _ in the parameter act as wildcards.
    @NamedQuery(name = "Question.findAll", query = "SELECT q FROM Question q"),
    @NamedQuery(name = "Question.find", query = "SELECT q FROM Question q where q.id like :id"),
    @NamedQuery(name = "Question.findMd5", query = "SELECT q FROM Question q where q.md5 like :md5")
})
public class Question implements LettoQuestion, Serializable, Comparable<Question>, Changeable, XMLsaveable, TexPrintable {
    
    @Column(nullable = false, length = 200)
    private String name = "";

    @Getter
    @Setter
    private double abzugMax=0.0;
    
    private boolean streng=false;
    
    // Antworten sollen gemischt dargestellt werden
    @Enumerated(EnumType.ORDINAL)
    private AntwortenMischen shuffleAnswers = AntwortenMischen.Mischen;
    
    private boolean addDocumentsPossible = false;
    
    // Plugins
    @Lob
    private String plugins_2 = "";
    // geladene Plugins
    @Transient
    private LinkedHashMap<String, QuestionPlugin> pluginList=null;
    
    // OrderColumn keeps the list order in the database, and removing an element from the list
    // deletes its row.
    @OneToMany(
        mappedBy = "parent",
        orphanRemoval = true,
        cascade = CascadeType.ALL
    )
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleDatasetDefinition> datasetDefinitions = new ArrayList<>();

    // Sub-questions load eagerly, the other lists only on access.
    @OneToMany(
        mappedBy = "parent",
        orphanRemoval = true,
        fetch = FetchType.EAGER,
        cascade = CascadeType.ALL
    )
    @CascadeOnDelete
    @OrderColumn
    private List<SubQuestion> subQuestions = new ArrayList<>();

    @OneToMany(
        mappedBy = "parent",
        orphanRemoval = true,
        cascade = CascadeType.ALL
    )
    @CascadeOnDelete
    @OrderColumn
    private List<MoodleText> moodleTexte = new ArrayList<>();
    
    // Slot 4 of moodleTexte holds the incorrect feedback and slot 5 the grader info.
    public MoodleText getIncorrectFeedback() {
        return getMoodleText(4);
    }
    public void setIncorrectFeedback(MoodleText incorrectFeedback) {
        // Texts are compared by reference, so an equal but different object still marks the
        // question changed.
        if (incorrectFeedback!=getIncorrectFeedback()) setChanged();
        setMoodleText(4, incorrectFeedback);
    }
    // Hints use slots 8 to 27 of moodleTexte. Numbers outside 0..19 return null here, and the
    // setter ignores them.
    public MoodleText getHint(int hintnr) {
        if (hintnr>=0 && hintnr<20) return getMoodleText(8+hintnr);
        return null;
    }
    public List<MoodleText> getHints() {
        ArrayList<MoodleText> ret = new ArrayList<>();
        // Returns every text from slot 8 to the end, without the limit of 20.
        for (int i=8;i<moodleTexte.size();i++) ret.add(moodleTexte.get(i));
        return ret;
    }
    public void setHint(int hintnr, MoodleText hint) {
        if (hintnr>=0 && hintnr<20) {
            if (hint!=getHint(hintnr)) setChanged();
            setMoodleText(8+hintnr, hint);
        }
    }
    public MoodleText getGraderinfo() {
        return getMoodleText(5);
    }
    public void setGraderinfo(MoodleText graderinfo) {
        if (graderinfo!=getGraderinfo()) setChanged();
        setMoodleText(5, graderinfo);
    }
    
    // Einheiten, relevant für float Fragen, die Liste (;) enthält die für das Ergebnis relevanten Einheiten, 
    // Bsp.: "m:1;km:1000;cm:0.01" , der Wert nach dem : gibt den Multiplikator zur Grundeinheit an (SI)
    @Lob
    private String units="";
    
    private boolean sendToParser;
    
    private boolean useSymbolicMode;
    
    @Lob
    private String questionInfo="";
    
    // Transient, so a question loaded from the database always starts unchanged.
    @Transient
    private boolean isChanged = false;
    
    @Transient
    @Getter
    @Setter
    private boolean maximaChanged = false;


    
    // Durchläuft alle verknüpften Listen, damit sie vollständig geladen werden
    public void fullLoad() {
        for (SubQuestion q:subQuestions) {
            for (Answer a:q.getAnswers()) {}
        }
        for (MoodleText t:moodleTexte) {
            for (MoodleFile f:t.getFiles()) {}
        }
        for (MoodleDatasetDefinition m:datasetDefinitions) {
        }
    }

    @Transient
    private VarHash vars;
    @Transient
    private VarHash cvars;
    @Transient
    private VarHash mvars;
    
    public String toStringComplete() {
        String erg = "";
        for (MoodleDatasetDefinition ds: datasetDefinitions ) {
            erg+=ds.toString();
        }
        return toString()+erg+sendToParser;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Get a collection of images used in the question
     *
     * @return Vector<Image>
     */
    public Vector<Image> getImages() {
        Vector<Image> ret = new Vector<>();
        for (MoodleText t : moodleTexte) {
            for (MoodleFile f : t.getFiles()) {
                ret.add(f.getImage());
            }
        }
        return ret;
    }

    public String getUnits() {
        return units;
    }
    public void setUnits(String units) {
        // units must not be null, since equals is called on it.
        if (!units.equals(this.units)) {
            setChanged();
        }
        this.units = units;
    }

    // Each name:value pair separated by ";" becomes a unit. Empty names and zero multipliers are
    // skipped, so "m:1;x:0" yields only m.
    public List<MoodleUnit> getUnitList() {
        List<MoodleUnit> ret = new ArrayList<>();
        for (java.util.regex.MatchResult r:RegExp.findMatches("([^\\;\\:]+)\\:([^\\;\\:]+)", this.units)) {
            String einheit = r.group(1);
            double wert = Werte.parseWert(r.group(2));
            if (einheit.length()>0 && wert!=0.0) {
                ret.add(new MoodleUnit(einheit, wert));
            }
        }
        return ret;
    }
    
    public void setUnitList(List<MoodleUnit> u) {
        String units = "";
        boolean first=true;
        for (MoodleUnit unit:u) {
            // ";" and ":" are stripped so a name cannot break the format, for example "k:m"
            // becomes "km". Names left empty are skipped.
            String name = unit.getUnit_name().replaceAll("\\;", "").replaceAll("\\:","");
            if (name.length()>0) {
                if (!first) units = units+";";
                units = units+name+":"+Werte.doubleToString(unit.getMultiplier());
                first=false;
            }
        }
        setUnits(units);
    }

    public String getPlugins() {
        return plugins_2;
    }
    
    // Clearing pluginList makes the next getPluginList parse the new text.
    public void setPlugins(String plugins) {
        if (!plugins.equals(this.plugins_2)) {
            this.plugins_2=plugins;
            pluginList=null;
            setChanged();
            setPluginChanged(true);
        }
    }
    
    // null means the plugin text has not been parsed yet.
    public LinkedHashMap<String, QuestionPlugin> getPluginList() {
        if (pluginList==null) loadPlugins();
        return pluginList;
    }
    
    public LettoPlugin getPlugin(String name) {
        HashMap<String, QuestionPlugin> plist = getPluginList();
        // Unknown plugin names give null.
        if (plist.containsKey(name)) {
            return plist.get(name);
        }
        return null;
    }
    
    public void addPlugin(String plugin) {
        if (!pluginList.containsKey(plugin)) {
            // If a plugin cannot be created, the RuntimeException is swallowed and nothing is
            // added.
            try {
                QuestionPlugin pluginClass = QuestionPlugin.newPlugin(plugin, plugin, "");
                pluginList.put(plugin, pluginClass);
            } catch (RuntimeException e) {
            }
        }
    }
    
    /**
     * Berechnet das Ergebnis
     * @param ds  Datenset für das das Ergebnis gelten soll
     * @param loesung zu berechnende Lösung
     * @param zielEinheit Ziel-Einheit, welche besagt wie das Ergebnis auszusehen hat
     * @param toleranz bei welcher Toleranz wird das Ergebnis als richtig akzeptiert
     * @return      das Ergebnis
     */
    public CalcErgebnis GetLoesung(VarHash ds,
                String loesung,
                ZielEinheit zielEinheit,
                CalcToleranz toleranz) {
        CalcErgebnis erg=null;
        // Built before the try so that the pattern-search recalculation further down can reuse it
        // even when the first calculation threw.
        CalcParams cp = new CalcParams(zielEinheit.getOptmodeLoesung(), CalcParams.CALCMODE.LOESUNG, toleranz, this, true, useSymbolicMode);
        try {
            VarHash vars = zielEinheit.getVars(ds);

            // Copies variables named Q followed by digits (Q1, Q12, but not Q or q1) from the
            // dataset into the unit's variable set, unless that set already holds them.
            for (String s:ds.keySet()) {
                if (s.matches("^Q\\d+$")) {
                    if (!vars.containsKey(s)) {
                        vars.putGet(ds,s);
                    }
                }
            }
            vars.addHashtableCalcErgebnis(getMaximaConst());
            cp=cp.setVars(vars);
            cp=cp.setSymbolicMode(zielEinheit.isSuchMuster() || useSymbolicMode);
            erg = ParserCache.getCache().calculate(loesung, vars, cp);
        } catch (Exception e) {
            erg = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
        }
        // Checks for an interrupt between the calculation and the mode checks, so a timed-out run
        // stops before validating.
        LettoTimer.checkInterrupt();
        // Each target mode narrows the result type. COLOR turns any real number into a CalcDouble
        // and rejects complex values. BIN, IP, LONG and HEX need a CalcLong. RATIONAL also accepts
        // CalcRational. FLOAT rejects values with a unit. NORMAL only rejects null.
        switch (zielEinheit.getMode()) {
        case COLOR:
            if ((erg == null) || !(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Ergebnis ist nicht als Farbcode interpretierbar!");
            } else {  //erg instanceof CalcNumerical)
                if (erg instanceof CalcComplexEinheit || erg instanceof CalcComplex){
                    erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"komplexe Zahl ist nicht als Farbcode interpretierbar!");
                } else {
                    erg = new CalcDouble(erg.toDouble());
                }
            }
            break;
        case BIN:
        case IP:
        case LONG:
        case HEX:
            if ((erg == null) || !(erg instanceof CalcLong)){
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl sein!");
            }
            break;
        case RATIONAL:
            if ((erg == null) || !(erg instanceof CalcLong || erg instanceof CalcRational)){
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Im Einheiten Mode " + zielEinheit.getMode() + " muss das Ergebnis eine Ganzzahl oder ein Bruch von Ganzzahlen sein!");
            }
            break;
        case FLOAT:
            if (!(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            if (erg instanceof CalcPhysical) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert ohne Einheit sein!");
            }
            break;
        case NORMAL:
            if (erg == null) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            break;
        case EINHEIT:
            if (!(erg instanceof CalcNumerical)) {
                erg=new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER,"Das Ergebnis muss ein Zahlenwert sein!");
            }
            break;
        }

        
        // If the result text does not fit the search pattern, it is calculated once more. This
        // time the Q-variables are not copied in, and cp keeps the symbolic mode set above. A
        // second mismatch gives MUSTERFEHLER.
        if (zielEinheit.isSuchMuster()) {
            if (!zielEinheit.testSchuelereingabeSuchmuster(erg.toString())) {
                try {
                    VarHash vars = zielEinheit.getVars(ds);
                    vars.addHashtableCalcErgebnis(getMaximaConst());
                    erg = ParserCache.getCache().calculate(loesung, vars, cp);
                    if (!zielEinheit.testSchuelereingabeSuchmuster(erg.toString())) {
                    	erg = new CalcError(CalcError.Fehler.MUSTERFEHLER,erg.toString() + "<->" + zielEinheit.getSuchmuster());
                    } 
                } catch (Exception e) {
                	erg = new CalcError(CalcError.Fehler.BERECHNUNGSFEHLER, e.getMessage());
                }
            }
        }
        // The datasets are attached to the target unit before it is stored in the result.
        zielEinheit.addDatasets(getLettoDatasetDefinitions());
        erg = erg.setZielEinheit(zielEinheit);
        return erg;
    }

    public boolean isSendToParser() {
        return sendToParser;
    }

    public void setSendToParser(boolean sendToParser) {
        // Changing this also flags the maxima data as changed.
        if (sendToParser!=this.sendToParser) {
            setChanged();
            this.sendToParser=sendToParser;
            setMaximaChanged(true);
        }
    }

    public void setStreng(boolean streng) {
        if (streng!=this.streng) {
            setChanged();
            this.streng=streng;
        }
    }

    public boolean isUseSymbolicMode() {
        return useSymbolicMode;
    }

    public void setUseSymbolicMode(boolean useSymbolicMode) {
        if (useSymbolicMode!=this.useSymbolicMode) setChanged();
        this.useSymbolicMode=useSymbolicMode;
    }

    public void setShuffleAnswers(AntwortenMischen shuffleAnswers) {
        if (shuffleAnswers!=this.shuffleAnswers) setChanged();
        this.shuffleAnswers=shuffleAnswers;
    }

    // For each variable in the text, its unit list is split on commas. Complex-mode names are kept
    // verbatim. Every other part is replaced by its SI base unit. A missing dataset is created. An
    // existing one only gets the unit when its own unit is empty.
    public void extractDatasets1(String text, Variable variable) {
        if (text==null) return;
        // Suche Variablen in der Angabe
        Matcher matcher = extractVariables.matcher(text);
        while (matcher.find()) {
            String VariablenName = matcher.group("var");
            if (VariablenName!=null) {
                String EH = matcher.group("EH")!=null?matcher.group("EH"):"";
                // A leading "=" marks a display unit and is dropped before parsing.
                if (EH.startsWith("=")) EH = EH.substring(1);
                MoodleDatasetDefinition ds = getDataset(VariablenName);
                // Parsen der Einheit, bei einem Fehler wird die Einheit des Datasets geprüft
                try  {
                    String [] ex = EH.split(",");
                    // null means nothing has been appended yet, so the first part gets no leading
                    // comma.
                    EH = null;
                    for (String exx:ex) {
                        boolean ok=false;
                        for (ZielEinheit.COMPLEXMODE m:ZielEinheit.COMPLEXMODE.values()) {
                            if (m.toString().equals(exx.trim())) {
                                ok=true;
                                if (EH!=null) {
                                    EH+=","+exx;
                                } else {
                                    EH=exx;
                                }
                            }
                        }
                        if (!ok) {
                            if (EH!=null) {
                                EH+=",";
                            } else {
                                EH="";
                            }
                            EH+=EinheitenParser.parseSIEinheit(exx).getSIGrundEinheit().toString();
                        }
                    }
                    if  (EH==null) EH="";
                    if (ds==null) {
                        addDataset(VariablenName, EH, variable);
                    } else if (ds.getEinheit()==null || ds.getEinheit().isEmpty()) {
                        ds.setEinheit(EH);
                    }
                } catch (Exception e) {
                    if (ds==null) {
                        addDataset(VariablenName, "", variable);
                    } else {
                        try  {
                            String [] ex = ds.getEinheit().split(",");
                            for (String exx:ex) {
                                if (exx.startsWith("=")) exx=exx.substring(1);
                                boolean ok=false;
                                for (ZielEinheit.COMPLEXMODE m:ZielEinheit.COMPLEXMODE.values()) {
                                    if (m.toString().equals(exx.trim())) {
                                        ok=true;
                                    }
                                }
                                if (!ok) {
                                    if (EH!=null && EH.length()>0) {
                                        EH+=",";
                                    } else {
                                        EH="";
                                    }
                                    EinheitenParser.parseSIEinheit(exx);
                                }
                            }
                        } catch (Exception ex) {
                            ds.setEinheit("");
                        }
                    }                           
                }
            }
        }
    }

    /**
     * Entferne Einheiten aus dem Angabetext
     */
    public void removeEinheitFromDatasets() {
        String text = getQuestionText().getText();
        if (text==null) return;
        // Suche Variablen in der Angabe
        Matcher matcher = extractVariables.matcher(text);
        StringBuffer s = new StringBuffer();
        while (matcher.find()) {
            String EH = matcher.group("EH")!=null?matcher.group("EH"):"";
            String var = matcher.group("var");
            // A "=" unit is kept only if it has the same dimension as the dataset's unit.
            // Otherwise the placeholder becomes {var}. Any failure, including a missing dataset,
            // leaves the match unchanged.
            if (EH.startsWith("=")) {
                try  {
                    Einheit eh = EinheitenParser.parseSIEinheit(EH.substring(1));
                    String dsEH = getDataset(var).getEinheit();
                    if (dsEH!=null && !dsEH.isEmpty()) {
                        Einheit dsEinheit = EinheitenParser.parseSIEinheit(dsEH);
                        if (!eh.equalsDimension(dsEinheit)) {
                            // EH starts with "=" here, so it is never empty and the replacement is
                            // always pre{var}.
                            String repl = EH.isEmpty()?matcher.group():matcher.group("pre")+"{"+var+"}";
                            matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                        }
                    }
                } catch (Exception e) {

                }
            } else {
                Einheit einh;
                try  {
                    einh=EinheitenParser.parseSIEinheit(EH);
                    // A unit that is not its own SI base unit is kept as a display unit in the
                    // form {var,=EH}.
                    if (!einh.getSIGrundEinheit().equals(einh)) {
                        var = var+",="+EH;
                    }
                    einh = einh.getSIGrundEinheit();
                    String repl = EH.isEmpty()?matcher.group():matcher.group("pre")+"{"+var+"}";
                    matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                } catch (Exception e) {
                    String repl = matcher.group("pre")+"{"+var+"}";
                    matcher.appendReplacement(s,Matcher.quoteReplacement(repl));
                }
            }
        }
        // Matches that got no replacement stay in the text verbatim.
        matcher.appendTail(s);
        getQuestionText().setText(s.toString());
    }

    /**
     * Prüfe, ob die Datasets in der Frage verwendet werden, wenn nicht
     * lösche die Datasets
     */
    public void Del_DS() {
        Question q=this;
        // suche alle Variablen im Antworttext
        HashSet<String> found = new HashSet<>();
        for (SubQuestion subQ:q.getSubQuestions()) {
            if (subQ.getMode()==SQMODE.CALCULATED || subQ.getMode()==SQMODE.BOOLSCH) {
                for (Answer a:subQ.getAnswers()) {
                    String Loesung = a.getText();
                    try {
                        HashSet<String> vars = Calculate.calculateUsedVars(Loesung);
                        found.addAll(vars);
                    } catch (Exception e) {

                    }
                }
            }
        }

        // suche alle Variablen im Angabetext
        String Angabe = q.getQuestionText().getText();
        Matcher matcher = extractVariables.matcher(Angabe);
        while (matcher.find()) {
            String var = matcher.group("var");
            if (!found.contains(var)) found.add(var);
        }
        HashMap<String,QuestionPlugin> plugins = q.getPluginList();
        for (String key:plugins.keySet()) {
            QuestionPlugin pi=plugins.get(key);
            for (String v:pi.getVars()) {
                found.add(v);
            }
        }

        //sind die Datasets in der Frage vorhanden, wenn nicht lösche
        Vector<MoodleDatasetDefinition> delDatasets = new Vector<>(); 
        for (MoodleDatasetDefinition ds:q.getDatasetDefinitions()) {
            if (!found.contains(ds.getName())) {
                boolean maximafound=false;
                for (String key:getVarsMaxima().keySet()) {
                    if (getVarsMaxima().getErgebnis(key).containsVar(ds.getName())) {
                        maximafound=true;
                    }
                }
                for (SubQuestion sq:getSubQuestions()) {
                    for (Answer a:sq.getAnswers()) {
                        CalcErgebnis e=a.getErg();
                        if (e!=null) {
                            if (e.containsVar(ds.getName())) {
                                maximafound=true;
                            }
                        }
                    }
                }
                if (!maximafound) delDatasets.add(ds);
            }
        }
        if (delDatasets.size()>0) {
            // orphanRemoval on datasetDefinitions deletes the removed rows when the entity is
            // saved.
            q.getDatasetDefinitions().removeAll(delDatasets);
            q.setChanged(true);
        }
    }

    public String getQuestionInfo() {
        return questionInfo;
    }

    public void setQuestionInfo(String questionInfo) {
        if (!questionInfo.equals(this.questionInfo)) {
            // These two setters set isChanged directly instead of calling setChanged().
            isChanged=true;
            this.questionInfo=questionInfo;
        }
    }

    public CalcErgebnis getVar(String name) {
        // vars is transient and starts unset, so it must be assigned before this is called.
        if (vars.containsKey(name)) return vars.getErgebnis(name);
        return null;
    }

    @Override
    public CalcErgebnis getVarMaxima(String name) {
        VarHash me = getMaximaErg();
        if (me.containsKey(name)) {
            CalcErgebnis e = me.getErgebnis(name);
            if (!e.isNumeric()) {
                e = e.optimize(cvars, new CalcParams(ZielEinheit.OPTMODE.FULL, CalcParams.CALCMODE.MAXIMA));
            }
            return e;
        }
        if (cvars.containsKey(name)) return cvars.getErgebnis(name);
        return null;
    }

    public boolean isAddDocumentsPossible() {
        return addDocumentsPossible;
    }

    public void setAddDocumentsPossible(boolean addDocumentsPossible) {
        if (addDocumentsPossible!=this.addDocumentsPossible) {
            isChanged=true;
            this.addDocumentsPossible=addDocumentsPossible;
        }
    }
    
    /**
     * Text mit angewendeten Plugins im gewünschten Ausgabeformat
     */
    public String getHtmlText(String txt, Boolean dblClick) {
        return getHtmlText(txt, dblClick, HTMLMODE.HTML);
    }
    public String getHtmlText(String txt, Boolean dblClick, HTMLMODE output) {
        // Plugins and HTML conversion run first, then every < and > is escaped. Images are
        // inserted only after that, so their markup is not escaped.
        txt=getAngabeMitZahlen(txt,output).
                replaceAll("<", "&lt;").
                replaceAll(">", "&gt;");
        return insImg(txt, getQuestionText(), dblClick);
    }
        
    /**
     * Wendet die Plugins auf die Angabe an und wandelt sie in das Ausgabeformat um
     *
     * @param Angabe
     * @param output Ausgabeformat
     * @return Angabe mit ersetzten Plugin-Bereichen und Zahlen
     */
    private final String getAngabeMitZahlen(String angabe) {
        return getAngabeMitZahlen(angabe, HTMLMODE.HTML);
    }
    // Plugins run in the order of the LinkedHashMap. First every plugin sees the whole text, then
    // each one replaces its own [PI name]...[/PI name] region.
    private final String getAngabeMitZahlen(String Angabe, HTMLMODE output) {
        HashMap<String,QuestionPlugin> pList = getPluginList();
        for (String key:pList.keySet()) {
            Angabe=pList.get(key).modifyAngabeTextkomplett(Angabe, this);
        }
        // Plugin-Bereiche [PI name]...[/PI name] ersetzen
        for (String key:pList.keySet()) {
            // The key goes into the pattern as regex text, so regex special characters in a plugin
            // name change what matches. vorher is greedy with DOTALL, so it reaches the last
            // opening tag for this key. m keeps scanning the text it was created on, not the
            // reassigned Angabe.
            Matcher m = Pattern.compile("^(?<vorher>.*)\\[PI\\s"+key+"\\](?<inhalt>.+)\\[\\/PI\\s"+key+"\\](?<nachher>.*)$",
                Pattern.MULTILINE | Pattern.DOTALL).matcher(Angabe);
            while (m.find()) {
                String vorher = m.group("vorher");
                String inhalt = m.group("inhalt");
                String nachher = m.group("nachher");
                Angabe=vorher+pList.get(key).modifyAngabe(inhalt, this)+nachher;
            }
        }

        HTMLmain n = new HTMLmain(Angabe, HTMLParser.HTMLPARSEMODE.GUI);
        List<LettoFile> files = getQuestionText().getLettoFiles();
        String s = n.toString(output, files, this, this.mvars, true);
        return s;
    }
    
}
