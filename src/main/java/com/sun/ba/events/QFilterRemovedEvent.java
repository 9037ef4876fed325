/*
 * QFilterEvent subtype with no state of its own; it forwards source, class and filter upward.
 */
package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QFilter;

public class QFilterRemovedEvent extends QFilterEvent {
	public QFilterRemovedEvent(Object source, QClass qc, QFilter qf) {
		super(source, qc, qf);
	}
}
