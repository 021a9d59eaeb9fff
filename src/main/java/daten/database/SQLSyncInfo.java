package daten.database;

import java.io.Serializable;

import lombok.Getter;

/** Snapshot of the synchronisation state of a question: status, server revision and md5. */
@Getter
public class SQLSyncInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int syncStatus;
    private final int revNr;
    private final String md5;

    public SQLSyncInfo(int syncStatus, int revNr, String md5) {
        this.syncStatus = syncStatus;
        this.revNr = revNr;
        this.md5 = md5;
    }
}
