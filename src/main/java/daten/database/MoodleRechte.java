/*
 * Stores one user's question rights in one category as a JPA entity. The category and the user are
 * many-to-one links in the columns IDKATEG and idUser. Each right is an int column that the
 * four-argument constructor fills with 1 when the matching boolean is true and 0 otherwise.
 */
package daten.database;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Rights of a user in a category: change, delete and insert questions (stored as 0/1 numbers). */
@Entity
@Table(name = "moodleRechte")
public class MoodleRechte implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Getter
    private int id;

    @ManyToOne
    @JoinColumn(name = "IDKATEG")
    @Getter
    @Setter
    private Category category;

    @ManyToOne
    @JoinColumn(name = "idUser")
    @Getter
    @Setter
    private User user;

    @Column(name = "q_change")
    private int qChange = 0;

    @Column(name = "q_delete")
    private int qDelete = 0;

    @Column(name = "q_insert")
    private int qInsert = 0;

    public MoodleRechte() {
    }

    /**
     * The category is not set here and stays null until setCategory is called, so set it before
     * persisting when the row has to belong to a category.
     */
    public MoodleRechte(User user, boolean change, boolean delete, boolean insert) {
        this.user = user;
        this.qChange = change ? 1 : 0;
        this.qDelete = delete ? 1 : 0;
        this.qInsert = insert ? 1 : 0;
    }
}
