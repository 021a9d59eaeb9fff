package at.letto.beurteilung.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import at.letto.kompetenzen.dto.BeurtLettoTest;
import at.letto.kompetenzen.dto.KompetenzAuswertungsDTO;
import at.letto.dto.enums.Semestrierung;
import lombok.Getter;
import lombok.Setter;

/** A pupil row of the grade book. */
@Getter
@Setter
public class StudentDto {
    private int id;
    private int idLk;
    private String nachname;
    private String vorname;
    private String name;
    private String sokratesID;
    private Integer gruppenId;
    private String gruppenName;
    /** main test id -> attempt */
    private Map<Integer, TestversuchDTO> testErgebnisse = new HashMap<>();
    /** class-assessment id -> cell */
    private Map<Integer, BeurteilungDTO> klassenBeurteilungen = new HashMap<>();
    private List<BeurteilungDTO> indivBeurteilungen = new ArrayList<>();
    private NoteDTO noteWS;
    private NoteDTO noteSS;
    /** idLk of the teacher -> his part of the result */
    private Map<Integer, ErgebnisDTO> ergebnisseNachLehrern = new HashMap<>();
    /** The whole result and its grade. */
    private ErgebnisDTO ergebnis = new ErgebnisDTO();
    private Map<Integer, Boolean> negativeDeskriptoren = new HashMap<>();
    private Map<Integer, Boolean> deskriptorVisible = new HashMap<>();
    private Map<Integer, Boolean> negativeLehrinhalte = new HashMap<>();
    /** Competence results of the pupil's tests. */
    private List<KompetenzAuswertungsDTO> kompetenzAuswertung = new ArrayList<>();
    /** The pupil's attempts at the tests of the teacher-class. */
    private List<BeurtLettoTest> lettoTests = new ArrayList<>();

    public StudentDto(int id, int idLk, String nachname, String vorname, String name, String sokratesID, Integer gruppenId, String gruppenName) {
        this.id = id;
        this.idLk = idLk;
        this.nachname = nachname;
        this.vorname = vorname;
        this.name = name;
        this.sokratesID = sokratesID;
        this.gruppenId = gruppenId;
        this.gruppenName = gruppenName;
    }

    public void setGruppenId(Integer gruppenId) {
        this.gruppenId = gruppenId;
    }

    /** The semester grade for sem (the summer one for every other than winter); an empty new one when none is stored yet. */
    public NoteDTO getNote(Semestrierung sem) {
        if (sem == Semestrierung.Wintersemester) {
            if (noteWS == null) noteWS = new NoteDTO(0, idLk, id, "", false, sem);
            return noteWS;
        }
        if (noteSS == null) noteSS = new NoteDTO(0, idLk, id, "", false, Semestrierung.Sommersemester);
        return noteSS;
    }
}
