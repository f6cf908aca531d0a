/*
 * Keeps one process-wide flag, false by default, in an AtomicBoolean so updates are visible across
 * threads.
 */
package com.jaltatia.eap.cloudsdk;

import java.util.concurrent.atomic.AtomicBoolean;

public class LogCenter {
	private static AtomicBoolean logAll = new AtomicBoolean(false);

	public static boolean getLogAll() {
		return logAll.get();
	}

	public static void setLogAll(boolean logAll) {
		LogCenter.logAll.set(logAll);
	}
}
