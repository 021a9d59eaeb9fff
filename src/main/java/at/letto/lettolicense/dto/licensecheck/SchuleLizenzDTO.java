package at.letto.lettolicense.dto.licensecheck;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Lizenz einer Schule dieses Servers am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class SchuleLizenzDTO {
    private int idschuleletto;
    private String lizenz;
}
