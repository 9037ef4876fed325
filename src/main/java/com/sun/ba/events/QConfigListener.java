/*
 * Listener contract whose one method receives a QConfigEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QConfigListener extends EventListener {
	public void handleQConfigEvent(QConfigEvent ev);
}
