package com.sun.ba.events;

import com.sun.ba.stats.QFlow;

import java.util.EventObject;

/**
 * The QFlowAddedEvent class provides event notifications for a new flow
 */
public class QFlowAddedEvent extends EventObject {

    private QFlow target;

    /**
     * Constructs an instance of QFlowAddedEvent with the source and the flow
     *
     * @param source       the event source
     * @param target       the flow
     */
    public QFlowAddedEvent (Object source, QFlow target)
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
