/*
 * QClassEvent subtype that passes its source, name and class unchanged to its superclass.
 */
package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;

public class QClassAddedEvent extends QClassEvent {
	public QClassAddedEvent(Object source, QClassName name, QClass qc) {
		super(source, name, qc);
	}
}
