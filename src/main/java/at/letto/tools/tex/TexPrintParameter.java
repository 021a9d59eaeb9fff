package at.letto.tools.tex;

import java.util.Vector;

import letto.Conf;

/**
 * The TeX document pieces from the configuration (keys DocInitQuestion, moodle.sty,
 * DocStartQuestion, DocInitTest, DocStartTest, DocEnd). The style lines end with the colours
 * the printed questions use.
 */
public class TexPrintParameter {

    /** Colours used by the printed questions (results, answers, info lines). */
    static final String[] FARBEN = {
            "\\definecolor{coloroktext}{rgb}{0,0.5,0}",
            "\\definecolor{colorok}{rgb}{0.6,1,0.6}",
            "\\definecolor{colorfalsch}{rgb}{1,0.4,0.4}",
            "\\definecolor{colortextteilrichtig}{rgb}{0.8,0.5,0}",
            "\\definecolor{colorinfo}{rgb}{0.4,0.4,0.4}"
    };

    public String DocInitQuestion;
    public Vector<String> moodle_sty = new Vector<>();
    public String DocStartQuestion;
    public String DocInitTest;
    public String DocStartTest;
    public String DocEnd;

    public TexPrintParameter() {
        DocInitQuestion  = conf("DocInitQuestion", "\\documentclass[11pt,german,a4paper]{article}\n") + "\n";
        DocStartQuestion = conf("DocStartQuestion", "\\begin{document}") + "\n";
        DocInitTest      = conf("DocInitTest", "\\documentclass[11pt,german,a4paper]{article}") + "\n";
        DocStartTest     = conf("DocStartTest", "\\begin{document}") + "\n";
        DocEnd           = conf("DocEnd", "\n\\end{document}\n");
        String sty = conf("moodle.sty", "\\usepackage[utf8]{inputenc}\n\\usepackage{xcolor}\n\\usepackage{longtable}\n");
        for (String s : sty.split("\n")) moodle_sty.add(s);
        for (String f : FARBEN) moodle_sty.add(f);
    }

    /** A config value, the default when the key is not set. */
    static String conf(String key, String def) {
        Object v = null;
        try {
            v = Conf.Get(key);
        } catch (Exception e) {
        }
        if (v == null || v.toString().length() == 0) return def;
        return v.toString();
    }
}
