/*
 * Listener contract whose one method receives a QFlowAccountingEvent or any subclass of it.
 */
package com.sun.ba.events;

import java.util.EventListener;

public interface QFlowAccountingListener extends EventListener {
	public void handleQFlowAccountingEvent(QFlowAccountingEvent ev);
}
