package com.sun.ba.security;

import com.sun.ba.common.QExceptionList;

/**
 * Thrown by Crypt.decrypt when the data was not encrypted with the given key.
 */
public class InvalidKeyException extends QExceptionList {

    public InvalidKeyException() {
	printf("Invalid key.\n");
    }
}
