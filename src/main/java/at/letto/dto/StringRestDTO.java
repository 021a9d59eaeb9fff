/*
 * REST DTO carrying one string payload. The two-argument constructor sets both the inherited rest
 * key and the data.
 */
package at.letto.dto;

import lombok.Getter;
import lombok.Setter;

/** REST-DTO mit einem Text als Nutzdaten. */
@Getter
@Setter
public class StringRestDTO extends RestDTO {
    private String data;

    public StringRestDTO() {
    }

    public StringRestDTO(String restkey, String data) {
        super(restkey);
        this.data = data;
    }
}
