/*
 * Wraps a single platform in a RestDTO request; the two-argument constructor passes the rest key
 * to RestDTO.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.Setter;

/** Eine Plattform zum Speichern oder Löschen im LTI-Service. */
@Getter
@Setter
public class LTIPlatformRestDTO extends RestDTO {
    private LTIplatformDTO platform;

    /**
     * Leaves platform null.
     */
    public LTIPlatformRestDTO() {
    }

    public LTIPlatformRestDTO(String restkey, LTIplatformDTO platform) {
        super(restkey);
        this.platform = platform;
    }
}
