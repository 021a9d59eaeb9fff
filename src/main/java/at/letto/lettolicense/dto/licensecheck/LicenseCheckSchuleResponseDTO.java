package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort des Lizenzservers auf die Prüfung der Lizenz einer Schule. */
@Getter
@Setter
@NoArgsConstructor
public class LicenseCheckSchuleResponseDTO {
    private LicenseState result;
    private String licenseKey;
}
