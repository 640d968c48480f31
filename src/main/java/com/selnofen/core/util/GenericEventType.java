package com.selnofen.core.util;

/**
 * The connectivity events {@link NetworkEventsReceiver} reports.
 */
public enum GenericEventType {
    ConnectedByWiFi,
    ConnectedByMobile,
    NotConnected
}
