/*
 * QClassEvent subtype with no state of its own; its constructor forwards source, name and class
 * upward.
 */
package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;

public class QClassModifiedEvent extends QClassEvent {
	public QClassModifiedEvent(Object source, QClassName name, QClass qc) {
		super(source, name, qc);
	}
}
