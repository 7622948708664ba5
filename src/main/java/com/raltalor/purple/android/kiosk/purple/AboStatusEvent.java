package com.raltalor.purple.android.kiosk.purple;

/**
 * Posted on the kiosk's event bus when the user's subscriptions changed, so screens showing what
 * the user may read show it afresh.
 */
public class AboStatusEvent {
}
