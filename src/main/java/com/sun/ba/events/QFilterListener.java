/*
 * Listener contract whose one method receives a QFilterEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QFilterListener extends EventListener {
	public void handleQFilterEvent(QFilterEvent ev);
}
