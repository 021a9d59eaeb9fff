package letto.config.application;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Settings of the watchdog of the LTI service, stored as JSON in the config key lti_watchdog_info. */
@Getter
@Setter
@NoArgsConstructor
public class WatchdogConfig {

    /** Interval of the checks in seconds. */
    private int timeSeconds;

    /** Address the watchdog polls. */
    private String checkurl;

    public WatchdogConfig(int timeSeconds, String checkurl) {
        this.timeSeconds = timeSeconds;
        this.checkurl = checkurl;
    }
}
