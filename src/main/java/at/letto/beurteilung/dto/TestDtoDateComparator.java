package at.letto.beurteilung.dto;

import java.util.Comparator;

/** Orders tests by date, tests without a date last. */
public class TestDtoDateComparator implements Comparator<TestDTO> {
    @Override
    public int compare(TestDTO a, TestDTO b) {
        if (a.getDatum() == null) return b.getDatum() == null ? 0 : 1;
        if (b.getDatum() == null) return -1;
        return a.getDatum().compareTo(b.getDatum());
    }
}
