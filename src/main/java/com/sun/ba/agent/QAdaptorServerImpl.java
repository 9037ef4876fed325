/*
 * Extends the HTTP adaptor server to remember, for each client-handler thread, which login
 * authenticated, so write checks and password changes can be delegated to Main. Creating a handler
 * stores an empty placeholder under the current thread, and a successful challenge response
 * replaces it with the login. checkWriteAccess looks the entry up, and deleting the handler
 * removes it. This relies on those calls running on the handler's own thread.
 */
package com.sun.ba.agent;

import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.jaw.impl.adaptor.generic.internal.ClientHandler;
import com.sun.jaw.impl.adaptor.http.AdaptorServerImpl;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class QAdaptorServerImpl extends AdaptorServerImpl
    implements QConstants {

    // Implicit CMF interface.
    private Framework cmf;
    /**
     * Keyed by thread; an empty string means that handler has not authenticated yet.
     */
    private Hashtable loginNames = new Hashtable();
    private ObjectName name;

    public void initCmf (Framework cmf,
			 ObjectName name,
			 boolean resourceCleaned,
			 ModificationList propList) throws InstanceAlreadyExistException {
	// Only a duplicate-name error propagates; any other failure is logged and swallowed.
	try {
	    this.cmf = cmf;
	    this.name = name;

	    super.initCmf (cmf, name, resourceCleaned, propList);
	}
	catch (InstanceAlreadyExistException x) {
	    QDebug.printException (x);
	    throw x;
	}
	catch (Throwable x) {
	    QDebug.printThrowable (x);
	}
    }

    public void notifyClientHandlerCreated (ClientHandler clientHandler) {
	super.notifyClientHandlerCreated (clientHandler);
	
	// Create a place-holder for the login/password to 
	// be validated.
	loginNames.put(Thread.currentThread(), "");
    }
    
    public void notifyClientHandlerDeleted (ClientHandler clientHandler) {
	// Remove place-holder from login/password validation
	loginNames.remove(Thread.currentThread());

	// Invoke super method.
	super.notifyClientHandlerDeleted (clientHandler);
    }
    
    public boolean checkChallengeResponse (String cauthstring) {
	boolean ret = super.checkChallengeResponse (cauthstring);
	
	if (ret) {
	    // Save away the login name associated with this
	    // authentication.
	    if (loginNames.containsKey(Thread.currentThread())) {
		// The login is the first space-separated token, e.g. "admin 9f3c" stores "admin"; threads
		// without a placeholder are not tracked.
		StringTokenizer st = new StringTokenizer (cauthstring, " ");
		if (st.hasMoreTokens())
		    loginNames.put(Thread.currentThread(), st.nextToken());
	    }
	}

	return ret;
    }

    public void changePassword (String newPassword) throws QExceptionList {
	Main.changePassword (this, newPassword);
    }

    /**
     * Returns false when the thread is not tracked. Otherwise Main.checkWriteAccess throws unless
     * the stored login equals the configured one, so true means access is allowed.
     */
    public boolean checkWriteAccess () throws QExceptionList {
	String user = (String) loginNames.get (Thread.currentThread());
	if (user != null) {
	    // Check if write access should be authorized.
	    Main.checkWriteAccess (user);
	    return true;
	}

	return false;
    }

    public ObjectName getObjectName () {
	return name;
    }

}
