/*
 * Builds its own TestsRepository and TestsServiceDatabase on one shared EntityManager and
 * UserTransaction and combines their results. It changes a test's weighting and copies it into the
 * assessment overview, counts the questions of an attempt, and checks whether a test detail
 * belongs to a test.
 */
package at.letto.tests.service;

import at.letto.beurteilung.dto.AlleBeurteilungenDTO;
import at.letto.beurteilung.dto.TestDTO;
import at.letto.tests.repository.TestsRepository;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class TestsService {
    /*
    Repositories
     */
    TestsRepository testsRepository;

    /*
    Services mit geteilter Datenbank
     */
    TestsServiceDatabase testsServiceDatabase;

    public TestsService(EntityManager em, UserTransaction utx){
        testsRepository =new TestsRepository(em,utx);
        testsServiceDatabase = new TestsServiceDatabase(em,utx);
    }

    /**
     * Only when the test is found and saved is the weighting copied into alleBeurteilungen and, if
     * recalc is set, the sum recalculated. The AtomicBoolean carries that outcome out of the
     * lambda.
     */
    public boolean changeGewichtungTest(TestDTO testDTO, AlleBeurteilungenDTO alleBeurteilungen, boolean recalc){
        AtomicBoolean erg = new AtomicBoolean(false);
        testsServiceDatabase.changeGewichtungTest(testDTO).ifPresent(t -> {
            alleBeurteilungen.setTestGewichtung(t);
            if (recalc) alleBeurteilungen.recalcSum();
            erg.set(true);
        });
        return erg.get();
    }

    public int getAnzahlFragenInTestversuch(int idTestversuch){
        // Frage wird nicht gruppiert, also immer eine Frage
        int s1 = (int)testsRepository.getAnzahlFragenOhneGruppen(idTestversuch);
        // Frage ist in einer Gruppe
        int x = testsRepository.getAnzahlFragenInGruppen(idTestversuch).stream().collect(Collectors.summingInt(Integer::intValue));
        // For example, 4 ungrouped questions plus groups with anzahl 3 and 2 give 4 + 5 = 9.
        return s1+x;
    }

    public boolean checkTestDetailInTest(int idTestDetail) {
        return testsRepository.checkTestDetailInTest(idTestDetail) > 0;
    }
}
