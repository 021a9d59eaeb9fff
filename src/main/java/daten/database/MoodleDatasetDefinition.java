package daten.database;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.VarHash;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import letto.xml.XMLnode;
import lombok.Getter;
import lombok.Setter;

/**
 * The random values of one variable of a calculated question: the range (e.g. "0.5m-1000" with SI
 * prefixes, or "import:v1,v2:unit"), the SI unit and the generated values, stored as SI numbers
 * separated by ";".
 */
@Entity
public class MoodleDatasetDefinition implements LettoDatasetDefinition, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Random RANDOM = new Random();

    /** "E12:" (or E6, E3) before a range: values of that standard series */
    private static final Pattern E_REIHE = Pattern.compile("^E(3|6|12):(.*)$");
    private static final double[] E12 = {1.0, 1.2, 1.5, 1.8, 2.2, 2.7, 3.3, 3.9, 4.7, 5.6, 6.8, 8.2};

    /** number with optional SI prefix, then "-" and the same again */
    private static final Pattern RANGE = Pattern.compile(
            "^\\s*(-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)\\s*([pnuµmcdkMGT]?)\\s*-\\s*(-?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)\\s*([pnuµmcdkMGT]?)\\s*$");

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    @Setter
    private long id = 0;

    /** Its key has ON DELETE CASCADE: Question.datasetDefinitions (@CascadeOnDelete) leaves these rows to the database, and the key made from this side lacks it. */
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_MOODLEDATASETDEFINITION_PARENT_ID",
            foreignKeyDefinition = "FOREIGN KEY (PARENT_ID) REFERENCES question (ID) ON DELETE CASCADE"))
    @Getter
    @Setter
    private Question parent;

    @Column(length = 200)
    @Setter
    private String name = "";

    @Column(length = 200)
    private String einheit = "";

    @Column(length = 250)
    @Getter
    @Setter
    private String zahlenbereich = "";

    /** The values, separated by ";"; null while the range is invalid. */
    @Lob
    @Getter
    @Setter
    private String items = "";

    public MoodleDatasetDefinition() {
    }

    public MoodleDatasetDefinition(Question parent) {
        this.parent = parent;
    }

    /** A definition with values generated from the range; an invalid range leaves getItems() null. */
    public MoodleDatasetDefinition(Question parent, String name, String zahlenbereich, String einheit) {
        this.parent = parent;
        this.name = name;
        this.einheit = einheit == null ? "" : einheit;
        this.zahlenbereich = zahlenbereich == null ? "" : zahlenbereich;
        generateDataset(40);
    }

    /** Reads the program's own {@code <dataset>} element written by {@link #toLettoXML(int)}. */
    public MoodleDatasetDefinition(Question parent, Node node) {
        this.parent = parent;
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            id = XMLnode.NodeImportLong(id, n, "id");
            name = XMLnode.LettoImportCData(name, n, "name");
            einheit = XMLnode.LettoImportCData(einheit, n, "einheit");
            zahlenbereich = XMLnode.LettoImportCData(zahlenbereich, n, "zahlenbereich");
            items = XMLnode.LettoImportCData(items, n, "items");
        }
    }

    /** Reads a Moodle {@code <dataset_definition>} with its name, range and dataset items. */
    public MoodleDatasetDefinition(Question parent, Node node, XMLnode.XMLMODE mode) {
        this.parent = parent;
        String min = null, max = null;
        List<String> werte = new ArrayList<>();
        NodeList c = node.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            name = XMLnode.NodeImportTagText(name, n, "name");
            min = XMLnode.NodeImportTagText(min, n, "minimum");
            max = XMLnode.NodeImportTagText(max, n, "maximum");
            einheit = XMLnode.NodeImportString(einheit, n, "einheit");
            if (n.getNodeName().equals("dataset_items")) {
                NodeList di = n.getChildNodes();
                for (int j = 0; j < di.getLength(); j++) {
                    Node item = di.item(j);
                    if (item.getNodeType() != Node.ELEMENT_NODE || !item.getNodeName().equals("dataset_item")) continue;
                    NodeList iv = item.getChildNodes();
                    for (int k = 0; k < iv.getLength(); k++)
                        if (iv.item(k).getNodeType() == Node.ELEMENT_NODE && iv.item(k).getNodeName().equals("value"))
                            werte.add(XMLnode.getStringNode(iv.item(k)).trim());
                }
            }
        }
        if (min != null && max != null) zahlenbereich = min.trim() + "-" + max.trim();
        items = String.join(";", werte);
        if (werte.isEmpty() && zahlenbereich.length() > 0) generateDataset(40);
    }

    public MoodleDatasetDefinition clone(Question newParent, boolean copyId) {
        MoodleDatasetDefinition d = new MoodleDatasetDefinition(newParent);
        if (copyId) d.id = id;
        d.name = name;
        d.einheit = einheit;
        d.zahlenbereich = zahlenbereich;
        d.items = items;
        return d;
    }

    @Override
    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public String getEinheit() {
        return einheit == null ? "" : einheit;
    }

    public void setEinheit(String einheit) {
        this.einheit = einheit == null ? "" : einheit;
    }

    /** Number of values. */
    public int getNumber_of_items() {
        return werte().size();
    }

    private List<String> werte() {
        List<String> ret = new ArrayList<>();
        if (items == null) return ret;
        for (String s : items.split(";")) if (s.trim().length() > 0) ret.add(s.trim());
        return ret;
    }

    // ------------------------------------------------------------------------------------------
    // Generating values
    // ------------------------------------------------------------------------------------------

    /**
     * Generates count values from the range. "a-b" gives random values with 3 significant digits
     * (spread over the decades when the range covers more than a factor of 10; whole numbers when
     * both ends are whole numbers without prefix, or the range starts with "I"); "E12:a-b" takes
     * values of the E12 series (E6, E3 likewise) between a and b; "import:v1,v2,…:unit" takes the
     * listed values. An invalid range sets the items to null.
     */
    public void generateDataset(int count) {
        String zb = zahlenbereich == null ? "" : zahlenbereich.trim();
        Matcher e = E_REIHE.matcher(zb);
        int reihe = e.matches() ? Integer.parseInt(e.group(1)) : 0;
        if (reihe > 0) zb = e.group(2);
        boolean nurGanz = zb.startsWith("I");
        if (nurGanz) zb = zb.substring(1);
        if (zb.startsWith("import:")) {
            String[] p = zb.split(":");
            List<String> w = new ArrayList<>();
            if (p.length > 1)
                for (String v : p[1].split(",")) {
                    v = v.trim();
                    if (v.endsWith("...")) continue;
                    if (v.length() > 0) w.add(v);
                }
            items = w.isEmpty() ? null : String.join(";", w);
            return;
        }
        Matcher m = RANGE.matcher(zb);
        if (!m.matches()) {
            items = null;
            return;
        }
        double min = Double.parseDouble(m.group(1)) * prefix(m.group(2));
        double max = Double.parseDouble(m.group(3)) * prefix(m.group(4));
        if (min > max) {
            double h = min;
            min = max;
            max = h;
        }
        boolean ganz = nurGanz || m.group(2).isEmpty() && m.group(4).isEmpty()
                && m.group(1).matches("-?\\d+") && m.group(3).matches("-?\\d+");
        List<String> w = new ArrayList<>();
        if (reihe > 0) {
            List<Double> werte = new ArrayList<>();
            if (min > 0)
                for (int d = (int) Math.floor(Math.log10(min)); d <= Math.log10(max); d++)
                    for (int i = 0; i < 12; i += 12 / reihe) {
                        double v = E12[i] * Math.pow(10, d);
                        if (v >= min * (1 - 1e-9) && v <= max * (1 + 1e-9)) werte.add(v);
                    }
            if (werte.isEmpty()) {
                items = null;
                return;
            }
            for (int i = 0; i < count; i++) w.add(runde(werte.get(RANDOM.nextInt(werte.size()))));
            items = String.join(";", w);
            return;
        }
        for (int i = 0; i < count; i++) {
            double v;
            if (ganz) {
                v = Math.floor(min + RANDOM.nextDouble() * (max - min + 1));
                if (v > max) v = max;
                w.add(Long.toString((long) v));
                continue;
            }
            if (min > 0 && max / min > 10) v = Math.exp(Math.log(min) + RANDOM.nextDouble() * (Math.log(max) - Math.log(min)));
            else v = min + RANDOM.nextDouble() * (max - min);
            w.add(runde(v));
        }
        items = String.join(";", w);
    }

    private static double prefix(String p) {
        switch (p) {
            case "p": return 1e-12;
            case "n": return 1e-9;
            case "u":
            case "µ": return 1e-6;
            case "m": return 1e-3;
            case "c": return 1e-2;
            case "d": return 1e-1;
            case "k": return 1e3;
            case "M": return 1e6;
            case "G": return 1e9;
            case "T": return 1e12;
            default: return 1;
        }
    }

    /** The value rounded to 3 significant digits as short text. */
    private static String runde(double v) {
        if (v == 0) return "0";
        BigDecimal b = new BigDecimal(v).round(new MathContext(3));
        double a = Math.abs(v);
        if (a >= 1e-4 && a < 1e7) return b.stripTrailingZeros().toPlainString();
        return b.stripTrailingZeros().toString().replace("E+", "E");
    }

    /**
     * Changes range and unit and generates new values. Returns false (and keeps the old values) when
     * the range is invalid.
     */
    public boolean changeDataset(String zahlenbereich, String einheit, boolean keepItems) {
        String oldZb = this.zahlenbereich, oldItems = items;
        this.zahlenbereich = zahlenbereich == null ? "" : zahlenbereich;
        int n = Math.max(getNumber_of_items(), 40);
        generateDataset(n);
        if (items == null) {
            this.zahlenbereich = oldZb;
            items = oldItems;
            return false;
        }
        if (keepItems && oldItems != null && !oldItems.isEmpty()) items = oldItems;
        setEinheit(einheit);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Values
    // ------------------------------------------------------------------------------------------

    /** The unit the values are given in: the first part of the unit text that is not a keyword. */
    private String werteEinheit() {
        for (String e : getEinheit().split("[,;]")) {
            e = e.trim();
            if (e.startsWith("=")) e = e.substring(1);
            if (e.startsWith("?")) e = e.substring(1);
            boolean keyword = false;
            for (ZielEinheit.COMPLEXMODE m : ZielEinheit.COMPLEXMODE.values())
                if (m.toString().equals(e)) keyword = true;
            if (!keyword) return e;
        }
        return "";
    }

    private static CalcErgebnis parse(String wert, String eh) {
        CalcParams cp = new CalcParams(ZielEinheit.OPTMODE.NUMERIC);
        if (eh.length() > 0) {
            try {
                return CalcErgebnis.parse(wert + eh, cp);
            } catch (RuntimeException e) {
                // value with this unit not readable: take the number alone
            }
        }
        return CalcErgebnis.parse(wert, cp);
    }

    /** Value number i (counted modulo the number of values) with its unit, null when there are none. */
    public CalcErgebnis getWert(int i) {
        List<String> w = werte();
        if (w.isEmpty()) return null;
        if (i < 0) i = 0;
        return parse(w.get(i % w.size()), werteEinheit());
    }

    /** Puts value number nr (0 for none or a negative number) under the variable's name into vars. */
    public void getWerte(Integer nr, VarHash vars) {
        CalcErgebnis e = getWert(nr == null || nr < 0 ? 0 : nr);
        if (e != null) vars.put(getName(), e);
    }

    /** Puts the given value (text as written by the question's test dataset) under the variable's name into vars. */
    public void setDatasetWert(String wert, VarHash vars) {
        if (wert == null) return;
        try {
            vars.put(getName(), CalcErgebnis.parse(wert.trim(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
        } catch (RuntimeException e) {
            // an unreadable value leaves the variable as it is
        }
    }

    /**
     * Prepares Maxima code for this variable: placeholders {name} become the plain name, and the
     * variable is recorded in varlist.
     */
    public String setMaximaFeld(String maximaCode, Vector<String> varlist) {
        if (!varlist.contains(getName())) varlist.add(getName());
        if (maximaCode == null) return "";
        return maximaCode.replaceAll("\\{\\s*" + Pattern.quote(getName()) + "\\s*(,[^\\}]*)?\\}", Matcher.quoteReplacement(getName()));
    }

    /**
     * Puts a Maxima declaration of the variable in front of the code that fits its value: nonscalar
     * for vectors and matrices, complex for complex values, real for other numbers.
     */
    public static String addDeclaration(CalcErgebnis value, String name, String maximaCode) {
        if (value == null || name == null || name.isEmpty()) return maximaCode;
        String typ;
        if (value instanceof CalcVector || value instanceof CalcMatrix) typ = "nonscalar";
        else if (value instanceof CalcComplex || value instanceof CalcComplexEinheit) typ = "complex";
        else if (value instanceof CalcNumerical) typ = "real";
        else return maximaCode;
        return "declare(" + name + "," + typ + ")$\n" + maximaCode;
    }

    /** The definition in the program's own XML format. */
    public String toLettoXML(int tabs) {
        return XMLnode.tab(tabs) + "<dataset>\n"
                + XMLnode.XMLInt(tabs + 1, "id", id)
                + XMLnode.XMLCData(tabs + 1, "name", getName())
                + XMLnode.XMLCData(tabs + 1, "einheit", getEinheit())
                + XMLnode.XMLCData(tabs + 1, "zahlenbereich", zahlenbereich)
                + XMLnode.XMLCData(tabs + 1, "items", items)
                + XMLnode.tab(tabs) + "</dataset>\n";
    }

    /** Name, range, unit and values: the whole definition, used for the md5 of the question. */
    @Override
    public String toString() {
        return getName() + ":" + zahlenbereich + ":" + getEinheit() + ":" + (items == null ? "" : items);
    }
}
