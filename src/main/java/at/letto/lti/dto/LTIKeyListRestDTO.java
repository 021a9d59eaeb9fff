/*
 * Extends RestDTO with the list of RSA keys of the LTI service.
 */
package at.letto.lti.dto;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Liste der RSA-Schlüssel des LTI-Service. */
@Getter
@Setter
@NoArgsConstructor
public class LTIKeyListRestDTO extends RestDTO {
    /**
     * Starts as an empty list.
     */
    private List<LtiRsaKeyDTO> ltiRsaKeys = new ArrayList<>();
}
