/*
 * Samples a byte count for each class name in a chosen list at a fixed interval and queues each
 * round as one int array in a FIFO that clients drain with getBufferedStats. A background thread
 * does the polling. It takes the list and FIFO under the object's lock, asks the active
 * configuration for each name's parent, and fetches statistics through getClassStats0. Every
 * public operation calls performPing to record activity. If no ping arrives within statTimeout,
 * the thread unregisters this object from the framework and ends. Class-removal events blank
 * matching list entries so the positions of the other entries stay the same.
 */
package com.sun.ba.stats.internal;

import com.sun.ba.common.ClassParent;
import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QInterface;
import com.sun.ba.events.QClassEvent;
import com.sun.ba.events.QClassListener;
import com.sun.ba.events.QClassRemovedEvent;
import com.sun.ba.stats.QClassStats;
import com.sun.ba.stats.QStatsInterface;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class QStatsThread extends QStatsInterface implements Runnable, QConstants, QClassListener {
   //-------------------------------------------------------------
   //
   //  Constants
   //
   //-------------------------------------------------------------
   private static final int statLength = 100;
   /**
    * Lower bound for statTimeout, in milliseconds.
    */
   private static final int defaultStatTimeout = 600000;
   
   //-------------------------------------------------------------
   //
   //  Attributes
   //
   //-------------------------------------------------------------
   private ObjectName name;
   /**
    * Milliseconds the poller sleeps between samples.
    */
   private int statPeriod = 1000;
   /**
    * Milliseconds allowed without a ping before the poller deletes this object.
    */
   private long statTimeout = defaultStatTimeout;
   private Thread statThread;
   /**
    * Holds QClassName entries, or null for removed classes. Index i is also the slot of that
    * class's count in each sampled array.
    */
   private Vector statList = new Vector();
   private QFifo statFifo;
   /**
    * Set by performPing and compared with the current time in run's loop condition.
    */
   private long lastPing;
   
   //--------------------------------------------
   //
   //  CMF operations
   //
   
   public void
   initCmf(Framework cmf, ObjectName name) throws InstanceAlreadyExistException, InstanceNotFoundException {
      super.initCmf(cmf, name);
      this.name = name;
      // Registers for class events so handleQClassEvent is called when a class is removed.
      activeConf.addQClassListener(this);
   }
   
   public void
   deleteCmf() {
      // Stopping the poller first means no more samples are queued after the listener is removed.
      performStopBuffering();
      activeConf.removeQClassListener(this);
   }
   
   public void
   performPing() {
      // Restarts the inactivity countdown used by run.
      lastPing = System.currentTimeMillis();
   }
   
   public synchronized void
   handleQClassEvent(QClassEvent clevent) {
      if (clevent instanceof QClassRemovedEvent) {
         // Remove statistics
         QClassName clname = clevent.getTarget().getDName();
         
         QDebug.println(33554432, "QStatsThread.handleQClassEvent(): clname = "+clname);
         
         int i;
         QClassName tmpClname;
         for (i = 0; i < statList.size(); i++) {
            tmpClname = (QClassName)statList.elementAt(i);
            
            QDebug.println(33554432, "QStatsThread.handleQClassEvent(): statList["+i+"] = "+tmpClname);
            
            if (clname.equals(tmpClname)) {
               // Nulls the entry instead of removing it, so the list keeps its size and the
               // indexes of later entries do not shift. Only the first match is cleared.
               statList.setElementAt(null, i);
               break;
            }
         }
      }
   }
   
   //--------------------------------------------
   //
   //  Statistics operations
   //
   
   public void
   performStartBuffering() {
      performPing();
      
      // The FIFO is sized from the current list length. Setting the list first gives it the right
      // width.
      if (statFifo == null)
         statFifo = new QFifo(statLength, statList.size());
      
      if (statThread == null) {
         // Created only once. run clears this field itself when it times out, so a later call
         // starts a new thread.
         statThread = new Thread(this, "BM Statistics polling thread");
         statThread.start();
      }
   }
   
   public void
   performStopBuffering() {
      performPing();
      
      if (statThread != null) {
         // The FIFO is destroyed after the thread is stopped, so queued samples are discarded.
         statThread.stop();
         statThread = null;
      }
      
      if (statFifo != null) {
         statFifo.destroy();
         statFifo = null;
      }
   }
   
   public synchronized void
   setBufferedClassList(java.util.Vector clnameArr) {
      performPing();
      
      QDebug.println(33554432, "QStatsThread: setBufferedClassList()");
      
      synchronized (this) {
         statList.removeAllElements();
         QClassName clname;
         for (int i = 0; i < clnameArr.size(); i++) {
            // Elements that are not QClassName are skipped without notice.
            if (clnameArr.elementAt(i) instanceof QClassName) {
               clname = (QClassName)clnameArr.elementAt(i);
               
               QDebug.println(33554432, "QStatsThread: setBufferedClassList(): clname = "+clname);
               
               statList.addElement(clname);
            }
         }
      }
      
      // An existing FIFO is replaced by one matching the new list length, which drops queued
      // samples. If none exists, performStartBuffering creates it later.
      if (statFifo != null) {
         synchronized (statFifo) {
            statFifo.destroy();
            statFifo = null;
            statFifo = new QFifo(statLength, statList.size());
         }
      }
   }
   
   public void
   setPollingInterval(int millis) {
      // First reset the timeout countup
      performPing();
      
      // The statistics timeout must be at least
      // the default value, i.e. at least ten minutes
      statPeriod = millis;
      // For example, 1000 ms gives max(600000, 2000) = 600000, and 400000 ms gives 800000.
      statTimeout = Math.max(defaultStatTimeout, statPeriod * 2);
      
      // Then interrupt the thread, so it can eventually wake up
      if (statThread != null)
         statThread.interrupt();
   }
   
   public QStatsBuffer
   getBufferedStats() throws InterruptedException {
      performPing();
      
      try {
         // Returns null when buffering has not started or has been stopped.
         if (statFifo != null)
            return statFifo.read(1);
         else
            return null;
      }
      catch(Throwable t) {
         QDebug.printThrowable(t);
         // Interruption is passed to the caller. Any other failure is logged and reported as null.
         if (t instanceof java.lang.InterruptedException)
            throw (java.lang.InterruptedException)t;
         else
            return null;
      }
   }
   
   //-------------------------------------------------------------
   //
   //  Internal methods
   //
   //-------------------------------------------------------------
   public void
   run() {
      int[] numBytes;
      QFifo fifo;
      while (true) {
         try {
            // With the default timeout and a 1000 ms period, about 600 samples are taken after the
            // last ping before the loop ends.
            while (System.currentTimeMillis() - lastPing < statTimeout) {
               synchronized (this) {
                  // The array size and the FIFO of that width are read under the lock. Entries
                  // that have no parent, have an unknown type or throw are left at 0.
                  numBytes = new int[statList.size()];
                  // A local copy is taken under the lock, so the array is written to the FIFO that
                  // matched its width even if setBufferedClassList replaces statFifo meanwhile.
                  fifo = statFifo;
                  QClassName clname;
                  QClassStats stats;
                  for (int i = 0; i < numBytes.length; i++) {
                     clname = (QClassName)statList.elementAt(i);
                     ClassParent defPar = activeConf.performGetClParent(clname);
                     
                     if (defPar == null)
                        continue;
                     
                     try {
                        stats = null;
                        if (defPar instanceof QClass) {
                           QClass qclass = (QClass)defPar;
                           // Statistics are fetched under the parent's name, not the listed name.
                           clname = qclass.getDName();
                           stats = getClassStats0(clname, qclass.getIfHandle(), qclass.getHandle());
                        }
                        else if (defPar instanceof QInterface) {
                           QInterface qintf = (QInterface)defPar;
                           clname = qintf.getDName();
                           // Interfaces pass their handle with a fixed constant as the third
                           // argument.
                           stats = getClassStats0(clname, qintf.getHandle(), 65534);
                        }
                        else
                           continue;
                        
                        numBytes[i] = stats.getNumBytes();
                     } catch (QExceptionList eL) {
                        QDebug.printException(eL);
                     }
                  }
               }
               
               // Written outside the lock, so callers of synchronized methods are not held up by
               // the FIFO write.
               fifo.write(numBytes);
               // An interrupt from setPollingInterval usually lands here. The outer loop then
               // starts over with the new period and timeout.
               Thread.sleep(statPeriod);
            }
            statThread = null;
            // The poller unregisters this object once the timeout passes without a ping.
            cmf.delObject(name);
            break;
         } catch (InterruptedException ie) {
            /* If we are interrupted during sleeping,
             * just start over and thereby refresh the
             * stats input.
             */
         } catch (InstanceNotFoundException ie) {
            // Failure to delete the object is logged and ends the thread.
            QDebug.printException(ie);
            break;
         } catch (InvocationTargetException ite) {
            QDebug.printException(ite);
            break;
         }
      }
   }
}
