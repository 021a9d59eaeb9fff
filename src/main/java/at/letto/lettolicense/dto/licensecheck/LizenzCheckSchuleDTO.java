/*
 * Pairs the state of a license check with a license key, set together by the constructor or one by
 * one by the Lombok setters.
 */
package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Ergebnis eines Lizenzchecks mit dem (eventuell aktualisierten) Lizenzschlüssel. */
@Getter
@Setter
@NoArgsConstructor
public class LizenzCheckSchuleDTO {
    private LicenseState result;
    private String licenseKey;

    public LizenzCheckSchuleDTO(LicenseState result, String licenseKey) {
        this.result = result;
        this.licenseKey = licenseKey;
    }
}
