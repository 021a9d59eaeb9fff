package at.letto.dto;

import lombok.Getter;
import lombok.Setter;

/** Basis der REST-DTOs: die Anfrage trägt den Rest-Key, die Antwort den Status. */
@Getter
@Setter
public class RestDTO {
    private String restkey = "";
    private RestStatusDTO reststatus = new RestStatusDTO();

    public RestDTO() {
    }

    public RestDTO(String restkey) {
        this.restkey = restkey;
    }

    public void setReststatus(RestStatus status, String message) {
        this.reststatus = new RestStatusDTO(status, message);
    }
}
