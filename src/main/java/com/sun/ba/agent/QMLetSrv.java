/*
 * Extends the M-Let loader so that each MBean loaded from a URL is matched to a name in the linked
 * QLauncherSrv's pool, and that name is registered there as a QoS bean. Load errors found in the
 * result are printed rather than thrown.
 */
package com.sun.ba.agent;

import com.sun.ba.common.QDebug;
import com.sun.jaw.impl.agent.services.mlet.MLetSrv;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

public class QMLetSrv extends MLetSrv
                      implements Serializable {

  private Framework cmf;
  private QLauncherSrv launchSrv;

  public void initCmf(Framework cmf, ObjectName objectName, boolean permanent,
                      ModificationList modifications)
    throws InstanceAlreadyExistException {
    super.initCmf(cmf, objectName, permanent, modifications);
    this.cmf = cmf;
  }

  public QLauncherSrv getQLauncherSrv() {
    return launchSrv;
  }

  public void setQLauncherSrv(QLauncherSrv launchSrv) {
    this.launchSrv = launchSrv;
  }

    /**
     * Delegates to the string form, so URL loads follow the same registration path.
     */
    public Vector performLocalLoadURL(URL url)
        throws ServiceNotFoundException {
	
	return performLocalLoadURL(url.toString());
    }
    
  public Vector performLocalLoadURL(String urlstr)
      throws ServiceNotFoundException {
    Vector result = super.performLocalLoadURL(urlstr);
    // With no linked launcher, the result comes back untouched.
    if (launchSrv != null) {
      for (int i = 0; i < result.size(); i++) {
        Object obj = result.elementAt(i);
        if (obj instanceof Throwable) {
          // Each Throwable's stack trace goes both to standard error and to the debug named pipe.
          QDebug.printf("An exception occured while loading M-Let {0}:", urlstr);
          ( (Throwable) obj).printStackTrace();
          ( (Throwable) obj).printStackTrace(QDebug.getNamedPipe());
        }
        else { //Mbeans
          // Locks the launcher, as handleFrameworkEvent does, so the pool cannot change between
          // the search and the removal.
          synchronized (launchSrv) {
            int k = 0;
            for (k = 0; k < launchSrv.lastCreatedMBeans.size(); k++) {
              ObjectName objectName = (ObjectName) launchSrv.lastCreatedMBeans.elementAt(k);
              try {
                // Matches by identity: the wanted name is the one whose registered object is this
                // very loaded object. Names no longer known to the framework are skipped.
                if (cmf.retrieveObject(objectName) == obj) {
                  launchSrv.addQoSBean(objectName);
                  break;
                }
              }
              catch (InstanceNotFoundException e) {
              }
            }
            // k equals the size only when no name matched, and then nothing is removed. A matched
            // name leaves the pool, so it cannot be claimed twice.
            if (k < launchSrv.lastCreatedMBeans.size()) {
              launchSrv.lastCreatedMBeans.removeElementAt(k);
            }
          }
        }
      }
    }

    return result;
  }

}
