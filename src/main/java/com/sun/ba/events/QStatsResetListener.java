/*
 * Listener contract whose one method receives a QStatsResetEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QStatsResetListener extends EventListener {
	public void handleQStatsResetEvent(QStatsResetEvent ev);
}
