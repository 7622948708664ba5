package com.raltalor.purple.android.app.purple;

/**
 * The app's raw resources, by the names the code uses.
 */
public final class PurpleResources {
    /**
     * Raw resource ids, read with Resources.openRawResource. The constants are named differently
     * from the files under res/raw.
     */
    public static final int defaultTrackingConfig = R.raw.default_tracking_config;
    public static final int EMAIL_FEEDBACK_CONFIG = R.raw.email_feedback_config;
    /**
     * The file is email_feedback_subject; the body template below is email_feedback_body.
     */
    public static final int EMAIL_FEEDBACK_SUBJECT_TEMPLATE = R.raw.email_feedback_subject;
    public static final int EMAIL_FEEDBACK_BODY_TEMPLATE = R.raw.email_feedback_body;

    private PurpleResources() {
    }
}
