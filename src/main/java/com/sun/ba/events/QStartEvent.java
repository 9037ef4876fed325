/*
 * QConfigEvent subtype that forwards its source and URL to the superclass unchanged.
 */
package com.sun.ba.events;

import com.sun.ba.common.QURL;

public class QStartEvent extends QConfigEvent {
	public QStartEvent(Object source, QURL url) {
		super(source, url);
	}
}
