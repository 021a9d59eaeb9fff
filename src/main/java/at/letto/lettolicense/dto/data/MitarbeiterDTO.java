package at.letto.lettolicense.dto.data;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Funktion einer Person an einer Schule am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class MitarbeiterDTO {
    private String position = "";
}
