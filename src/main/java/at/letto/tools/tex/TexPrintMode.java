package at.letto.tools.tex;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/** What is printed: the print mode, the dataset numbers and the layout options. */
@Getter
public class TexPrintMode {

    private final Tex.PRINTMODE printmode;
    /** The dataset numbers to print; without a selection the first dataset (0) is printed. */
    private final List<Integer> datasets = new ArrayList<>();
    /** Third option of the callers (always false there). */
    private final boolean option;
    /** Every printed part starts on a new page. */
    private final boolean newPage;
    /** A line is drawn between the printed parts. */
    private final boolean line;

    public TexPrintMode(Tex.PRINTMODE printmode, int[] datasets, boolean option, boolean newPage, boolean line) {
        this.printmode = printmode;
        if (datasets != null) for (int ds : datasets) this.datasets.add(ds);
        if (this.datasets.isEmpty()) this.datasets.add(0);
        this.option = option;
        this.newPage = newPage;
        this.line = line;
    }
}
