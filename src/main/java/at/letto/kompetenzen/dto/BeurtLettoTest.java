package at.letto.kompetenzen.dto;

import lombok.Getter;

/** One attempt of a pupil at a test of the teacher-class, with its points and test mode. */
@Getter
public class BeurtLettoTest {
    private final String activityName;
    private final int idVersuch;
    private final boolean finished;
    private final double punkteIst;
    private final double punkteSoll;
    private final String mode;

    public BeurtLettoTest(String activityName, int idVersuch, boolean finished, double punkteIst, double punkteSoll, String mode) {
        this.activityName = activityName;
        this.idVersuch = idVersuch;
        this.finished = finished;
        this.punkteIst = punkteIst;
        this.punkteSoll = punkteSoll;
        this.mode = mode;
    }
}
