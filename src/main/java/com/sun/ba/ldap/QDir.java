/*
 * Accepts LDAP connections on a configurable port and hands each one to a QDirCnx worker, wiring
 * them to the management framework's event dispatcher. initCmf must run first: it registers this
 * bean, looks up the QEventDispatcher and reads the port, which performStart and addQDirListener
 * depend on. performStart launches the listener thread, whose run opens the ServerSocket through
 * performInitDir and starts one thread per accepted socket in a shared ThreadGroup. setPort closes
 * the socket, so the accept loop catches a SocketException, interrupts every connection thread and
 * reopens on the new port.
 */
package com.sun.ba.ldap;

import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.events.QDirEvent;
import com.sun.ba.events.QDirListener;
import com.sun.ba.events.internal.QEventDispatcher;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.Modification;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.Serializable;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <h3> A class for managing:</h3>
 * A Ldap Directory server.
 *
 */
public class QDir implements QConstants, Serializable, Runnable {

  /** The Common Management Framework object */
  private Framework cmf;
  /** The Event dispatcher */
  private QEventDispatcher dispatcher;
  /** The port */
  private Integer port;
  /** The DN */
  private String dn;
  /** The main socket */
  private ServerSocket mainSocket;


  /**
   * The Qdir's objectName
   */
  private ObjectName name;

  /**
   * The threads List
   */
  private Vector threadList = new Vector();

  /**
   * The listening thread
   */
  private Thread dirThread;


  
  /*
   * initCmf
   *
   * Init
   *
   **/
  public void initCmf(Framework aCmf, 
                      ObjectName aName,
                      boolean persistent, ModificationList properties) 
         throws 
            IllegalAccessException, 
            ServiceNotFoundException, 
            InstanceAlreadyExistException {

    // The dispatcher is looked up under an ObjectName built from the framework's domain and the
    // dispatcher class name. Properties are scanned case-insensitively for "port"; if several
    // match, the last one wins, and its value must be an Integer or the cast throws.
    try {
	// saving mobject server interface
	cmf = aCmf;

	// saving objectName
	name = aName;

	// register into the Common Management Framework
	QDebug.println(134217728,"QDir: InitCmf ");
	cmf.addObject(this,aName);

        // Get Event Dispatcher
        ObjectName dispatcherName = 
            new ObjectName(cmf.getDomain(), 
                           "com.sun.ba.events.internal.QEventDispatcher");

        dispatcher = (QEventDispatcher)
	             cmf.getMoRepSrvIf().retrieve(dispatcherName);
        QDebug.println(134217728, "QDir: dispatcher = " + dispatcher);

        // Get Properties
        for(Enumeration props =  properties.elements(); props.hasMoreElements();) {
            Modification mod = (Modification)props.nextElement();
            String propName = mod.getProperty();
            if(propName.equalsIgnoreCase("port")) {
                port = (Integer)(mod.getValue());
            }
        }
    } catch (Exception anException) {

	throw anException; // the framework prints it and fails the creation

    }
}

  /**
   * add a new QDirListener.
   *
   */
  public void addQDirListener(QDirListener qDirl) {
      QDebug.println(134217728, "QDir : Entering addQDirListener");
      // Before initCmf has found a dispatcher, the listener is dropped without any error.
      if(dispatcher != null)
      {
          dispatcher.addListener(qDirl, QDirEvent.class);
      }
  }

  /**
   * remove a QDirListener.
   *
   */
  public void removeQDirListener(QDirListener qDirl) {
      QDebug.println(134217728, "QDir : Entering removeQDirListener");
      if(dispatcher != null)
      {
          dispatcher.removeListener(qDirl, QDirEvent.class);
      }
  }


    /**
     * binded Attribute Modification
     *
     */

    public void setPort(Integer aPort) {
	// A null aPort throws here; an equal value changes nothing. A new value closes the socket: a
	// live listener thread reopens on the new port from its SocketException handler, while a
	// thread that has already ended is started again.
	if (!aPort.equals(this.port)) {
	    this.port = aPort;
            performUnbind();
            // a listener that could not bind its port has ended: start it on the new one
            if (dirThread != null && !dirThread.isAlive()) performStart();
        }
    }

    public Integer getPort() {
	return this.port;
    }

    /**
     * Attribute Modification - dn
     *
     */
    public void setDN(String aDN) {
        this.dn = aDN;
    }

    public String getDN() {
	return this.dn;
    }



    /**
     * Perform Unbinding
     *
     */
    public void performUnbind() {
        
	QDebug.println(134217728, "QDir: Unbinding ...");
        // Nothing is done when no socket has been opened yet or run has already cleared it.
        if(mainSocket != null) {
            try { mainSocket.close(); } catch (Exception e) {} // ends the accept(); an interrupt does not
        }
    }



    /**
     * Initialise the directory Listener
     */
     public void performInitDir()
     {
        QDebug.println(134217728, "QDir: Initialization ...");
        // With no port set, no socket is opened.
        if(port != null)
        {
            try {
                QDebug.println(134217728,
                               "QDir: Listening on Server Socket : " + port);
                mainSocket = new ServerSocket(port.intValue());

            }
            catch (BindException ex)
            {
                // report the failure
                QExceptionList ql = new QExceptionList();
                ql.printf("Unable to start LDAP replication slave on port {0}\n", port.toString());
                ql.print();

                // performInitDir is called from run on dirThread itself, so this ends the listener
                // thread; a later setPort with a different port starts a new one.
                dirThread.stop();
            }
            catch (Exception ex)
            {
                QDebug.printException(ex);
                dirThread.stop();
            }
        }
     }

    /**
     * Perform Starting
     *
     */
    public void performStart() {

        // Each call creates a new thread and replaces the reference kept in dirThread.
        dirThread = new Thread(this, "QdirThread");
	dirThread.start();
    }

    /**
     * run Method
     *
     */
    public void run() {

        // Ensure Port is set
        setPort(port);

	// Initialize
	performInitDir();

        // Every connection thread joins this group, so one enumerate call can reach them all when
        // the socket fails.
        ThreadGroup tg = new ThreadGroup("QDirCnxThreads");
	for (;;) {
            try {
		    for(;;) {
	                QDebug.println(134217728, "QDir: Waiting for a Connect ...");
			try {

		            // Blocks until a client connects; closing mainSocket from performUnbind makes
		            // this throw SocketException.
		            Socket acceptSocket = mainSocket.accept();
	                    QDirCnx cnx = new QDirCnx(acceptSocket,dispatcher,this,name);
                        new Thread(tg, cnx).start();
		    }
                    catch (SocketException ex) {
                        try { 
                            mainSocket.close(); 
                        }
                        catch (Exception e) {}

                        mainSocket = null;
                        // activeCount is only an estimate, so the loop uses the count that
                        // enumerate actually filled.
                        Thread listOfThreads[] = new Thread[tg.activeCount()];
                        int count = tg.enumerate(listOfThreads);
                        for(int i = 0; i < count; i++) {
                            QDebug.println(134217728, "Stoping thread " + 
                                           listOfThreads[i]);
                            listOfThreads[i].interrupt();
                        }
                        // Reopens on the current port. Example: running on 389, setPort(1389)
                        // closes the socket, accept throws, open connections are interrupted and a
                        // new socket is opened on 1389.
                        performInitDir();
                    }
		}
            }

	    catch (Exception anException) {

		// Any other exception is logged and the outer loop re-enters the accept loop.
		QDebug.printException(anException);

            }

        }
    }
}
