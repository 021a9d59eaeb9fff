/*
 * Extends RestDTO with the list of platforms of the LTI service.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Liste der im LTI-Service registrierten Plattformen. */
@Getter
@Setter
@NoArgsConstructor
public class LTIPlatformListRestDTO extends RestDTO {
    /**
     * Starts as an empty list.
     */
    private List<LTIplatformDTO> platforms = new ArrayList<>();
}
