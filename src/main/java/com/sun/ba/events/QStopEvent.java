/*
 * QConfigEvent subtype that takes only a source; its superclass always receives a null URL.
 */
package com.sun.ba.events;

public class QStopEvent extends QConfigEvent {
	public QStopEvent(Object source) {
		super(source, null);
	}
}
