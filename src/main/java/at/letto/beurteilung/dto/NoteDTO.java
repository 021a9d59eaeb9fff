package at.letto.beurteilung.dto;

import java.util.HashMap;
import java.util.Map;

import at.letto.dto.enums.Semestrierung;
import lombok.Getter;
import lombok.Setter;

/** The semester grade of a pupil; for a fail the descriptors and Lehrinhalte (id -> set) it rests on. */
@Getter
@Setter
public class NoteDTO {
    private int id;
    private int idLk;
    private int idUser;
    private String note;
    private boolean mahnung;
    private Semestrierung semestrierung;
    private Map<Integer, Boolean> negativeDeskriptoren = new HashMap<>();
    private Map<Integer, Boolean> negativeLehrinhalte = new HashMap<>();

    public NoteDTO() {
    }

    public NoteDTO(int id, int idLk, int idUser, String note, boolean mahnung, Semestrierung semestrierung) {
        this.id = id;
        this.idLk = idLk;
        this.idUser = idUser;
        this.note = note;
        this.mahnung = mahnung;
        this.semestrierung = semestrierung;
    }
}
