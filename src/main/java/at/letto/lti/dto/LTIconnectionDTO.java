/*
 * Holds the login data of one LTI connection, with Lombok accessors.
 */
package at.letto.lti.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Entschlüsselte Daten eines LTI-Logins. */
@Getter
@Setter
@NoArgsConstructor
public class LTIconnectionDTO {
    private LoginDataDTO loginData;
}
