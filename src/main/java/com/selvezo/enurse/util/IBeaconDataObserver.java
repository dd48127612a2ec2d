package com.selvezo.enurse.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes IBeaconPushService's events to the registered listeners, on the caller's thread (not
 * the UI thread). Registering a listener twice keeps one entry.
 */
public class IBeaconDataObserver {

	private static final IBeaconDataObserver INSTANCE = new IBeaconDataObserver();

	private final CopyOnWriteArrayList<BeaconListener> listeners = new CopyOnWriteArrayList<BeaconListener>();

	public interface BeaconListener {
		/** One line of the ranging log. */
		void refresh(String result);

		/** Upload status or error text. */
		void respError(String message);

		/** The id of the nearest elder's beacon; "0" or "" when nobody is near. */
		void onNearElderChange(String elderId);
	}

	private IBeaconDataObserver() {
	}

	public static IBeaconDataObserver getInstance() {
		return INSTANCE;
	}

	public void register(BeaconListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unRegister(BeaconListener listener) {
		listeners.remove(listener);
	}

	public void refresh(String result) {
		for (BeaconListener listener : listeners) {
			listener.refresh(result);
		}
	}

	public void checkResp(String message) {
		for (BeaconListener listener : listeners) {
			listener.respError(message);
		}
	}

	public void changeNearElder(String elderId) {
		for (BeaconListener listener : listeners) {
			listener.onNearElderChange(elderId);
		}
	}
}
