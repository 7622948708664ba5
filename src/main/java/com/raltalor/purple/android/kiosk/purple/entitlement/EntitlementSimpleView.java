package com.raltalor.purple.android.kiosk.purple.entitlement;

/**
 * The entitlement form embedded in an issue's detail.
 */
public interface EntitlementSimpleView extends EntitlementView {
}
