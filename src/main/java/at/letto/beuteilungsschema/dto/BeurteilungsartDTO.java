package at.letto.beuteilungsschema.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * An art of assessment of a scheme with its grade scale. The scale is held in descending order
 * of the percent thresholds; a percent earns the grade with the largest threshold not above it.
 */
@Getter
@Setter
public class BeurteilungsartDTO implements Serializable {
    private String name;
    private String bezeichnung = "";
    /** Parts, separated by "," or ";": "!" at start or end = enforced, "*" = tests allowed, "(f)" = weight f. */
    private String subBeurteilungen = "";
    private String beurtGruppe = "";
    private BeurteilungsconfigDTO beurteilungsConfig;
    private BeurteilungsartGlobalDTO beurteilungsart;
    private List<BewertungDTO> bewertungen = new ArrayList<>();

    public BeurteilungsartDTO(String name) {
        this.name = name;
    }

    /** Reads a scale written as "symbol:percent;..." e.g. "1:87.5;2:75;3:62.5;4:50;5:0". */
    public void setSkala(String skala) {
        bewertungen.clear();
        for (String s : skala.split(";")) {
            String[] p = s.split(":");
            if (p.length == 2) bewertungen.add(new BewertungDTO(p[0].trim(), Double.parseDouble(p[1].trim()), name));
        }
        bewertungen.sort((a, b) -> Double.compare(b.getProzent(), a.getProzent()));
    }

    public BewertungDTO getBewertung(double proz) {
        for (BewertungDTO b : bewertungen)
            if (proz >= b.getProzent()) return b;
        return null;
    }

    public BewertungDTO getBewertung(String note) {
        for (BewertungDTO b : bewertungen)
            if (b.getSymbol().equals(note)) return b;
        return null;
    }

    public String getSymbol(double proz) {
        BewertungDTO b = getBewertung(proz);
        return b == null ? "" : b.getSymbol();
    }

    private static final Pattern NOTE = Pattern.compile("^(\\+)?([1-5])(\\s*-\\s*([1-5])?)?$");

    /**
     * The percent of a grade input: "n" the middle of grade n's range, "+n" its upper and "n-"
     * its lower quarter, "n-m" the border between the two grades. null when a grade is not in the
     * scale.
     */
    public Double getProz(String input) {
        Matcher m = NOTE.matcher(input == null ? "" : input.trim());
        if (!m.matches()) return null;
        int i = index(m.group(2));
        if (i < 0) return null;
        if (m.group(4) != null) {
            int j = index(m.group(4));
            if (j < 0) return null;
            return bewertungen.get(Math.min(i, j)).getProzent();
        }
        double unten = bewertungen.get(i).getProzent();
        double oben = i == 0 ? 100.0 : bewertungen.get(i - 1).getProzent();
        double anteil = m.group(1) != null ? 0.75 : m.group(3) != null ? 0.25 : 0.5;
        return unten + (oben - unten) * anteil;
    }

    private int index(String symbol) {
        for (int i = 0; i < bewertungen.size(); i++)
            if (bewertungen.get(i).getSymbol().equals(symbol)) return i;
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeurteilungsartDTO && name != null && name.equals(((BeurteilungsartDTO) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
