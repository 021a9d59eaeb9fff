package daten.database;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A sample of the system CPU load (mean of the last minute) of one web application. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Cpu implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    @Column(name = "CPULOAD") // LOAD is a reserved word of MySQL
    private double load;

    private String applicationName;

    public Cpu(Date time, double load, String applicationName) {
        this.time = time;
        this.load = load;
        this.applicationName = applicationName;
    }
}
