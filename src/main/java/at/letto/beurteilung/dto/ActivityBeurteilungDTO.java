package at.letto.beurteilung.dto;

import lombok.Getter;
import lombok.Setter;

/** The online test (activity) created for an assessment. */
@Getter
@Setter
public class ActivityBeurteilungDTO {
    private int idActivity;
    private boolean visible;
    private String activityName;
}
