package at.letto.beurteilung.dto;

import lombok.Getter;

/** The group of a pupil in the subject. */
@Getter
public class StudentGroupDto {
    private final int id;
    private final int idUser;
    private final String gruppenName;

    public StudentGroupDto(int id, int idUser, String gruppenName) {
        this.id = id;
        this.idUser = idUser;
        this.gruppenName = gruppenName;
    }
}
