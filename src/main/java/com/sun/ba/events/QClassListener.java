/*
 * Listener contract whose one method receives a QClassEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QClassListener extends EventListener {
	public void handleQClassEvent(QClassEvent ev);
}
