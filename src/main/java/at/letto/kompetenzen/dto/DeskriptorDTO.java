package at.letto.kompetenzen.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A descriptor of the curriculum. As a group of the grade book it holds the Lehrinhalte that lead
 * to it and its descriptors (the group's own one).
 */
@Getter
@Setter
public class DeskriptorDTO {
    private int idDeskriptor;
    private String deskriptor;
    private List<LehrinhaltDTO> lehrinhalte = new ArrayList<>();
    private List<DeskriptorDTO> deskriptoren = new ArrayList<>();

    public DeskriptorDTO(int idDeskriptor, String deskriptor) {
        this.idDeskriptor = idDeskriptor;
        this.deskriptor = deskriptor;
    }
}
