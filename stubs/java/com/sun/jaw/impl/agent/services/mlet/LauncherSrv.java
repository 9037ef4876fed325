// Stand-in for the agent framework's M-Let launcher service (no registry serves the
// framework); written from this agent's callers.
package com.sun.jaw.impl.agent.services.mlet;

import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.File;
import java.util.Arrays;

/**
 * Loads every M-Let file (*.html) of its path (a folder) through the M-Let service, each in a
 * thread of its own thread group. Without an M-Let service given, it uses the one registered
 * as "domain:com.sun.jaw.impl.agent.services.mlet.MLetSrvMO".
 */
public class LauncherSrv {

    private Framework cmf;
    private MLetSrv mletSrv;
    private String path;
    private ThreadGroup group = new ThreadGroup("M-Let launcher");

    public LauncherSrv() {
    }

    public LauncherSrv(MLetSrv mletSrv) {
	this.mletSrv = mletSrv;
    }

    public LauncherSrv(MLetSrv mletSrv, String path) {
	this.mletSrv = mletSrv;
	this.path = path;
    }

    public void initCmf(Framework cmf, ObjectName name, boolean permanent, ModificationList mods)
	throws InstanceAlreadyExistException {
	this.cmf = cmf;
	cmf.addObject(this, name);
    }

    public String getPath() {
	return path;
    }

    public void setPath(String path) {
	this.path = path;
    }

    public ThreadGroup getThreadGroup() {
	return group;
    }

    /** Starts the loading threads and returns; a missing folder loads nothing. */
    public void performLaunch() throws ServiceNotFoundException {
	MLetSrv mlet = mletSrv;
	if (mlet == null) {
	    try {
		mlet = (MLetSrv) cmf.retrieveObject(new ObjectName(cmf.getDomain(),
				"com.sun.jaw.impl.agent.services.mlet.MLetSrvMO"));
	    }
	    catch (InstanceNotFoundException x) {
		throw new ServiceNotFoundException("no M-Let service");
	    }
	}
	File[] files = path == null ? null : new File(path).listFiles();
	if (files == null)
	    return;
	Arrays.sort(files);
	for (int i = 0; i < files.length; i++) {
	    if (!files[i].getName().toLowerCase().endsWith(".html") || !files[i].isFile())
		continue;
	    final MLetSrv m = mlet;
	    final String url = files[i].toURI().toString();
	    new Thread(group, new Runnable() {
		public void run() {
		    try {
			m.performLocalLoadURL(url);
		    }
		    catch (ServiceNotFoundException x) {
			Debug.printException(x);
		    }
		}
	    }, "M-Let " + files[i].getName()).start();
	}
    }
}
