package com.sun.ba.security;

import com.sun.ba.common.QExceptionList;

/**
 * Thrown when a write action is requested by a login other than the
 * policy agent's own.
 */
public class QGuestLoginException extends QExceptionList {

    public QGuestLoginException() {
	printf("This action is not authorized for a guest login.\n");
    }
}
