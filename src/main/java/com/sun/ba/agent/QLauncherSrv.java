/*
 * Extends the M-Let launcher so it keeps a list of QoS bean names for the MBeans it loads, starts
 * them together, and stops and deletes them when the service leaves the framework. It links itself
 * to a QMLetSrv so that the loader can call addQoSBean. It also listens to framework events to
 * fill lastCreatedMBeans, a pool of names that QMLetSrv matches against the objects it loads.
 * initCmf must run before the QoS bean methods, because it sets cmf and activeConf.
 */
package com.sun.ba.agent;

import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.config.QDynamicConf;
import com.sun.jaw.impl.agent.services.mlet.LauncherSrv;
import com.sun.jaw.impl.agent.services.mlet.MLetSrv;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.cmf.FrameworkEvent;
import com.sun.jaw.reference.agent.cmf.FrameworkListener;
import com.sun.jaw.reference.agent.services.ActivatableIf;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class QLauncherSrv extends LauncherSrv
                          implements Serializable,
                                     FrameworkListener,
                                     QConstants {

  private ObjectName objectName;
  private Framework cmf;
  private MLetSrv mletSrv;
  private QDynamicConf activeConf;
  /**
   * Names of the tracked QoS beans in the order they were added; addQoSBean and removeQoSBean keep
   * this list in step with the load and save registrations in activeConf.
   */
  private Vector qbeans = new Vector();

  private static final String sccs_id =
    "@(#)QLauncherSrv.java 1.13 99/01/11 SMI";

  /**
   * Names reported by type 1 framework events that no load has claimed yet. QMLetSrv removes each
   * name it matches, and type 2 events also remove names. All access synchronizes on this
   * launcher.
   */
  Vector lastCreatedMBeans = new Vector();

  public QLauncherSrv() {
  }

  public QLauncherSrv(MLetSrv mletSrv) {
    super(mletSrv);
    this.mletSrv = mletSrv;
    // Links the loader back to this launcher so that its URL loads can register QoS beans here.
    if (mletSrv instanceof QMLetSrv) {
      ( (QMLetSrv) mletSrv).setQLauncherSrv(this);
    }

  }

  public QLauncherSrv(MLetSrv mletSrv, String urlstr) {
    super(mletSrv, urlstr);
    this.mletSrv = mletSrv;
    if (mletSrv instanceof QMLetSrv) {
      ( (QMLetSrv) mletSrv).setQLauncherSrv(this);
    }
  }

  public void initCmf(Framework cmf, ObjectName objectName,
                      boolean permanent, ModificationList modifications)
    throws InstanceAlreadyExistException {

    super.initCmf(cmf, objectName, permanent, modifications);
    this.cmf = cmf;
    try {
      // Looked up under the framework domain and a fixed class name; if nothing is registered
      // there, the exception is only printed and activeConf keeps its previous value.
      activeConf = (QDynamicConf) cmf.
          retrieveObject(new ObjectName(cmf.getDomain(),
                                        "com.sun.ba.mo.QDynamicConfMO"));
    }
    catch (InstanceNotFoundException e) {
      QDebug.printException(e);
    }
    this.objectName = objectName;
    cmf.addFrameworkListener(this);
  }

  public void deleteCmf() {
    // Unregistering first means framework events raised by the deletions below no longer reach
    // handleFrameworkEvent, so qbeans is not trimmed while this index loop walks it.
    cmf.removeFrameworkListener(this);
    for (int i = 0; i < getNbQoSBeans(); i++) {
      try {
        try {
          // A bean that does not implement ActivatableIf throws ClassCastException here and is
          // deleted without being stopped; an active ActivatableIf bean is stopped before
          // delObject.
          ActivatableIf obj = (ActivatableIf) cmf.retrieveObject(getQoSBean(i));
          if (obj.isActive() == true) {
            obj.performStop();
          }
        }
        catch (ClassCastException e) {
        }
        cmf.delObject(getQoSBean(i));
      } //try
      catch (InvocationTargetException e) {
        QDebug.printThrowable(e.getTargetException());
      }
      catch (Exception e) {
        QDebug.printException(e);
      }
    } //for
  } //deleteCmf

  public void performStart() {
    for (int i = 0; i < getNbQoSBeans(); i++) {
      try {
        ( (ActivatableIf) cmf.retrieveObject(getQoSBean(i))).performStart();
      } //try
      catch (ClassCastException e) {
      }
      catch (Exception e) {
        QDebug.printException(e);
      }
    } //for
  } //performStart

  public void handleFrameworkEvent(FrameworkEvent evt) {
    // A type 2 event removes each named object from both the unclaimed pool and the QoS list; a
    // type 1 event appends its names to the pool for QMLetSrv to match.
    if (evt.getEventType().intValue() == 2) {
      synchronized (this) {
        Enumeration en = evt.getEventObjectNames().elements();
        while (en.hasMoreElements()) {
          ObjectName objectName = (ObjectName) en.nextElement();
          lastCreatedMBeans.removeElement(objectName);
          removeQoSBean(objectName);
        }
      }
    }
    else if (evt.getEventType().intValue() == 1) {
      synchronized (this) {
        Enumeration en = evt.getEventObjectNames().elements();
        while (en.hasMoreElements()) {
          Object objectName = en.nextElement();
          lastCreatedMBeans.addElement(objectName);
        }
      }
    }
  }

  /**
   * Launches the M-Lets, then waits for the threads of the launcher's
   * thread group, giving up as soon as one is still alive after 2 seconds.
   */
  public void performLaunch() throws ServiceNotFoundException {
    super.performLaunch();

    ThreadGroup tgroup = getThreadGroup();
    Thread th[] = new Thread[1];
    // enumerate copies at most one thread into th, so each pass looks at the group's first thread.
    // The loop ends when the group is empty, or returns early if a thread is still alive after its
    // 2-second join.
    while (tgroup.enumerate(th, false) > 0) {
      if (th[0].isAlive()) {
        try {
          th[0].join(2000);
        }
        catch (InterruptedException ie) {
          QDebug.printException(ie);
        }
        if (th[0].isAlive()) {
          return;
        }
      }
    }
    return;
  }

  public Object performGetResource(String name) {
    String path = getPath();
    URL url;

    // Makes the base URL name a directory: on a system whose separator is a slash, the path
    // /opt/mlet becomes file:/opt/mlet/.
    if (!path.endsWith(File.separator)) {
      path = path + File.separator;
    }

    try {
      url = new URL("file", "", path);
    }
    catch (MalformedURLException e) {
      QDebug.printException(e);
      return null;
    }
    QDebug.println(2097152, "resource name = " + name);
    // The loader resolves name against that base URL; a null result, or a failure while reading
    // the content, gives null.
    url = mletSrv.performGetResource(url, name);
    if (url != null) {
      try {
        return url.getContent();
      }
      catch (IOException exp) {
        QDebug.printException(exp);
        return null;
      }
    }
    else {
      return null;
    }
  }

  public void setMLetSrv(MLetSrv mletSrv) {
    this.mletSrv = mletSrv;
    if (mletSrv instanceof QMLetSrv) {
      ( (QMLetSrv) mletSrv).setQLauncherSrv(this);
    }
  }

  void addQoSBean(ObjectName objName) {
    qbeans.addElement(objName);
    activeConf.registerLoadSaveActions(objName);
  }

  void removeQoSBean(ObjectName objName) {
    activeConf.unregisterLoadSaveActions(objName);
    qbeans.removeElement(objName);
  }

  public int getNbQoSBeans() {
    return qbeans.size();
  }

  public ObjectName getQoSBean(int idx) {
    return (ObjectName) qbeans.elementAt(idx);
  }

    public static String getClassVersion() {
	return sccs_id;
    };
}
