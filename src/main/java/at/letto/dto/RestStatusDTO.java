/*
 * Holds a REST response's status and message text. The no-argument form starts as UNDEFINED with
 * an empty message, so neither field is null.
 */
package at.letto.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Status einer REST-Antwort mit Meldungstext. */
@Getter
@Setter
@NoArgsConstructor
public class RestStatusDTO {
    private RestStatus reststatus = RestStatus.UNDEFINED;
    private String message = "";

    public RestStatusDTO(RestStatus reststatus, String message) {
        this.reststatus = reststatus;
        this.message = message;
    }
}
