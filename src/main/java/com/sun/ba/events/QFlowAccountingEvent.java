package com.sun.ba.events;

import com.sun.ba.stats.QFlow;

import java.util.EventObject;

/**
 * The QFlowAccountingEvent class provides event notifications for the end of a flow, with its final counters
 */
public class QFlowAccountingEvent extends EventObject {

    private QFlow target;

    /**
     * Constructs an instance of QFlowAccountingEvent with the source and the flow
     *
     * @param source       the event source
     * @param target       the flow
     */
    public QFlowAccountingEvent (Object source, QFlow target)
    {
	super(source);
	this.target = target;
    }

    /**
     * Returns the target QFlow instance
     * @return the target QFlow instance
     */
    public QFlow getTarget() {
	return target;
    }
}
