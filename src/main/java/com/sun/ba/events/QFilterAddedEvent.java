/*
 * QFilterEvent subtype that passes its source, class and filter unchanged to its superclass.
 */
package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QFilter;

public class QFilterAddedEvent extends QFilterEvent {
	public QFilterAddedEvent(Object source, QClass qc, QFilter qf) {
		super(source, qc, qf);
	}
}
