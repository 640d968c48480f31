/*
 * Turns connectivity broadcasts into one of three events and calls the callbacks registered for
 * that event, passing them the event. Callbacks are kept per event, in insertion order, under a
 * key, so registering the same key again replaces the earlier callback. Broadcasts arrive only
 * after registerReceiver has been called with a context. Each broadcast rereads the active network
 * instead of reading the intent's extras.
 */
package com.selnofen.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnofen.core.async.SuccessCallback;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hears connectivity changes and calls the callbacks registered for the event that happened,
 * with that event.
 */
public class NetworkEventsReceiver extends BroadcastReceiver {

    private final Context context;
    /**
     * Guarded by this object's monitor. An event's inner map is created on its first registration
     * and stays, possibly empty, after its callbacks are unregistered.
     */
    private final Map<GenericEventType, Map<String, SuccessCallback>> callbacks =
            new EnumMap<GenericEventType, Map<String, SuccessCallback>>(GenericEventType.class);

    public NetworkEventsReceiver(Context context) {
        // Keeps the application context so the receiver does not hold on to a short-lived
        // activity. That context is used only to reach the connectivity service.
        this.context = context.getApplicationContext();
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterReceiver(Context context) {
        // Android throws IllegalArgumentException for a receiver that is not registered.
        // Swallowing it lets this method be called twice, or before registerReceiver.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException notRegistered) {
        }
    }

    public synchronized void registerCallback(GenericEventType event, String key, SuccessCallback callback) {
        Map<String, SuccessCallback> forEvent = callbacks.get(event);
        if (forEvent == null) {
            forEvent = new LinkedHashMap<String, SuccessCallback>();
            callbacks.put(event, forEvent);
        }
        forEvent.put(key, callback);
    }

    public synchronized void unregisterCallback(GenericEventType event, String key) {
        Map<String, SuccessCallback> forEvent = callbacks.get(event);
        if (forEvent != null) {
            forEvent.remove(key);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        GenericEventType event = currentEvent();
        List<SuccessCallback> toCall;
        // The callbacks are copied under the lock and called outside it. A callback may therefore
        // register or unregister callbacks without a ConcurrentModificationException, and the lock
        // is not held while callbacks run.
        synchronized (this) {
            Map<String, SuccessCallback> forEvent = callbacks.get(event);
            toCall = forEvent == null ? new ArrayList<SuccessCallback>() : new ArrayList<SuccessCallback>(forEvent.values());
        }
        for (SuccessCallback callback : toCall) {
            callback.onFinished(event);
        }
    }

    private GenericEventType currentEvent() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or a network that is not connected
        // all count as NotConnected. Any connected type other than Wi-Fi is reported as
        // ConnectedByMobile.
        if (info == null || !info.isConnected()) {
            return GenericEventType.NotConnected;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? GenericEventType.ConnectedByWiFi : GenericEventType.ConnectedByMobile;
    }
}
