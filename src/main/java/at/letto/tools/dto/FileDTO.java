package at.letto.tools.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/** A file (usually an image): its file name and its content. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FileDTO implements Serializable {

    /** File name with extension, e.g. "plot.png". */
    private String name;

    private byte[] data;

}
