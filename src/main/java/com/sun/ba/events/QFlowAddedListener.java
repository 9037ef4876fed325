/*
 * Listener contract whose one method receives a QFlowAddedEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QFlowAddedListener extends EventListener {
	public void handleQFlowAddedEvent(QFlowAddedEvent ev);
}
