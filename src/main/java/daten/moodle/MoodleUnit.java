package daten.moodle;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A unit of a Moodle question with its multiplier, e.g. "km" with 0.001 for a result in m. */
public class MoodleUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unit_name = "";
    private double multiplier = 0;

    public MoodleUnit(String unitName, double multiplier) {
        this.unit_name = unitName;
        this.multiplier = multiplier;
    }

    /**
     * Reads a Moodle element {@code <unit><multiplier>1</multiplier><unit_name>m</unit_name></unit>}.
     * Any other node gives an empty name and multiplier 0.
     */
    public MoodleUnit(Node unit) {
        if (unit == null || unit.getNodeType() != Node.ELEMENT_NODE) return;
        NodeList c = unit.getChildNodes();
        for (int i = 0; i < c.getLength(); i++) {
            Node n = c.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String v = n.getTextContent() == null ? "" : n.getTextContent().trim();
            if (n.getNodeName().equals("unit_name")) unit_name = v;
            if (n.getNodeName().equals("multiplier")) {
                try {
                    multiplier = Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    multiplier = 0;
                }
            }
        }
    }

    public String getUnit_name() {
        return unit_name;
    }

    public double getMultiplier() {
        return multiplier;
    }
}
