/*
 * Joins the TeX of several test attempts into one document, asking each attempt in list order for
 * its own TeX with the same context.
 */
package letto.dialoge;

import java.util.ArrayList;
import java.util.List;

import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintable;
import daten.database.TestVersuch;

/** Several test attempts printed as one document, each one starting on a new page. */
public class TexAlleTestversuche implements TexPrintable {

    private List<TestVersuch> testversuche = new ArrayList<>();

    public List<TestVersuch> getTestversuche() {
        return testversuche;
    }

    public void setTestversuche(List<TestVersuch> testversuche) {
        this.testversuche = testversuche;
    }

    @Override
    public String toTEX(TexPrintContext context) {
        StringBuilder sb = new StringBuilder();
        for (TestVersuch v : testversuche) {
            // A non-empty builder means an attempt is already written, so the page break goes only
            // between attempts; an empty list gives an empty string.
            if (sb.length() > 0) sb.append("\\newpage\n");
            sb.append(v.toTEX(context)).append("\n");
        }
        return sb.toString();
    }
}
