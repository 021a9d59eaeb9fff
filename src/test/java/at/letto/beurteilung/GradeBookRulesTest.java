/*
 * Checks the grading arithmetic of the grade-book DTOs and BeurteilungService. It covers
 * per-teacher and overall sums built from single grades, column weights and teacher shares, and
 * the standard scale that converts between percents and grade symbols. It also covers school-year
 * and semester date checks, and parts of a grading art with factors and enforced parts. Each test
 * builds its DTOs in memory with the two helpers below. Only the calls into BeurteilungService
 * open an EntityManager on the test database.
 */
package at.letto.beurteilung;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import at.letto.TestDatabase;
import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.BeurteilungDTO;
import at.letto.beurteilung.dto.KlassenBeurteilungDTO;
import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.LehrerInfoDTO;
import at.letto.beurteilung.dto.StudentDto;
import at.letto.beurteilung.dto.SubBeurteilung;
import at.letto.beurteilung.service.BeurteilungConfigServiceDatabase;
import at.letto.beurteilung.service.BeurteilungService;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.enums.Semestrierung;
import javax.persistence.EntityManager;

/** The grading rules the grade-book jobs rest on: sums and weights, the grade scale, semesters, parts of an art. */
class GradeBookRulesTest {

    /**
     * Builds a config with the single art "SA" on the standard scale; sub is the parts string,
     * empty for an art without parts.
     */
    static BeurteilungsconfigDTO schema(String sub) {
        BeurteilungsconfigDTO conf = new BeurteilungsconfigDTO();
        BeurteilungsartDTO ba = new BeurteilungsartDTO("SA");
        ba.setSkala(BeurteilungConfigServiceDatabase.STANDARD_SKALA);
        ba.setSubBeurteilungen(sub);
        conf.add(ba);
        return conf;
    }

    /**
     * Builds a grade of user 1 in art "SA", given by teacher idLk, with the symbol and percent
     * passed in.
     */
    static BeurteilungDTO beurt(int idLk, String note, double proz) {
        BeurteilungDTO b = new BeurteilungDTO();
        b.setIdLk(idLk); b.setIdUser(1); b.setBeurteilungsart("SA"); b.setNote(note); b.setProzent(proz);
        return b;
    }

    @Test
    void sumsWeighTheItemsPerTeacherAndTheTeachersByTheirShare() {
        KlassenInfoDTO ki = new KlassenInfoDTO(10, "1A", 1, "M", "A", "B", "", null, null, null, Semestrierung.GanzesJahr, "");
        ki.setUnterrichtendeLehrer(List.of(new LehrerInfoDTO(1, 10, "B", "A", 1), new LehrerInfoDTO(2, 20, "C", "D", 3), new LehrerInfoDTO(3, 30, "E", "F", 5)));
        AlleBeurteilungenDTO a = new AlleBeurteilungenDTO(ki, true, Semestrierung.GanzesJahr, schema(""), "");
        StudentDto s = new StudentDto(1, 10, "N", "V", "n", "", 0, "");
        a.setStudentsHash(java.util.Map.of(1, s));
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO(5, 20, "SA", "", "SA", "", 2, null, null, null, false, false, null, null, null, null);
        a.setKlassenBeurteilungen(java.util.Map.of(5, kb));
        BeurteilungDTO zelle = beurt(20, "1", 90); zelle.setIdKlassenbeurteilung(5);
        a.setBeurteilung(zelle);
        a.setBeurteilung(beurt(20, "4", 60));
        a.setBeurteilung(beurt(10, "2", 80));
        // The excused "*" and the empty grade add nothing, so teacher 10 stays at the 80 % of the
        // single "2".
        a.setBeurteilung(beurt(10, "*", 0));
        a.setBeurteilung(beurt(10, "", 0));
        // teacher 10: 80 %; teacher 20: (2*90 + 60) / 3 = 80 % (the column weighs 2); teacher 30 has nothing and does not count
        assertEquals(0.8, s.getErgebnisseNachLehrern().get(10).getProzent(), 1e-9);
        assertEquals(0.8, s.getErgebnisseNachLehrern().get(20).getProzent(), 1e-9);
        assertEquals(0.0, s.getErgebnisseNachLehrern().get(30).getProzent());
        // Both counted teachers stand at 80 %, so the overall result is 80 % whatever their shares
        // are.
        assertEquals(0.8, s.getErgebnis().getProzent(), 1e-9);

        // With the column weighed 0 the 90 % cell drops out and teacher 20 falls to the 60 % of
        // the "4". Equal shares then give (80 + 60) / 2 = 70 %, which the scale grades "3". The
        // column is registered again and the sums are recomputed before the result is read.
        a.defineGewichtungLehrer(20, 1);
        kb.setGewichtung(0);
        a.addKlassenbeurteilung(kb);
        a.recalcSum();
        assertEquals((0.8 + 0.6) / 2, s.getErgebnis().getProzent(), 1e-9, "new weights: column 0, teacher 20 share 1");
        assertEquals("3", s.getErgebnis().getNote());

        // the per-teacher sum columns are shown but not counted
        new BeurteilungService(TestDatabase.createEntityManager(), null).calcSummenModus(a);
        a.recalcSum();
        assertEquals((0.8 + 0.6) / 2, s.getErgebnis().getProzent(), 1e-9);
        // Removing the weight-0 column leaves 70 %, since its cell already counted for nothing.
        a.remove(kb);
        assertEquals(0.7, s.getErgebnis().getProzent(), 1e-9);
    }

    @Test
    void theGradeScaleGivesSymbolsAndPercents() {
        BeurteilungsartDTO ba = schema("").getBeurteilungsartHash().get("SA");
        // 87.5 is the lowest percent asserted to give "1", 87.4 gives "2", and a negative percent
        // gives no symbol.
        assertEquals("1", ba.getSymbol(87.5));
        assertEquals("2", ba.getSymbol(87.4));
        assertEquals("5", ba.getSymbol(0));
        assertEquals("", ba.getSymbol(-1));
        assertEquals(81.25, ba.getProz("2"));
        // "+" and "-" move the plain 81.25 of "2" by 3.125 points up or down, "2-3" gives 75, and
        // a symbol outside the scale gives null.
        assertEquals(84.375, ba.getProz("+2"));
        assertEquals(78.125, ba.getProz("2 -"));
        assertEquals(75.0, ba.getProz("2-3"));
        assertEquals(25.0, ba.getProz("5"));
        assertNull(ba.getProz("7"));
        assertEquals("2", ba.getBewertung("2").getSymbol());
        assertNull(ba.getBewertung("x"));

        EntityManager em = TestDatabase.createEntityManager();
        BeurteilungService bs = new BeurteilungService(em, TestDatabase.transactionOf(em));
        BeurteilungDTO b = beurt(1, null, 0);
        // changeBeurt accepts a percent with "%", a grade symbol, or an input starting with "*",
        // which becomes the note "*". A word not on the scale returns a message that is not ok.
        assertTrue(bs.changeBeurt(b, "87.5%", ba).msg.isOk());
        assertEquals("1", b.getNote());
        bs.changeBeurt(b, "2-3", ba);
        assertEquals(75.0, b.getProzent());
        bs.changeBeurt(b, "*entschuldigt", ba);
        assertEquals("*", b.getNote());
        assertFalse(bs.changeBeurt(b, "gut", ba).msg.isOk());
        bs.changeBeurt(b, "", ba);
        assertNull(b.getNote());
        bs.changeBeurt(b, "2", ba);
        bs.changeBeurt(b, null, ba);
        assertNull(b.getNote(), "no input clears the grade as an empty one does");
    }

    @Test
    void semestersSelectTheDatesAndTheCurrentSemester() {
        // The school year has a semester split date between its start and end.
        KlassenInfoDTO ki = new KlassenInfoDTO(1, "1A", 1, "M", "A", "B", "", GradeBookData.d("2025-09-01"), GradeBookData.d("2026-07-01"),
                GradeBookData.d("2026-02-01"), Semestrierung.NichtSemestriert, "");
        // Winter takes dates before the split and summer dates after it. A date past the end of
        // the year fails, and a null date fits.
        assertTrue(ki.fitsDate(GradeBookData.d("2026-01-31"), Semestrierung.Wintersemester));
        assertFalse(ki.fitsDate(GradeBookData.d("2026-03-01"), Semestrierung.Wintersemester));
        assertTrue(ki.fitsDate(GradeBookData.d("2026-03-01"), Semestrierung.Sommersemester));
        assertFalse(ki.fitsDate(GradeBookData.d("2026-08-01")));
        assertTrue(ki.fitsDate(null, Semestrierung.Sommersemester));
        // For a class not split into semesters, both the current-semester choice and the changing
        // choice fall back to the whole year.
        assertEquals(Semestrierung.GanzesJahr, BeurteilungService.adaptSemestrierung(Semestrierung.AktuellesSemester, ki));
        assertEquals(Semestrierung.GanzesJahr, BeurteilungService.adaptSemestrierung(Semestrierung.wechselnd, ki));
        ki.setSemestrierung(Semestrierung.Wintersemester);
        // Once the class counts by semesters, the current semester follows today's date, so this
        // assert depends on the clock.
        assertEquals(Semestrierung.Sommersemester, BeurteilungService.adaptSemestrierung(Semestrierung.AktuellesSemester, ki), "today is after 2026-02-01");
    }

    @Test
    void partsOfAnArtAreParsedEnforcedAndRecalculated() {
        // Surrounding blanks, a leading "!" and a trailing "*" are stripped from the name. The
        // factor in brackets takes a decimal comma, and a part without brackets weighs 1.
        SubBeurteilung p = new SubBeurteilung(" !Praxis (2,5)* ");
        assertEquals("Praxis", p.getName());
        assertEquals(2.5, p.getFaktor());
        assertEquals(1.0, new SubBeurteilung("Theorie").getFaktor());
        // Only parts marked with "!" before or after the name are enforced, and both ";" and ","
        // separate parts.
        assertEquals(List.of("Praxis", "Labor"), BeurteilungDTO.erzwungeneBeurteilung("Theorie (2);!Praxis,Labor!"));

        BeurteilungsconfigDTO conf = schema("Theorie (2),!Praxis");
        EntityManager em = TestDatabase.createEntityManager();
        BeurteilungService bs = new BeurteilungService(em, TestDatabase.transactionOf(em));
        BeurteilungDTO b = beurt(1, null, 0);
        BeurteilungDTO theorie = beurt(1, "2", 80); theorie.setGewicht(2); theorie.setFragetext("Theorie (2.0)");
        BeurteilungDTO praxis = beurt(1, "5", 40); praxis.setFragetext("Praxis (1.0)");
        b.getSubBeurteilungen().addAll(List.of(theorie, praxis));
        theorie.setParent(b); praxis.setParent(b);
        // recalc weighs the parts by their weights: (2*80 + 1*40) / 3 = 66.67 %, graded "3".
        bs.recalc(b, conf);
        assertEquals(200.0 / 3, b.getProzent(), 1e-9);
        assertEquals("3", b.getNote());
        bs.setMissingBewertung(b, conf);
        assertTrue(b.isFehlendeUnterbeurteilung(), "the enforced part Praxis is below 50 %");
        // A fresh parent whose parts have no parent link gets the same flag through mark, which
        // also marks Praxis itself as enforced.
        BeurteilungDTO markiert = beurt(1, null, 0);
        markiert.getSubBeurteilungen().addAll(List.of(theorie, praxis));
        markiert.mark(conf);
        assertTrue(markiert.isFehlendeUnterbeurteilung());
        assertTrue(praxis.isErzwungen());

        // an excused part does not count, and a part with an online test is not dropped
        bs.changeBeurt(praxis, "*", conf.getBeurteilungsartHash().get("SA"));
        // Excusing Praxis through changeBeurt recomputes its parent b from Theorie alone, which
        // gives 80 %.
        assertEquals(80.0, b.getProzent(), 1e-9);
        // Setting the two-part art creates two sub-columns, and the second one is tied to activity
        // 9.
        KlassenBeurteilungDTO kb = new KlassenBeurteilungDTO();
        kb.setBeurteilungsart(conf.getBeurteilungsartHash().get("SA"));
        kb.getSubKlassenbeurteilungen().get(1).setIdActivity(9);
        // Switching to an art that has only Theorie returns a non-empty message, and both
        // sub-columns stay.
        assertNotEquals("", kb.setBeurteilungsart(schema("Theorie").getBeurteilungsartHash().get("SA")));
        assertEquals(2, kb.getSubKlassenbeurteilungen().size());
    }
}
