package at.letto.user.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Daten eines Benutzers für die Services. */
@Getter
@Setter
@NoArgsConstructor
public class UserDto {
    private int id;
    private String name;
    private boolean admin;
}
