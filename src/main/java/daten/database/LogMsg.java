package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One message of the server log, written by letto.Log once the database log mode is on. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class LogMsg implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date zeit;

    @Lob
    private String text;

    public LogMsg(Date zeit, String text) {
        this.zeit = zeit;
        this.text = text;
    }
}
