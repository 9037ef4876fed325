// Stand-in: replaces the management framework's adaptor security exception
// (unchecked: callers of methods declaring it need not catch it).
package com.sun.jaw.impl.adaptor.security;

public class UnauthorizedSecurityException extends SecurityException {
    public UnauthorizedSecurityException () {
    }

    public UnauthorizedSecurityException (String message) {
	super (message);
    }
}
