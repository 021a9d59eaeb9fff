/*
 * Writes and deletes grade-book data: an assessment together with its sub-assessments and
 * competence links, a class column with its sub-columns, and a semester grade. It can also read a
 * column back as a DTO. Every public method runs its work through inTransaktion, so each call
 * commits on its own, and null means the call failed. The save methods write the generated ids
 * back into the DTOs they receive and return those same objects. The private speichere overloads
 * share the load-or-create step for a row and its children, and loesche does the removal for both
 * delete paths.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.KompetenzBeurteilungsDTO;
import at.letto.beurteilung.dto.NoteDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;

import daten.database.Activity;
import daten.database.Beurteilung;
import daten.database.BeurteilungsartGlobal;
import daten.database.Deskriptor;
import daten.database.KlassenBeurteilung;
import daten.database.Kompetenz;
import daten.database.KompetenzBeurteilung;
import daten.database.LehrerKlasse;
import daten.database.Lehrinhalt;
import daten.database.Note;
import daten.database.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Stores the grade book's assessments, class-wide columns and semester grades. Each write runs in
 * one transaction; a failure is rolled back and printed, and the method returns null (or empty).
 */
public class BeurteilungServiceDatabase {

    private final EntityManager em;
    private final UserTransaction utx;

    public BeurteilungServiceDatabase(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /**
     * The work that inTransaktion runs between begin and commit.
     */
    private interface Arbeit<T> { T run(); }

    /**
     * Any exception, including one thrown by commit, triggers a rollback whose own failure is
     * ignored. The stack trace is printed and null is returned, so a null result means failure
     * unless the work itself returns null. The calls are not nested: each public method opens
     * exactly one transaction.
     */
    private <T> T inTransaktion(Arbeit<T> a) {
        try {
            utx.begin();
            T t = a.run();
            utx.commit();
            return t;
        } catch (Exception e) {
            try { utx.rollback(); } catch (Exception e1) { }
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An id of 0 or below means "no link" and gives null, so the setter that receives it clears
     * the relation. For example, idFremdLehrer 0 sets fremdLehrer to null.
     */
    private <T> T find(Class<T> c, int id) {
        return id > 0 ? em.find(c, id) : null;
    }

    /**
     * Returns the first global art with this name, or null; the save methods use it to reject
     * unknown arts.
     */
    private BeurteilungsartGlobal art(String name) {
        return em.createQuery("select g from BeurteilungsartGlobal g where g.name = :name", BeurteilungsartGlobal.class)
                .setParameter("name", name).getResultStream().findFirst().orElse(null);
    }

    /** Saves the assessment with its sub-assessments and competences; returns it with the ids, or null. */
    public BeurteilungDTO saveBeurteilung(BeurteilungDTO dto, BeurteilungsconfigDTO schema) {
        // The top-level save, its sub-assessments and the removals all share one transaction. An
        // unknown art throws inside it, so nothing is stored and null is returned.
        return inTransaktion(() -> {
            BeurteilungsartGlobal art = art(dto.getBeurteilungsart());
            if (art == null) throw new IllegalArgumentException("Unbekannte Beurteilungsart " + dto.getBeurteilungsart());
            Beurteilung b = speichere(dto, null, art);
            b.setLehrerKlasse(find(LehrerKlasse.class, dto.getIdLk()));
            b.setUser(find(User.class, dto.getIdUser()));
            b.setKlassenBeurteilung(find(KlassenBeurteilung.class, dto.getIdKlassenbeurteilung()));
            b.setFremdLehrer(find(User.class, dto.getIdFremdLehrer()));
            // The competence links are rebuilt from the DTO on every save, replacing any that were
            // there before.
            b.getKompetenzenLink().clear();
            for (KompetenzBeurteilungsDTO k : dto.getKompetenzen()) {
                KompetenzBeurteilung kb = new KompetenzBeurteilung();
                kb.setBeurteilung(b);
                kb.setKompetenz(em.find(Kompetenz.class, k.getIdKompetenz()));
                kb.setLevel(k.getLevel());
                b.getKompetenzenLink().add(kb);
            }
            List<Integer> subIds = new ArrayList<>();
            // Each sub-assessment is saved with the parent's global art. speichere writes the
            // sub's id into the sub DTO, and the list of kept ids then marks which of the stored
            // children stay.
            for (BeurteilungDTO sub : dto.getSubBeurteilungen()) {
                speichere(sub, b, art);
                sub.setIdParent(b.getId());
                subIds.add(sub.getId());
            }
            // sub-assessments no longer in the list
            em.createQuery("select s from Beurteilung s where s.parent = :b", Beurteilung.class).setParameter("b", b).getResultList()
                    .stream().filter(s -> !subIds.contains(s.getId())).forEach(em::remove);
            em.flush();
            dto.setId(b.getId());
            // The competence DTOs get the parent's id, so the returned DTO matches what was
            // stored.
            dto.getKompetenzen().forEach(k -> k.setIdBeurteilung(b.getId()));
            return dto;
        });
    }

    /**
     * Loads the row when the id is positive; otherwise, or when no row exists for that id, it
     * creates a new one and the DTO's id is overwritten. Only an entity with id 0, meaning a new
     * one, is persisted. The flush makes the database assign the id before it is read back.
     */
    private Beurteilung speichere(BeurteilungDTO dto, Beurteilung parent, BeurteilungsartGlobal art) {
        Beurteilung b = dto.getId() > 0 ? em.find(Beurteilung.class, dto.getId()) : null;
        if (b == null) b = new Beurteilung();
        // On the top-level call parent is null, so a saved assessment is detached from any earlier
        // parent.
        b.setParent(parent);
        b.setBeurteilungsartGlobal(art);
        b.setBezeichnerBeurteilungsart(dto.getBezeichnerBeurteilungsart());
        b.setDatum(dto.getDatum());
        b.setNote(dto.getNote());
        b.setProzent(dto.getProzent());
        b.setGewicht(dto.getGewicht());
        b.setFragetext(dto.getFragetext());
        b.setInput(dto.getInput());
        b.setActivity(find(Activity.class, dto.getIdActivity()));
        if (b.getId() == 0) em.persist(b);
        em.flush();
        dto.setId(b.getId());
        return b;
    }

    /** Saves the column with its sub-columns; returns it with the ids, or null. */
    public KlassenBeurteilungDTO saveKlassenBeurteilung(KlassenBeurteilungDTO dto, BeurteilungsconfigDTO schema) {
        // Works like saveBeurteilung, but for a column: the art is checked, the column and its
        // sub-columns are saved, and stored sub-columns missing from the DTO list are removed.
        return inTransaktion(() -> {
            BeurteilungsartGlobal art = art(dto.getBeurteilungsart());
            if (art == null) throw new IllegalArgumentException("Unbekannte Beurteilungsart " + dto.getBeurteilungsart());
            KlassenBeurteilung kb = speichere(dto, null);
            kb.setLehrerKlasse(find(LehrerKlasse.class, dto.getIdLk()));
            kb.setAufgabenstellung(dto.getAufgabenstellung());
            kb.setBeurteilungsartGlobal(art);
            kb.setBezeichnerBeurteilungsart(dto.getBezeichnerBeurteilungsart());
            kb.setDatum(dto.getDatum());
            kb.setSelKompetenz(find(Kompetenz.class, dto.getIdKompetenz()));
            kb.setSelectedLevel(dto.getLevel());
            kb.setShowDateBeurteilung(dto.isShowDateBeurteilung());
            kb.setFremdLehrer(find(User.class, dto.getIdFremdlehrer()));
            List<Integer> subIds = new ArrayList<>();
            for (KlassenBeurteilungDTO sub : dto.getSubKlassenbeurteilungen()) {
                speichere(sub, kb);
                sub.setIdParent(kb.getId());
                // Links each sub DTO to the parent DTO object, as findKlassenbeurteilung does.
                sub.setParent(dto);
                subIds.add(sub.getId());
            }
            em.createQuery("select s from KlassenBeurteilung s where s.parent = :kb", KlassenBeurteilung.class).setParameter("kb", kb).getResultList()
                    .stream().filter(s -> !subIds.contains(s.getId())).forEach(em::remove);
            return dto;
        });
    }

    private KlassenBeurteilung speichere(KlassenBeurteilungDTO dto, KlassenBeurteilung parent) {
        KlassenBeurteilung kb = dto.getId() > 0 ? em.find(KlassenBeurteilung.class, dto.getId()) : null;
        if (kb == null) kb = new KlassenBeurteilung();
        kb.setParent(parent);
        kb.setName(dto.getName());
        kb.setGewicht(dto.getGewichtung());
        kb.setTestAllowed(dto.isTestAllowed());
        kb.setActivity(find(Activity.class, dto.getIdActivity()));
        if (kb.getId() == 0) em.persist(kb);
        em.flush();
        dto.setId(kb.getId());
        return kb;
    }

    /**
     * Returns empty when the column is unknown or the transaction failed. Otherwise it reads the
     * column again in a second transaction, opened after the first has committed.
     */
    public Optional<KlassenBeurteilungDTO> changeKlassenbeurteilungsGewicht(int idKb, double gewicht) {
        Boolean ok = inTransaktion(() -> {
            KlassenBeurteilung kb = em.find(KlassenBeurteilung.class, idKb);
            if (kb == null) return false;
            kb.setGewicht(gewicht);
            return true;
        });
        return ok != null && ok ? Optional.ofNullable(findKlassenbeurteilung(idKb)) : Optional.empty();
    }

    /** The column with its sub-columns (no cells), null if there is none. */
    public KlassenBeurteilungDTO findKlassenbeurteilung(int id) {
        // the container's persistence context refreshes only inside a transaction
        KlassenBeurteilung kb = inTransaktion(() -> {
            // refresh re-reads the row, so the DTO reflects the committed state rather than a
            // cached copy.
            KlassenBeurteilung k = em.find(KlassenBeurteilung.class, id);
            if (k != null) em.refresh(k);
            return k;
        });
        if (kb == null) return null;
        // Missing relations map to neutral values: no teacher-class gives 0 and no art gives "".
        // No competence, outside teacher or activity gives null, and no activity also gives
        // visible false.
        KlassenBeurteilungDTO dto = new KlassenBeurteilungDTO(kb.getId(), kb.getLehrerKlasse() == null ? 0 : kb.getLehrerKlasse().getId(),
                kb.getName(), kb.getAufgabenstellung(), kb.getBeurteilungsartGlobal() == null ? "" : kb.getBeurteilungsartGlobal().getName(),
                kb.getBezeichnerBeurteilungsart(), kb.getGewicht(), kb.getDatum(), kb.getSelKompetenz() == null ? null : kb.getSelKompetenz().getId(),
                kb.getSelectedLevel(), kb.isShowDateBeurteilung(), kb.isTestAllowed(), kb.getFremdLehrer() == null ? null : kb.getFremdLehrer().getId(),
                kb.getActivity() == null ? null : kb.getActivity().getId(), kb.getActivity() == null ? null : kb.getActivity().getName(),
                kb.getActivity() != null && kb.getActivity().isVisible());
        // Sub-columns come in id order. They use the short constructor, so they carry only name,
        // weight, test permission and activity.
        em.createQuery("select s from KlassenBeurteilung s where s.parent = :kb order by s.id", KlassenBeurteilung.class).setParameter("kb", kb)
                .getResultList().forEach(s -> {
                    KlassenBeurteilungDTO sub = new KlassenBeurteilungDTO(s.getId(), kb.getId(), s.getName(), s.getGewicht(), s.isTestAllowed(),
                            s.getActivity() == null ? null : s.getActivity().getId(), s.getActivity() == null ? null : s.getActivity().getName(),
                            s.getActivity() != null && s.getActivity().isVisible());
                    sub.setParent(dto);
                    dto.getSubKlassenbeurteilungen().add(sub);
                });
        return dto;
    }

    /** Unlinks the online test (activity) from the column. */
    public KlassenBeurteilungDTO delOnlineTest(KlassenBeurteilungDTO dto, BeurteilungsconfigDTO schema) {
        // The DTO's activity fields are cleared even when no column has its id. idActivity 0 is
        // the value that find later maps to "no activity".
        return inTransaktion(() -> {
            KlassenBeurteilung kb = em.find(KlassenBeurteilung.class, dto.getId());
            if (kb != null) kb.setActivity(null);
            dto.setIdActivity(0);
            dto.setActivityName(null);
            dto.setActVisisible(false);
            return dto;
        });
    }

    /** Unlinks the online test (activity) from the assessment. */
    public BeurteilungDTO delOnlineTest(BeurteilungDTO dto) {
        return inTransaktion(() -> {
            Beurteilung b = em.find(Beurteilung.class, dto.getId());
            if (b != null) b.setActivity(null);
            dto.setIdActivity(0);
            dto.setActivityName(null);
            dto.setActVisisible(false);
            return dto;
        });
    }

    /** Saves the semester grade; a grade other than "5" keeps no negative descriptors or Lehrinhalte. */
    public NoteDTO saveNote(NoteDTO dto) {
        // Only the exact text "5" keeps the ticked negative descriptors and Lehrinhalte. For
        // example, "4" or " 5" stores empty lists.
        return inTransaktion(() -> {
            Note n = dto.getId() > 0 ? em.find(Note.class, dto.getId()) : null;
            if (n == null) n = new Note();
            n.setLehrerKlasse(find(LehrerKlasse.class, dto.getIdLk()));
            n.setUser(find(User.class, dto.getIdUser()));
            n.setNote(dto.getNote());
            n.setMahnung(dto.isMahnung());
            n.setSemester(dto.getSemestrierung());
            boolean fuenf = "5".equals(dto.getNote());
            n.setNegativeDeskriptoren(fuenf ? gesetzt(dto.getNegativeDeskriptoren()).stream().map(id -> em.find(Deskriptor.class, id)).collect(Collectors.toList()) : new ArrayList<>());
            n.setNegativerLehrinhalt(fuenf ? gesetzt(dto.getNegativeLehrinhalte()).stream().map(id -> em.find(Lehrinhalt.class, id)).collect(Collectors.toList()) : new ArrayList<>());
            if (!fuenf) {
                // replaceAll keeps the keys but unticks each one, so the returned DTO matches the
                // stored empty lists.
                dto.getNegativeDeskriptoren().replaceAll((k, v) -> false);
                dto.getNegativeLehrinhalte().replaceAll((k, v) -> false);
            }
            if (n.getId() == 0) em.persist(n);
            em.flush();
            dto.setId(n.getId());
            return dto;
        });
    }

    /**
     * Returns the keys whose value is TRUE. For example, {3:true, 7:false, 9:null} gives [3], and
     * a null map gives an empty list.
     */
    private static List<Integer> gesetzt(Map<Integer, Boolean> m) {
        return m == null ? new ArrayList<>() : m.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** Deletes the column, its sub-columns and every cell (with sub-assessments and competence links). */
    public void delKlassenBeurteilung(KlassenBeurteilungDTO dto) {
        // Collects the direct sub-columns plus the column itself. Every cell of any of these is
        // deleted together with its sub-assessments, and then the columns are removed, sub-columns
        // before their parent. An unknown id does nothing.
        inTransaktion(() -> {
            KlassenBeurteilung kb = em.find(KlassenBeurteilung.class, dto.getId());
            if (kb == null) return null;
            List<KlassenBeurteilung> spalten = em.createQuery("select s from KlassenBeurteilung s where s.parent = :kb", KlassenBeurteilung.class)
                    .setParameter("kb", kb).getResultList();
            spalten.add(kb);
            em.createQuery("select b from Beurteilung b where b.klassenBeurteilung in :kbs", Beurteilung.class).setParameter("kbs", spalten)
                    .getResultList().forEach(this::loesche);
            spalten.forEach(em::remove);
            return null;
        });
    }

    /**
     * An unknown id leaves everything unchanged; otherwise the assessment and its direct
     * sub-assessments are removed.
     */
    public void delBeurteilung(BeurteilungDTO dto) {
        inTransaktion(() -> {
            Beurteilung b = em.find(Beurteilung.class, dto.getId());
            if (b != null) loesche(b);
            return null;
        });
    }

    /**
     * Only direct children are queried; they are removed before the assessment itself.
     */
    private void loesche(Beurteilung b) {
        em.createQuery("select s from Beurteilung s where s.parent = :b", Beurteilung.class).setParameter("b", b).getResultList().forEach(em::remove);
        em.remove(b);
    }
}
