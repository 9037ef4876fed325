/*
 * Listener contract whose one method receives a QDirEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QDirListener extends EventListener {
	public void handleQDirEvent(QDirEvent ev);
}
