/*
 * Extends RestDTO with this server's school licenses.
 */
package at.letto.lettolicense.dto.licensecheck;

import at.letto.dto.RestDTO;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** Alle Schullizenzen dieses Servers am Lizenzserver. */
@Getter
@Setter
@NoArgsConstructor
public class ServerLizenzenDTO extends RestDTO {
    /**
     * Starts as an empty list, not null.
     */
    private List<SchuleLizenzDTO> schulen = new ArrayList<>();
}
