package at.letto.lettolicense.dto.licensecheck;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Antwort des Lizenzservers auf die Anfrage nach einem Rest-Key für diesen Server. */
@Getter
@Setter
@NoArgsConstructor
public class GetServerRestKeyResponseDTO {

    public enum RESULT { CONNECTIONERROR }

    private String msg;
    private RESULT result;
    private String restkey = "";

    public GetServerRestKeyResponseDTO(String msg, RESULT result) {
        this.msg = msg;
        this.result = result;
    }
}
