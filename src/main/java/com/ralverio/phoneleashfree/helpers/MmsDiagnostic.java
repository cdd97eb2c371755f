package com.ralverio.phoneleashfree.helpers;

/**
 * Per-MMS diagnostic values kept in memory while an MMS is forwarded.
 *
 * <p>Fields default to null / 0 / -1 so consumers can tell "never populated"
 * from "populated with empty result".
 */
public class MmsDiagnostic {
    public String type = null;
    public long dateSent = 0;
    public String ctL = null;
    /**
     * -1 means the count was never taken. 0 means it was taken and nothing was found.
     */
    public int addrCount = -1;
    public int partsCount = -1;
    public String mId = null;
    public String ctT = null;
    public int retryAttempts = 0;

    public String prevMmsDeltaJson = null;

    // Forward path that started the forward (see PLConstants.FORWARD_SOURCE_*).
    public String forwardSource = null;
    // -1 = not set.
    public long ageAtAlarmSecs = -1;

    // Null = no diagnostic taken.
    public String noReplyReason = null;
}
