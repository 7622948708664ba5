package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * Kind of an entitlement form field: absent, plain text or password.
 */
public enum KioskEntitlementTextType {
    /**
     * DISABLED means the field is absent, not read-only.
     */
    DISABLED,
    TEXT,
    PASSWORD
}
