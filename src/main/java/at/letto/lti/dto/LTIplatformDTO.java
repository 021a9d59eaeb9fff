package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine im LTI-Service registrierte Lernplattform mit ihren Endpunkten. */
@Getter
@Setter
@NoArgsConstructor
public class LTIplatformDTO {
    private String iss;
    private String oidcEndpoint;
    private String jwksEndpoint;
    private String oauth2TokenUrl;
}
