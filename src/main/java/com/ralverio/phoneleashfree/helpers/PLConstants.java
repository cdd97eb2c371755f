/*
 * Collects constants shared across the app: intent actions and extras, SharedPreferences keys, MMS
 * retry timings and size limits, and command and feature values. It also holds process-wide state
 * for MMS forwarding, namely concurrent collections keyed by mid and a volatile snapshot of the
 * last forwarded incoming MMS. Because they are static fields, that state lives only in memory and
 * starts empty again whenever the process restarts.
 */
package com.ralverio.phoneleashfree.helpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PLConstants {
	
	public static final String ACTION_BACKSTOP_SCAN = "com.ralverio.phoneleashfree.BACKSTOP_SCAN";
	public static final String ACTION_DO_LICENSE_CHECK = "com.ralverio.phoneleashfree.DO_LICENSE_CHECK";
	public static final String ACTION_DO_MESSAGES = "com.ralverio.phoneleashfree.DO_MESSAGES";
	public static final String ACTION_FORWARD_MMS = "com.ralverio.phoneleashfree.FORWARD_MMS";
	public static final String ACTION_IMPLICIT = "com.ralverio.phoneleashfree.IMPLICIT";
	public static final String ACTION_MESSAGE_PROCESSED = "com.ralverio.phoneleashfree.MESSAGE_PROCESSED";

	public static final int BACKSTOP_SCAN_MAX_ROWS_PER_TICK = 50;
	/**
	 * 900000 ms is 15 minutes between backstop scans.
	 */
	public static final long BACKSTOP_SCAN_PERIOD_MS = 900000L;

	/**
	 * 10 * 1024 * 1024 = 10,485,760; the product is computed in int, which it fits, and is then
	 * widened to long.
	 */
	public static long TEN_MB = 10 * 1024 * 1024;
	public static final int MAX_MMS_SIZE = 600000;
	public static final int MAX_AWS_SIZE = 3000000;
	public static final String outgoingArrow = "\u27a5";
	/**
	 * Despite the name this is three characters: a pipe with a space on each side.
	 */
	public static final String SPECIAL_CHAR = " | ";
	public static final String AWS_URL = "https://api-gateway.example/prod/plproxylambda";
    public static final String UNKNOWN_MOBILE_NO = "Unknown";
    public static final String LOG_TAG = "PhoneLeash";
    public static final String MSG = "TXT";
    public static final String REGID_PARAM = "registration_id";

    /**
     * Has no initializer, so it holds Java's default of 0, which differs from the values 1 to 6
     * below.
     */
    public static int MESSAGE_TYPE_ALL;
    public static int MESSAGE_TYPE_INBOX = 1;
    public static int MESSAGE_TYPE_SENT = 2;
    public static int MESSAGE_TYPE_DRAFT = 3;
    public static int MESSAGE_TYPE_OUTBOX = 4;
    public static int MESSAGE_TYPE_FAILED = 5;
    public static int MESSAGE_TYPE_QUEUED = 6;

    public static int newSmsMinTimeDiff = 120000;

    // SharedPreferences keys
    public static final String lastOutgoingMmsTime = "lastOutgoingMmsTime";
    public static final String wasLastMessageMultipart = "wasLastMessageMultipart";
    public static final String MMS_QUEUE = "mmsQueue";

    public static final int MMS_MAX_RETRIES = 3;
    /**
     * Timing values suffixed _MS are milliseconds: 30000 is 30 seconds and 10000 is 10 seconds.
     */
    public static final int MMS_INITIAL_DELAY_MS = 30000;
    public static final int MMS_RETRY_DELAY_MS = 10000;
    public static final int MMS_BROADCAST_RECEIVER_DELAY = 30000;

    // Intent extras for MMS operations
    public static final String EXTRA_MMS_TID = "mms_tid";
    public static final String EXTRA_MMS_OUTGOING = "mms_outgoing";
    public static final String EXTRA_MMS_SLOT_INDEX = "mms_slot_index";
    public static final String EXTRA_MMS_CONTENT_LOCATION = "mms_content_location";
    // RCS chat message ID.
    public static final String EXTRA_RCS_MESSAGE_ID = "rcs_message_id";

    // Values for forwardSource — indicate which forward-path initiated the forward.
    public static final String FORWARD_SOURCE_ALARM = "alarm";
    public static final String FORWARD_SOURCE_RCS_NOTIFICATION = "rcs-notification";
    public static final String FORWARD_SOURCE_RCS_NUDGE = "rcs-nudge";

    // Set queue to track whether each mid has already been processed
    public static Set<String> midQueue = ConcurrentHashMap.newKeySet();

    // Mid-keyed in-memory retry counter.
    public static ConcurrentHashMap<String, Integer> mmsRetryCount = new ConcurrentHashMap<>();

    // Mid-keyed in-memory counter for consecutive empty-cursor retries.
    public static ConcurrentHashMap<String, Integer> mmsCursorEmptyRetryCount = new ConcurrentHashMap<>();

    // Snapshot of the most-recently-forwarded incoming MMS.
    // Written as a whole-object swap through the volatile field below.
    public static class Snapshot {
        public long atFwdTimeMs;
        public long dateSent;
        public String ctL;
        public int partsCount;
        public int addrCount;
        public String mId;
        public long mSize;
        public String mid;   // the mid of the snapshotted row
        public String ctT;   // may be null
    }
    /**
     * Null until the first snapshot is assigned. Snapshot's own fields are not volatile, so a
     * snapshot must be fully filled before it is assigned here and left unchanged afterwards.
     * Readers should copy the reference to a local once, since reading the field again may return
     * a newer snapshot.
     */
    public static volatile Snapshot lastForwardedIncomingSnapshot = null;

    public static final String EXTRA_COMMAND = "com.ralverio.phoneleashfree.COMMAND";
    //C2DM Request Codes
    public static int C2DM_NOTIFICATION = 91;

    // APN Request results.
    public static final int APN_ALREADY_ACTIVE = 0;
    /**
     * APN request results run from 0 to 3, and 0 means the APN was already active rather than a
     * failure.
     */
    public static final int APN_REQUEST_STARTED = 1;
    public static final int APN_TYPE_NOT_AVAILABLE = 2;
    public static final int APN_REQUEST_FAILED = 3;

    public static final String FEATURE_TYPE_OTP_ONLY = "otpOnly";
    public static final String FEATURE_TYPE_DEFAULT = "default";
    /**
     * Holds the same string "none" as USAGE_TYPE_NONE, so a stored value alone does not show which
     * axis it belongs to; only the key it sits under does.
     */
    public static final String FEATURE_TYPE_NONE = "none";
    public static final String FEATURE_ENABLE_MMS = "enableMMS";

    // SharedPreferences keys for two-axis feature management
    public static final String FEATURE_TYPE_KEY = "feature_type";
    public static final String USAGE_TYPE_KEY = "usage";
    public static final String USAGE_TYPE_PERSONAL = "personal";
    public static final String USAGE_TYPE_COMMERCIAL = "commercial";
    public static final String USAGE_TYPE_NONE = "none";

}
