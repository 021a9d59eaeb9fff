package at.letto.beuteilungsschema.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import lombok.Getter;
import lombok.Setter;

/** The grading scheme of a teacher-class: its arts by name and how the grade book sums up. */
@Getter
@Setter
public class BeurteilungsconfigDTO implements Serializable {
    private Map<String, BeurteilungsartDTO> beurteilungsartHash = new LinkedHashMap<>();
    private List<BeurteilungsartDTO> beurteilungsarten = new ArrayList<>();
    /** Sums and grades of the pupils are computed. */
    private boolean calcNote = true;
    /** The view of all teachers of the subject shows a sum column per teacher. */
    private boolean summeLehrer = false;
    /** Pupils are sorted by their group. */
    private boolean gruppierung = false;

    public void add(BeurteilungsartDTO ba) {
        ba.setBeurteilungsConfig(this);
        beurteilungsartHash.put(ba.getName(), ba);
        if (!beurteilungsarten.contains(ba)) beurteilungsarten.add(ba);
    }

    public BeurteilungsartDTO getBeurteilungsart(BeurteilungDTO b) {
        return b == null ? null : beurteilungsartHash.get(b.getBeurteilungsart());
    }

    public BeurteilungsartDTO getBeurteilungsart(KlassenBeurteilungDTO kb) {
        return kb == null ? null : beurteilungsartHash.get(kb.getBeurteilungsart());
    }
}
