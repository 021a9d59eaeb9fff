/*
 * Builds the grading scheme of a teacher-class from the database. The school is found through the
 * teacher-class, its class and the class's department. Each of the school's arts that is linked to
 * a global art is turned into a DTO in id order, with the standard scale when it has none, and
 * added to the scheme. The three switches are then read from the school's global config.
 * getBeurteilungsart never returns null for a given assessment: it tries the scheme, then the
 * global art, then builds an art with the standard scale.
 */
package at.letto.beurteilung.service;

import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsartGlobalDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;

import daten.database.Beurteilungsart;
import daten.database.BeurteilungsartGlobal;
import daten.database.Schule;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import letto.config.service.ConfigServiceDatabase;

/**
 * The grading scheme of a teacher-class: the arts (Beurteilungsart) of its school with their
 * grade scales, and the school's config switches beurteilungCalcNote, beurteilungSummeLehrer and
 * beurteilungGruppierung.
 */
public class BeurteilungConfigServiceDatabase {

    /** The scale of an art that has none. */
    public static final String STANDARD_SKALA = "1:87.5;2:75;3:62.5;4:50;5:0";

    private final EntityManager em;
    private final ConfigServiceDatabase configService;

    public BeurteilungConfigServiceDatabase(EntityManager em, UserTransaction utx) {
        this.em = em;
        // The config service is built on the same EntityManager and transaction, so the switches
        // are read through the same persistence unit as the arts.
        this.configService = new ConfigServiceDatabase(em, utx);
    }

    public BeurteilungsconfigDTO loadSchemaByLehrerKlasse(int idLk) {
        BeurteilungsconfigDTO conf = new BeurteilungsconfigDTO();
        // Without a matching teacher-class the school is null, and the empty scheme is returned
        // with the DTO's field defaults: calcNote true, summeLehrer and gruppierung false.
        Schule schule = em.createQuery("select a.schule from LehrerKlasse lk join lk.klasse k join k.abteilung a where lk.id = :idLk", Schule.class)
                .setParameter("idLk", idLk).getResultStream().findFirst().orElse(null);
        if (schule == null) return conf;
        // Arts without a global art are left out, because toDTO needs the global art's name. When
        // two arts share a name, add keeps the later one in the hash and the earlier one in the
        // list, since the list's contains compares by name.
        em.createQuery("select ba from Beurteilungsart ba where ba.schule = :schule and ba.beurteilungsart is not null order by ba.id", Beurteilungsart.class)
                .setParameter("schule", schule).getResultList()
                .forEach(ba -> conf.add(toDTO(ba.getBeurteilungsart(), ba.getBezeichnung(), ba.getSubBeurteilungen(), ba.getBeurtGruppe(), ba.getBewertungen())));
        conf.setCalcNote(schalter("beurteilungCalcNote", schule.getId(), true));
        conf.setSummeLehrer(schalter("beurteilungSummeLehrer", schule.getId(), false));
        conf.setGruppierung(schalter("beurteilungGruppierung", schule.getId(), false));
        return conf;
    }

    /**
     * A Boolean is used as it is and a missing value gives the default. Any other value counts as
     * true only when its text is "1" or "true" in any case, so "0", "yes" and "" all give false.
     */
    private boolean schalter(String key, int idSchule, boolean standard) {
        Object o = configService.getGlobalConfObject(key, idSchule);
        if (o instanceof Boolean) return (Boolean) o;
        return o == null ? standard : o.toString().equals("1") || o.toString().equalsIgnoreCase("true");
    }

    /**
     * An empty or null bezeichnung falls back to the global name, and a null part list or group
     * becomes "". An empty or null scale gets STANDARD_SKALA, which setSkala parses and sorts from
     * high to low. A global art with a null id becomes id 0.
     */
    private static BeurteilungsartDTO toDTO(BeurteilungsartGlobal g, String bezeichnung, String sub, String gruppe, String skala) {
        BeurteilungsartDTO ba = new BeurteilungsartDTO(g.getName());
        ba.setBezeichnung(bezeichnung == null || bezeichnung.isEmpty() ? g.getName() : bezeichnung);
        ba.setSubBeurteilungen(sub == null ? "" : sub);
        ba.setBeurtGruppe(gruppe == null ? "" : gruppe);
        ba.setSkala(skala == null || skala.isEmpty() ? STANDARD_SKALA : skala);
        BeurteilungsartGlobalDTO glob = new BeurteilungsartGlobalDTO(g.getId() == null ? 0 : g.getId(), g.getName());
        glob.setOnline(g.isOnline());
        ba.setBeurteilungsart(glob);
        return ba;
    }

    /** The global art of this name with the standard scale, in a scheme of its own; null if unknown. */
    public BeurteilungsartDTO loadGlobalBeurteilungsart(String name) {
        return em.createQuery("select g from BeurteilungsartGlobal g where g.name = :name", BeurteilungsartGlobal.class)
                .setParameter("name", name).getResultStream().findFirst()
                .map(g -> {
                    BeurteilungsartDTO ba = toDTO(g, null, null, null, null);
                    // Adding the art to a new scheme sets its beurteilungsConfig, so the art has a
                    // scheme that holds only itself.
                    new BeurteilungsconfigDTO().add(ba);
                    return ba;
                }).orElse(null);
    }

    /** The art of b in conf, else the global one, else one of that name with the standard scale. */
    public BeurteilungsartDTO getBeurteilungsart(BeurteilungsconfigDTO conf, BeurteilungDTO b) {
        BeurteilungsartDTO ba = conf == null ? null : conf.getBeurteilungsart(b);
        if (ba == null) ba = loadGlobalBeurteilungsart(b.getBeurteilungsart());
        if (ba == null) {
            // Even an unknown name gets an art with the standard scale. For example, 80 percent
            // matches the threshold 75 and yields "2".
            ba = new BeurteilungsartDTO(b.getBeurteilungsart());
            ba.setSkala(STANDARD_SKALA);
            new BeurteilungsconfigDTO().add(ba);
        }
        return ba;
    }
}
