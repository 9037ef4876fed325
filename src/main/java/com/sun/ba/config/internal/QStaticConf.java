package com.sun.ba.config.internal;

import com.sun.ba.agent.Main;
import com.sun.ba.agent.QAdaptorServerImpl;
import com.sun.ba.agent.QScheduler;
import com.sun.ba.common.ClassParent;
import com.sun.ba.common.List;
import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;
import com.sun.ba.common.QConfiguration;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QFilter;
import com.sun.ba.common.QGroup;
import com.sun.ba.common.QHost;
import com.sun.ba.common.QIfName;
import com.sun.ba.common.QInterface;
import com.sun.ba.common.QResolver;
import com.sun.ba.common.QService;
import com.sun.ba.common.QURL;
import com.sun.ba.events.QClassRemovedEvent;
import com.sun.ba.events.QConfigChangedEvent;
import com.sun.ba.events.QConfigEvent;
import com.sun.ba.events.QConfigListener;
import com.sun.ba.events.QFilterRemovedEvent;
import com.sun.ba.events.QRestartEvent;
import com.sun.ba.events.QSchedulerEvent;
import com.sun.ba.events.QStartEvent;
import com.sun.ba.events.QStopEvent;
import com.sun.ba.events.internal.QEventDispatcher;
import com.sun.ba.ldap.QDir;
import com.sun.jaw.impl.adaptor.security.UnauthorizedSecurityException;
import com.sun.jaw.impl.agent.services.scheduler.SchedulerEvent;
import com.sun.jaw.impl.agent.services.scheduler.SchedulerListener;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.NamedObject;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Manages a configuration of Quality-of-Service Management (QoSM) 
 * within the bandwidth manager.
 */
public abstract class QStaticConf extends QConfiguration 
                        implements QConstants, QConfigListener, 
                                   SchedulerListener, QResolver 
{
    /**
     * Native entry points into the kernel side; callers in this class identify interfaces, classes
     * and filters by the ints returned from getHandle and getIfHandle.
     */
    native protected void initCmf0() throws ServiceNotFoundException;
    native protected void deleteCmf0();
    /**
     * Class, class-filter and interface-status calls in this class are issued between startConfig
     * and endConfig on the same interface handle. Each caller puts endConfig in a finally block so
     * the bracket is closed even when a native call throws.
     */
    native private void startConfig(int ifIndex);
    native private void endConfig(int ifIndex);
    /**
     * The same bracketing for filter edits: applyInternal and performModifyFilter call
     * modifyFilter0 only between these two, closing with endFlConfig in a finally block.
     */
    native private void startFlConfig();
    native private void endFlConfig();
    /**
     * Used both to roll back a failed interface install and to tear an interface down; both
     * callers wrap it in a startConfig/endConfig pair.
     */
    native private void clearHierarchy(int ifIndex);
    /**
     * setupInterface does nothing further for an interface this reports as present; only absent
     * interfaces are set up.
     */
    native private synchronized boolean isInterfacePresent(QInterface iface);
    native private void addRootClass0(int ifIndex, int rate)
                                        throws QExceptionList;
    native private void modifyRootClass0(int ifIndex, int rate)
                                        throws QExceptionList;
    /**
     * The dynamic flag comes through addClassInternal. Interface installs and configuration
     * reapplies pass false, and only performAddClass and performModifyClass forward a caller's
     * value.
     */
    native private void addClass0(QClass cl, boolean dynamic)
                                        throws QExceptionList;
    native private void modifyClass0(int ifIndex, int clIndex, QClass cl)
                                        throws QExceptionList;
    native private void removeClass0(int ifIndex, int clIndex)
                                        throws QExceptionList;
    /**
     * Takes a whole batch. The array may contain null slots where addFiltersInternal found an
     * equal filter already registered.
     */
    native private void addFilters0(QFilter[] filters)
                                        throws QExceptionList;
    native private void modifyFilter0(int flIndex, QFilter fl)
                                        throws QExceptionList;
    native private void removeFilters0(QFilter[] filters)
                                        throws QExceptionList;
    native private void addClFilter0(int ifIndex, int clIndex, int flIndex)
                                        throws QExceptionList;
    native private void addClFilters0(int ifIndex, int clIndex, QClass cl)
                                        throws QExceptionList;
    native private void removeClFilter0(int ifIndex, int clIndex, int flIndex)
                                        throws QExceptionList;
    native private void removeClFilters0(int ifIndex, int clIndex)
                                        throws QExceptionList;
   
    /**
     * May throw ServiceNotFoundException as well as QExceptionList; setupInterface turns both into
     * a message naming the interface.
     */
    native private void setupIpTransparent(QInterface iface)
                            throws QExceptionList,
                                   ServiceNotFoundException;
    native private void stopIpTransparent(QInterface iface)
                                        throws QExceptionList;
    /**
     * performSetupNetFlow passes host through even when it is null and skips performCheck in that
     * case.
     */
    native private void setupNetFlow(QHost host, int port);
    native private void setInterfaceStatus(int ifIndex, byte activate) 
                                        throws QExceptionList;
    /**
     * Returns -1 for an unknown name, which performResolveProtocol turns into an
     * IllegalArgumentException.
     */
    native private int getProtoByName(String name);
       
    native protected void gcFilters() throws QExceptionList;
    /**
     * Called after a dynamic class is removed, after a failed dynamic class add, and after a
     * modification that changed a dynamic class's filters.
     */
    native protected void gcDynFilters( ) throws QExceptionList;
    native protected boolean removeTimedOutFilters(
                                    int timeout, QClass cl, QFilter [] fl) 
                                        throws QExceptionList;
    native protected boolean isClassTimedOut(
                                    int timeout, int ifIndex, int clIndex) 
                                        throws QExceptionList;
    
    /**
     * Initializes this instance of QStaticConf.
     * @param cmf the Common Management Framework we're running in
     * @param name object name identifying this instance of QStaticConf.
     * @throws IllegalAccessException
     * @throws ServiceNotFoundException
     * @throws InstanceAlreadyExistException
     */
    public void initCmf(Framework cmf, ObjectName name) 
                                    throws IllegalAccessException, 
                                           ServiceNotFoundException,
                                           InstanceAlreadyExistException
    {
        // The framework and object name are kept because the rest of the class uses them: cmf to
        // look up objects and register adaptors, name as the source name given to every
        // dispatcher.handleEvent call.
        this.cmf = cmf;
        this.name = name;
        
        // The dispatcher and scheduler are found in the framework repository under fixed
        // class-style names within the framework's domain. The casts throw ClassCastException if
        // something of another type is registered under those names.
        ObjectName dispatcherOn = new ObjectName(cmf.getDomain(), 
                 "com.sun.ba.events.internal.QEventDispatcher");
        dispatcher = (QEventDispatcher) 
                        cmf.getMoRepSrvIf().retrieve(dispatcherOn);
            
        // Subscribing this object means QStartEvent, QRestartEvent and QStopEvent sent through the
        // dispatcher reach handleQConfigEvent. The dispatcher field must be set first because
        // addQConfigListener dereferences it.
        addQConfigListener(this);
        
        ObjectName schedName = new ObjectName(cmf.getDomain(), 
                                          "com.sun.ba.mo.QSchedulerMO");
        scheduler = (QScheduler)cmf.getMoRepSrvIf().retrieve(schedName);
        
        // Scheduler events then arrive at handleScheduler, which reloads and reapplies a
        // configuration.
        scheduler._addSchedulerListener(this);
    }
    
    /**
     * Undoes the registrations of initCmf and, unless the agent runs lightweight, removes the
     * running configuration from the kernel. A failure during that stop is printed rather than
     * thrown, so the framework teardown is not interrupted.
     */
    public void deleteCmf() throws QExceptionList {

        // The same guard opens most mutators in this class. When checkAdaptor finds no adaptor,
        // the write check is skipped and the operation goes ahead.
        if (checkAdaptor())
            adaptor.checkWriteAccess();
        
        scheduler._removeSchedulerListener(this);        
        
        removeQConfigListener(this);
        
        if (!isLightweight()) {
            try {
                performStop();
            } 
            catch (QExceptionList e) {
                e.print();
            }
        }
    }

    /* All the installed dynamic filters.
     * Modifications are synchronized on this object. */
    private List dynamicFilters = new List();

    /**
     * Mutations of the dynamic list take this object's lock, the same lock held by the
     * synchronized perform* methods that reach them.
     */
    protected synchronized void addDynFilter(QFilter fl) {
        dynamicFilters.addElement(fl);
    }

    protected synchronized void removeDynFilter(QFilter fl) {
        dynamicFilters.removeElement(fl);
    }

    /**
     * Removes by filter name through the List type's own name lookup, as opposed to the
     * object-based removeDynFilter above.
     */
    protected synchronized void removeDynFilter(String flName) {
        dynamicFilters.remove(flName);
    }

    /**
     * performRemoveFilterFromClass treats a null result from this lookup as meaning that no
     * dynamic filter has that name.
     */
    protected QFilter getDynFilter(String flName) {
        return (QFilter) dynamicFilters.get(flName);
    }

    /**
     * removeFilterInternal and performModifyFilter read a -1 from find as "not in the dynamic
     * list".
     */
    public int performGetDynFilterIndex(String flName) {
        return dynamicFilters.find(flName);
    }

    /**
     * Searches the static table first and falls back to the dynamic list, so a static filter
     * shadows a dynamic one with the same name. Every name check in this class that goes through
     * getFilter sees both sets.
     */
    public QFilter getFilter(String flName) {
        QFilter fl = super.getFilter(flName);
        if (fl == null)
            return getDynFilter(flName);
        else
            return fl;
    }

    public int getNbDynFilters() {
        return dynamicFilters.size();
    }

    public QFilter getDynFilter(int index) {
        return (QFilter) dynamicFilters.elementAt(index);
    }

    /**
     * Copies the list into a fresh array under the lock, so performStop hands removeFilters0 a
     * snapshot that later list changes cannot alter.
     */
    protected synchronized QFilter[] getDynFilterArray()
    {
        QFilter[] result = new QFilter[dynamicFilters.size()];
        dynamicFilters.copyInto(result);
        return result;
    }

    /**
     * The group is validated before it is stored; if performCheck throws, super.addGroup is never
     * reached and the table is unchanged.
     */
    public void performAddGroup(QGroup g) throws QExceptionList {
        performCheck( g );
        super.addGroup( g );        
    }

    /**
     * Only the model entry is dropped; groups have no kernel counterpart in this class.
     */
    public void performRemoveGroup(String key) {
        super.removeGroup( key );
    }
    
    /**
     * As with groups, a failing performCheck leaves the service table untouched.
     */
    public void performAddService(QService s) throws QExceptionList {
        performCheck( s );
        super.addService( s );
    }

    public void performRemoveService(String key) {
        super.removeService( key );        
    }

    /**
     * Any failure in the dispatcher is logged and swallowed, so the loops in removeClassInternal
     * and removeClasses carry on through every dynamic filter.
     */
    protected void sendFilterEvent(QClass cl, QFilter fl)
    {
        try {
            QDebug.println(2097152, "QDynamicConf:sendFilterEvent: sending QFilterRemovedEvent");
            dispatcher.handleEvent(new QFilterRemovedEvent(this, cl, fl), name);
        }
        catch(Exception e) {
            QDebug.printException(e);
        }
    }

    /**
     * Finds and caches the first registered adaptor object that is a QAdaptorServerImpl; once
     * cached, later calls return true at once. Objects of other types are skipped through the
     * ClassCastException handler. A missing instance, or no object of the right type, leaves
     * adaptor null and yields false, and every write-access guard in this class then skips its
     * check.
     */
    private boolean checkAdaptor()
    {
        if (adaptor == null) {
            try {
                // The name names the adaptor MO class inside the framework domain. getObject can
                // return several matching objects, which the loop walks until one casts.
                ObjectName adaptorName = new ObjectName(cmf.getDomain()+":"+"com.sun.jaw.reference.client.adaptor.AdaptorMO");
    
                Enumeration e = cmf.getObject(adaptorName, null).elements();
    
                while (e.hasMoreElements()) {
                    NamedObject o = (NamedObject)e.nextElement();
            
                    try {
                        adaptor = (QAdaptorServerImpl)o.getObject();
                        return true;
                    }
                    catch (ClassCastException exc) {
                    }
                }
            }
            catch (InstanceNotFoundException e) {
            }
            return false;
        }
        else
            return true;
    }

    /**
     * Returns false when no adaptor is registered, where the inline guards used elsewhere simply
     * skip the check.
     */
    private boolean checkWriteAccess() throws QExceptionList {
        if (checkAdaptor())
            return adaptor.checkWriteAccess();
        else
            return false;
    }

    /**
     * Does nothing for an interface the kernel already reports as present. An absent transparent
     * interface is set up with setupIpTransparent, and any QExceptionList from it is rethrown with
     * both the router and network interface names. An absent non-transparent interface throws
     * ServiceNotFoundException carrying its own name, which the outer handler reports as the
     * module missing on that interface.
     */
    private void setupInterface(QInterface iface) throws QExceptionList {
        
        if (!isInterfacePresent(iface)) {
            try {
                if (iface.isTrans()) {
                    try {
                        setupIpTransparent(iface);
                    }
                    catch (QExceptionList e) {
                        
                        QExceptionList errors = new QExceptionList();
                        errors.printf("IP Transparent configuration failed for interfaces {0} (router) and {1} (network): {2}\n",
                                (iface.getName()), iface.getNetwork(), e.getLocalizedMessage());
                        throw errors;
                    }
                }
                else
                    throw new ServiceNotFoundException(iface.getName());
            }
            catch (ServiceNotFoundException e) {
                QExceptionList errors = new QExceptionList();
                errors.printf("The IPQOS module is not installed on interface {0}.\n", e.getMessage());
                throw errors;
            }
        }
    }

    /**
     * Reduces the configured interfaces to one per name and derives the driver module names behind
     * them. It then rewrites autopush.ba and autopush_usr.ba in Main.configDir with one line per
     * module. Setup and file errors are collected rather than thrown at once, so every interface
     * is tried and the files are still written. They are thrown together at the end with a reboot
     * note, and nothing is thrown when all steps succeed.
     */
    private void setupAllInterfaces(QConfiguration conf)
                                        throws QExceptionList
    {
        // Hash table indexed by interface name.
        Hashtable ifaces = new Hashtable();
        
        // For every interface in the configuration...
        for (int i = 0; i < conf.getNbInterfaces(); i++) {
            // Example: for two entries named hme0, one transparent and one not, the transparent
            // one ends up in the table whichever comes first, because the restore below only
            // undoes a transparent-to-plain replacement.
            QInterface iface = conf.getInterface(i);
            
            // Add the interface to the hash table.
            QInterface old = (QInterface) ifaces.put(iface.getName(), iface);
            
            // If an interface with the same name already exists,
            // and if that interface is an IP transparent interface,
            // keep the old interface if the new one is not an IP transparent one.
            if (old!=null && old.isTrans() && !iface.isTrans())
                ifaces.put(iface.getName(), old);
        }
        
        // Distinct module names in first-seen order; the contains test keeps out repeats, so hme0
        // and hme1 give a single hme entry.
        Vector modules = new Vector();
        QExceptionList errors = new QExceptionList();
        
        // For every interface to be artificially pushed onto the 
        // network stack...
        for (Enumeration e = ifaces.elements(); e.hasMoreElements(); ) {
            QInterface iface = (QInterface) e.nextElement();
            
            // try to configure the underlying network interface... 
            try {
                // A failure on one interface is added to errors and the loop continues, so the
                // module names are still gathered for the files.
                setupInterface(iface);
            } catch (QExceptionList x) {
                errors.addList(x);
            }
            
            // add the physical associated to that interface to the modules 
            // list...
            if (iface.isTrans()) {
                // A transparent interface also contributes the module of its network-side
                // interface, besides the router-side one handled below.
                String  name = iface.getNetwork();
                
                QDebug.println(4194304, "interface name is "+name);
                
                // Walks back over trailing digits. For e1000g0 the index starts at 6, skips the 0
                // and stops at 5 on the g, so the module is e1000g. The i>0 guard stops the walk
                // at the first character, so an all-digit name keeps its first character.
                int i = name.length()-1;
                while (Character.isDigit(name.charAt(i)) && i>0)
                    i--;
                QDebug.println(4194304, "index is "+i);
                
                String  module = name.substring(0, i+1);
                
                if (!modules.contains(module))
                    modules.addElement(module);
            }
            
            // same thing for the router interface...
            String  name = iface.getName();
            
            QDebug.println(4194304, "interface name is "+name);
            
            int i = name.length()-1;
            while (Character.isDigit(name.charAt(i)) && i>0)
                i--;
            QDebug.println(4194304, "index is "+i);
                
            String  module = name.substring(0, i+1);
            
            if (!modules.contains(module))
                modules.addElement(module);
        }
        
        // Generate new autopush files in two steps, depending on where each new 
        // physical interface has been installed.
        FileOutputStream autoPush = null;
        FileOutputStream autoPushUsr = null;
        
        try {
            QDebug.println(4194304, "Generating autopush.ba file");
            
            // Both files are truncated on every call, so a module from an earlier configuration
            // stays out of them unless it is still configured.
            File file = new File(Main.configDir, "autopush.ba");
            autoPush = new FileOutputStream(file);
            
            File fileUsr = new File(Main.configDir, "autopush_usr.ba");
            autoPushUsr = new FileOutputStream(fileUsr);
            
            for (int i = 0; i < modules.size(); i++) {
                String  name = (String) modules.elementAt(i);
                // Every module gets the same fixed line layout, with its name first and ipqos
                // last.
                String line = name+" -1 0 ipqos\n";
                
                // A module whose driver file exists under /usr/kernel/drv is written to
                // autopush_usr.ba; all others go to autopush.ba.
                File f = new File("/usr/kernel/drv/"+name);
                if (f.exists())
                    autoPushUsr.write(line.getBytes());
                else
                    autoPush.write(line.getBytes());
            }
            
            // Nulling each stream after a successful close tells the IOException handler below
            // which streams are still open and need closing.
            autoPush.close();
            autoPush = null;
            autoPushUsr.close();
            autoPushUsr = null;
            
        }
        catch (IOException e) {
                    
            QDebug.printException(e);
            errors.printf("Exception occurred while saving to files {0} and {1}:\n\t{2}\n",
                          "autopush.ba", "autopush_usr.ba", e.toString());
            // Closes whatever is still open after a write error; a second failure while closing is
            // only logged, so the original error is the one reported.
            try {
                if (autoPush != null)
                    autoPush.close();
                if (autoPushUsr != null)
                    autoPushUsr.close();
            }
            catch (IOException x) {
                QDebug.printException(x);
            }
        }
                
        // The reboot note is appended to any error, because the autopush files only take effect
        // when the machine is rebooted.
        if (!errors.isEmpty()) {
            
            QExceptionList ln = new QExceptionList();
            ln.printf("The following problems occurred while setting up the interfaces:\n");
            ln.addList(errors);
            ln.printf("The machine should now be rebooted if the network interfaces have changed.\n");
            throw ln;
        }
    }

    /**
     * Registers filters by name, in array order. A name already known (static or dynamic) is
     * accepted only if the stored filter is equal, and its slot is then set to null. An unequal
     * one aborts the whole call. New filters go to the dynamic list after updateFilterReferences
     * when dynamic is true, and to the static table otherwise. addFilters0 runs only when at least
     * one filter was new, and performAddFilterToClass reads a null slot afterwards as "already
     * existed".
     */
    private void addFiltersInternal(QFilter [] filters, boolean dynamic) throws QExceptionList {
        boolean  addOs = false;

        for (int i = 0; i < filters.length; i++) {
            QFilter  fl = getFilter(filters[i].getName());

            if (fl != null) {
                // QFilter equality decides whether a same-named filter is a harmless repeat or a
                // conflict.
                if (!fl.equals(filters[i])) {

                    // Remove what has already been added to the array.
                    for (int j = 0; j < i; j++)
                        if (filters[j] != null)
                            removeDynFilter(filters[j].getName());

                    QExceptionList errors = new QExceptionList();
                    errors.printf("Conflict with existing filter: {0}\n", filters[i].getName());
                    throw errors;
                }
                else
                    filters[i] = null;
            }
            else {
                // Set by any new filter, so an array made up only of known filters never reaches
                // the native call.
                addOs = true;
                
                // For dynamic filters the references are resolved before the filter joins the
                // list. If that fails, the dynamic entries added earlier in this call are removed
                // before the exception is rethrown.
                if (dynamic) {
                    try {
                        updateFilterReferences(filters[i]);
                    }
                    catch(QExceptionList e) {
                        
                        // Delete previously added filters from the table.
                        for (int j = 0; j < i; j++)
                            if (filters[j] != null)
                                removeDynFilter(filters[j].getName());

                        throw e;
                    }
                    addDynFilter(filters[i]);
                }
                else
                    addFilter(filters[i]);
            }
        }
        
        // The array passed here still holds the null slots left for filters that were already
        // registered.
        if (addOs)
            addFilters0(filters);
    }

    /**
     * Removes only a filter on the dynamic list whose reference count is zero, and throws in
     * either other case. The kernel copy is removed before the list entry, so a failing
     * removeFilters0 leaves the list unchanged.
     */
    private void removeFilterInternal(QFilter fl) throws QExceptionList {
        int index = dynamicFilters.find(fl.getName());
        if (index != -1) {
            if (fl.getRefCount() != 0) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Filter is still referenced by a class: {0}\n", fl.getName());
                throw errors;
            }
            
            // The single filter is wrapped in an array because the native removal works on
            // batches.
            removeFilters0(new QFilter [] {fl});
            
            removeDynFilter(fl.getName());
        }
        else {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter doesn''t exist: {0}\n", fl.getName());
            throw errors;
        }
    }

    /**
     * Depth-first, parent before children. Each class is created in the kernel and given its
     * filter table before its subclasses are added, so a child's parent always exists in the
     * kernel when the child is created.
     */
    private void addClassInternal(QClass cl, boolean dynamic) throws QExceptionList {
        
        addClass0(cl, dynamic);
        
        addClFilters0(cl.getIfHandle(), cl.getHandle(), cl);
        
        for (int i = 0; i < cl.getNbClasses(); i++)
            addClassInternal(cl.getClass(i), dynamic);
    }

    /**
     * The reverse of addClassInternal: children go before their parent. Each class sends a
     * QFilterRemovedEvent for every dynamic filter and clears its dynamic list before its kernel
     * entry is removed. The model entry is left in place; callers remove it separately with
     * removeClass.
     */
    private void removeClassInternal(QInterface iface, QClass cl) throws QExceptionList {
        
        for (int i = 0; i < cl.getNbClasses(); i++)
            removeClassInternal(iface, cl.getClass(i));
        
        for (int i = 0; i < cl.getNbDynFilters(); i++)
            sendFilterEvent(cl, cl.getDynFilter(i));
        cl.resetDynFilterList();
        
        removeClass0(iface.getHandle(), cl.getHandle());
    }

    /**
     * Performs the start operation.
     */
    synchronized private void startInternal(QConfiguration conf) throws QExceptionList
    {
        int i;
        
        // Starts from an empty model: clear() resets the inherited tables and the dynamic list is
        // emptied. Services, groups and all filters of conf are then copied in, the filters being
        // registered as static and sent to the kernel in a single batch.
        clear();
        dynamicFilters.removeAllElements();
        
        for (i = 0; i < conf.getNbServices(); i++)
            super.addService(conf.getService(i));
            
        for (i = 0; i < conf.getNbGroups(); i++)
            super.addGroup(conf.getGroup(i));
        
        // The array holds conf's own filter objects, so the running model and conf share them
        // after the start.
        QFilter [] filters = new QFilter[conf.getNbFilters()];
        
        for (i = 0; i < filters.length; i++)
            filters[i] = conf.getFilter(i);
            
        addFiltersInternal(filters, false);
        
        QExceptionList errors = new QExceptionList();
        
        // For every interface in the configuration...
        for (i = 0; i < conf.getNbInterfaces(); i++)
        {
            try {
                // Each interface is installed on its own, and errors are collected so the others
                // are still attempted.
                performAddInterface(conf.getInterface(i));
            } catch (QExceptionList x) {
                errors.addList(x);
            }
        }
        
        // When any interface failed, the whole filter batch is withdrawn from the kernel before
        // the collected errors are thrown; interfaces that installed successfully remain in place.
        if (!errors.isEmpty()) {
        
            // didn't work? remove the filters added so far...
            removeFilters0(filters);
            
            throw errors;
        }
        
        // Timeout, context and configuration URL are copied only after every interface installed
        // without error.
        setTimeout(conf.getTimeout());
        setContext(conf.getContext());
        setConfigURL(conf.getConfigURL());
    }

    /**
     * Collects into <code>removedCls</code> the classes under
     * <code>cl_parent</code> that are dynamic or absent from
     * <code>conf</code>, and into <code>changedFl</code> the remaining
     * classes whose dynamic filters were dropped.
     */
    private void removeClasses(QConfiguration conf,
                               ClassParent            cl_parent,
                               List changedFl,
                               List            removedCls )
    {
        int i, j;
        QClass currCl, newCl, copyCl;
        
        for (i = 0; i < cl_parent.getNbClasses(); i++)
        {
            currCl = cl_parent.getClass( i );
            // The events below carry this copy, taken before the dynamic filter list is reset.
            copyCl = (QClass)currCl.cloneSubclasses();
            
            /* Is it a new dynamically added class */
            if (currCl.isDynamic()) {
                // A dynamic class is dropped on every reconfiguration whether or not conf mentions
                // it. Its subtree is not walked, since removeClassInternal later removes the
                // children with it.
                removedCls.addElement( currCl );
                
                // New dynamically added class
                try {
                    for (j = 0; j < currCl.getNbDynFilters(); j++)
                        sendFilterEvent(copyCl, currCl.getDynFilter(j));
                    currCl.resetDynFilterList();
                    QDebug.println(2097152, "QStaticConf.removeClasses: sending QClassRemovedEvent");
                    dispatcher.handleEvent(new QClassRemovedEvent(this, currCl.getDName(),
                                                                  currCl), name);
                }
                catch(Exception e) {
                    QDebug.printException(e);
                }
            }
            else { /* currCl is not new dynamic class */
                // Static classes are matched by full name against conf. A missing one is queued
                // for removal without walking its subtree. A present one loses its dynamic filters
                // and is searched recursively for removable descendants.
                newCl = conf.getClass( currCl.getDName() );
                
                if ( newCl == null ) { // No such class !!!
                    removedCls.addElement( currCl );
                    
                    for (j = 0; j < currCl.getNbDynFilters(); j++)
                        sendFilterEvent(copyCl, currCl.getDynFilter(j));
                    currCl.resetDynFilterList();
                }
                else { // Such class does appear
                    // A surviving class that had dynamic filters is put on changedFl, so
                    // applyInterfaceInternal rebuilds its kernel filter table without them.
                    if (currCl.getNbDynFilters() > 0) {
                    
                        for (j = 0; j < currCl.getNbDynFilters(); j++)
                            sendFilterEvent(copyCl, currCl.getDynFilter(j));
                        currCl.resetDynFilterList();
                            
                        changedFl.addElement( currCl );
                    }
                    
                    removeClasses( conf, currCl, changedFl, removedCls );
                }
            }
        }
    }

    /**
     *  Fill the <code>changedCls</code> list with the classes of
     *  <code>classParent</code> that were added or modified in the current
     *  configuration, and the <code>changedFl</code> list with all the classes
     *  whose filters changed. Classes moved to another parent are added to
     *  <code>hints</code> unless one of their ancestors is already there.
     */
    private void getDifferences(ClassParent           classParent,
                                List changedCls,
                                List changedFl,
                                List hints)
                                    throws QExceptionList
    {
        int i, j;
        QClass clFromI,newCl;
        
        for (i = 0; i < classParent.getNbClasses();  i++)
        {
            // classParent is on the new configuration's side here (the new interface or one of its
            // classes), whereas getClass and performGetClParent search the running configuration.
            clFromI = classParent.getClass( i );
    
            /* Get class with identical name in current Configuration */
            newCl = getClass(clFromI.getDName());
    
            /* If there isn't such class, this is a new class,
                * and it should go to the changedCls list */
            if ( newCl == null)
            {
                /* Find class' parent */
                // oldParCl is the parent class in the running configuration
                ClassParent oldParCl = performGetClParent( clFromI.getParentName() );
                // The walk visits a parent before its children, so a parent that is itself new has
                // already been added to the running model by the time its children are reached. A
                // missing parent therefore means conf is inconsistent.
                if (oldParCl == null)
                {
                    QExceptionList errors = new QExceptionList();
                    errors.printf("Fatal error: parent {0} of class {1} not found\n",
                                  clFromI.getParentName().toString(), clFromI.getDName().toString());
                    throw errors;
                }
                else { // Parent class found 

                    QClass previous = null;

                    // previous stays null when no predecessor is named or the named one is not in
                    // the running model.
                    if (clFromI.getPreviousName() != null)
                        previous = getClass(clFromI.getPreviousName());
                    
                    // A clone, not conf's own object, joins the running model.
                    // applyInterfaceInternal later decides between add and modify from whether the
                    // class has a kernel handle.
                    newCl = (QClass)clFromI.clone();
                    QDebug.println(2097152, "QStaticConf.getDifferences: adding class "+newCl.getName()+
                                   ": parent "+oldParCl.getDName()+", predecessor "+newCl.getPreviousName());
                    addClass(newCl, oldParCl, previous);
                    changedCls.addElement( newCl );
                }
            }
            else { // There is class with such name in current configuration
                
                // Check if current class in current configuration is equal to 
                // class in conf
                if (!newCl.equals( clFromI ) || newCl.getBandwidthBps() != clFromI.getBandwidthBps()) {
                    // This branch runs when the classes are unequal or their bandwidth in bits per
                    // second differs; bandwidth is compared separately, on top of equals.
                    QDebug.println(2097152, "QStaticConf.getDifferences: modifying class "+newCl.getName()+
                                   ": old parent "+newCl.getParentName()+
                                   ", new parent "+clFromI.getParentName()+
                                   ", old previous "+newCl.getPreviousName()+
                                   ", new previous "+clFromI.getPreviousName());
                            
                    // A different parent name means the class moved. The running class is removed
                    // and a copy is re-added under the new parent and predecessor, then given the
                    // new attributes. newCl is switched to the copy so the filter comparison below
                    // works on the object now in the model.
                    if ( !(newCl.getParentName().equals(clFromI.getParentName())) ) // Classes with the same name but located
                    {                                     // in different places in the hierarchy
                        
                        QClass nCopy = (QClass)newCl.cloneSubclasses();
                    
                        // Walks up the moved class's running ancestors, comparing only the class
                        // part of each name against hints. If an ancestor is already listed, idx
                        // keeps its position and the walk stops; the moved class is then left off
                        // the list, since removing the ancestor already takes its subtree with it.
                        int idx = -1;
                        ClassParent cp = newCl.getParent();
                        while (cp instanceof QClass) {
                            QClassName cln = cp.getDName();

                            idx = hints.find(new QClassName(null, cln.getClassName()));
                            QDebug.println(2097152, "QStaticConf.getDifferences: trying to optimize for "+cln+
                                           ": clIndex = "+idx);

                            if (idx != -1)
                                break;

                            cp = ((QClass)cp).getParent();
                        }

                        // REMOVE CLASS
                        removeClass(newCl);

                        // hints is removedCls in the only caller, so a moved class queued here is
                        // removed from the kernel before changedCls re-adds its copy.
                        if (idx == -1)
                            hints.addElement(newCl);
                        
                        // ADD CLASS
                        addClass(nCopy, clFromI.getParentName(), clFromI.getPreviousName());
                        
                        // MODIFY CLASS
                        modifyClass(nCopy, clFromI);
                        
                        changedCls.addElement( nCopy );
                        newCl = nCopy; // in order to check filters
                    }
                    else {
                        // MODIFY CLASS
                        modifyClass(newCl, clFromI);
                        
                        changedCls.addElement( newCl );
                    }
                }
    
                if (!newCl.equalsFilters( clFromI )) {
                    newCl.resetFilterList();
                    
                    // Filters move from clFromI to the running class one at a time, from the last
                    // index, so the indices still to be visited stay valid while clFromI shrinks;
                    // clFromI ends up with no filters.
                    for (j=clFromI.getNbFilters()-1;  j>=0;  j--) {
                        newCl.addFilter( clFromI.getFilter( j ) );
                        clFromI.removeFilter(clFromI.getFilter(j));
                    }
                    
                    // The class may already be on changedFl from removeClasses, and the name check
                    // keeps its filter table from being rebuilt twice.
                    if ( changedFl.find(newCl.getDName()) == -1 )
                        changedFl.addElement( newCl );
                }
            }
        
            // Recurses into the new-configuration children after this class has been handled, so
            // new or moved parents exist in the running model before their children are looked up.
            getDifferences(clFromI, changedCls, changedFl, hints);
        }
    }

    /**
     * Apply changes and updates to the given interface.
     */
    private void applyInterfaceInternal(QConfiguration conf,
                              QInterface currIface,
                              QInterface newIface)
                                  throws QExceptionList
    {
        List changedCls = new List();
        List changedFl = new List();
        List removedCls = new List();
        
        // Classes to drop are collected first and removed from the running model before the
        // differences are computed. Their kernel entries are removed later, inside the
        // configuration bracket.
        removeClasses( conf, currIface, changedFl, removedCls );
        
        for (int i = 0; i < removedCls.size(); i++)
            removeClass((QClass)removedCls.elementAt(i));
                
        // Activation status and root rate are copied into the running interface at once. The
        // matching kernel calls come later, only if something changed.
        boolean statusChanged = false;
        
        if (currIface.getActivate() != newIface.getActivate()) {
            currIface.setActivate(newIface.getActivate());
            statusChanged = true;
        }
                
        boolean rootChanged = false;
        
        if (currIface.getRate() != newIface.getRate()) {
            currIface.doSetRate(newIface.getRate());
            rootChanged = true;
        }
        
        // Passing removedCls as hints means classes moved to a new parent are removed from the
        // kernel along with the dropped ones.
        getDifferences( newIface, changedCls, changedFl, removedCls );
    
        // With no change of any kind, no kernel bracket is opened at all.
        if ( changedCls.size() == 0 && changedFl.size() == 0
                && removedCls.size()==0 && !statusChanged && !rootChanged)
            return; // Nothing to do
    
        // References are resolved over the whole interface before any kernel call, so added and
        // rebuilt classes see the current filters.
        updateClassReferences(currIface);

        QClass cl;
    
        // Inside the bracket the order is status, removals, root rate, class adds and
        // modifications, then filter tables. Removals come first so a moved class's old kernel
        // entry is gone before its copy is added.
        startConfig(currIface.getHandle());
    
        try
        {
            if (statusChanged)
                setInterfaceStatus(currIface.getHandle(), currIface.getActivate());

            for (int i = 0; i < removedCls.size(); i++)
                removeClassInternal(currIface, (QClass) removedCls.elementAt(i));
                        
            if (rootChanged)
                modifyRootClass0( currIface.getHandle(), currIface.getRate() );

            for (int i = 0; i < changedCls.size(); i++)
            {
                cl = (QClass) changedCls.elementAt( i );

                // 65535: the class has no handle in the kernel yet
                if (cl.getHandle() == 65535)
                    addClassInternal(cl, false);
                else {
                    modifyClass0(cl.getIfHandle(), cl.getHandle(), cl);
                }
            }

            for (int i = 0; i < changedFl.size(); i++)
            {
                cl = (QClass) changedFl.elementAt( i );

                // A changed class's filter table is rebuilt completely: every filter is detached,
                // then the class's current list is attached again.
                removeClFilters0( cl.getIfHandle(), cl.getHandle() );
                addClFilters0( cl.getIfHandle(), cl.getHandle(), cl );
            }      
        }
        finally {
            // endConfig runs even when a step above throws, leaving any kernel changes made before
            // the failure in place.
            endConfig(currIface.getHandle());
        }
    }

    /**
     * Update current configuration correspondingly to the given <b>conf</b>.
     * 1) Update/add all new filters into configuration/OS
     * 2) Update/add all new interfaces/classes/filters into configuration/OS
     * 3) Remove old interfaces and old filters from configuration and OS
     */
    synchronized private void applyInternal(QConfiguration conf) throws QExceptionList
    {
        Vector newFilters = new Vector();
        Vector modFilters = new Vector();
        Vector oldIfaces = new Vector();
        // Every filter that was dynamic before the reconfiguration is scheduled for kernel removal
        // and the dynamic list is emptied, so dynamic filters do not survive a reapply.
        Vector oldFilters = dynamicFilters.cloneVector();

        dynamicFilters.removeAllElements();

        QInterface currIface, newIface;
            
        // A running interface counts as old when no interface in conf equals it. The same
        // QInterface equality drives the indexOf match further down.
        for (int i = 0; i < getNbInterfaces(); i++) {
            boolean found = false;
            
            currIface = getInterface(i);
            
            for (int j = 0; j < conf.getNbInterfaces(); j++) {
                newIface = conf.getInterface(j);
                
                if (currIface.equals(newIface)) {
                    found = true;
                    break;
                }
            }
            
            if (!found)
                oldIfaces.addElement(currIface);
        }

        // Find what aged filters do not present in "new configuration"
        QFilter currFilter, newFilter;

        // Static filters that conf no longer names join the removal list after the former dynamic
        // ones.
        for (int i = 0; i < getNbFilters(); i++) {
            currFilter = getFilter(i);
	
            if (conf.getFilter(currFilter.getName()) == null)
                oldFilters.addElement(currFilter);
        }

        // Services and groups are replaced wholesale from conf, without performCheck.
        this.services.clear();
        
        for (int i = 0; i < conf.getNbServices(); i++)
            super.addService(conf.getService(i));
            
        this.groups.clear();
        
        for (int i = 0; i < conf.getNbGroups(); i++)
            super.addGroup(conf.getGroup(i));

        // Compare aged and new filters
        for (int i = 0; i < conf.getNbFilters(); i++) {
            // A filter new to the running state is cloned and queued for a batch add. A changed
            // one is modified in place in the model and queued for modifyFilter0.
            // updateFilterReferences runs for every filter of conf in every case.
            newFilter = conf.getFilter(i);
            currFilter = getFilter(newFilter.getName());

            if (currFilter == null) {
                QFilter fl = (QFilter)newFilter.clone();
                
                updateFilterReferences(fl);
                
                newFilters.addElement(fl);
            }
            else {
                if (!currFilter.equals( newFilter )) {
                    modifyFilter(currFilter, newFilter);
                    
                    updateFilterReferences(currFilter);
                    
                    modFilters.addElement(currFilter);
                }
                else
                    updateFilterReferences(currFilter);
            }
        }
            
        QFilter[] addFilters = null;
        
        // New filters are registered as static and sent to the kernel in one batch before any
        // interface is touched, so classes that refer to them can find them.
        if (newFilters.size() > 0) {
            addFilters = new QFilter[newFilters.size()];
            newFilters.copyInto( addFilters );

            // Send filter array to kernel level
            addFiltersInternal(addFilters, false);
        }
        
        // Changed filters keep their kernel handles and are rewritten in place within one filter
        // bracket.
        if (modFilters.size() > 0) {
        
            startFlConfig();
            try {
                for (int i = 0; i < modFilters.size(); i++) {
                    currFilter = (QFilter)modFilters.elementAt(i);
                    modifyFilter0(currFilter.getHandle(), currFilter);
                }
            }
            finally {
                endFlConfig();
            }
        }
            
        QExceptionList errors = new QExceptionList();
        int i;
    
        // Find and update/add as necessary all new/changed interfaces
        for (i = 0; i < conf.getNbInterfaces(); i++) {
            newIface = conf.getInterface(i);

            // An interface not running yet gets its references resolved and is installed in full;
            // a running one is diffed through applyInterfaceInternal. Errors are collected per
            // interface and the loop continues.
            int index = this.interfaces.indexOf(newIface);
            try {
                if (index == -1) {
                    updateClassReferences(newIface);
                    performAddInterface(newIface);
                }
                else {
                    currIface = getInterface(index);
                    applyInterfaceInternal(conf, currIface, newIface);
                }
            }
            catch (QExceptionList x) {
                errors.addList(x);
            }
        }

        // Remove interfaces that are not in the new configuration
        for (i = 0; i < oldIfaces.size(); i++)
        {
            // Interfaces that conf dropped are removed only after the new and changed ones are
            // handled.
            try {                
                removeInterfaceInternal((QInterface) oldIfaces.elementAt(i));
            }
            catch (QExceptionList x) {
                errors.addList(x);
            }
        }
        
        // Removing filters that do not exist in the new configuration
        if (oldFilters.size() > 0) {
            // Obsolete filters are removed last, after the interfaces and classes have been
            // updated.
            QFilter[] oldFls = new QFilter[oldFilters.size()];

            oldFilters.copyInto(oldFls);

            try {
                // The identity test in the loop below drops a static table entry only when the
                // table still holds this very object, so a former dynamic filter is never mistaken
                // for a static one with the same name.
                removeFilters0(oldFls);
                
                // Drop the static ones from the table too (the dynamic ones left it above).
                for (i = 0; i < oldFls.length; i++)
                    if (super.getFilter(oldFls[i].getName()) == oldFls[i])
                        super.removeFilter(oldFls[i].getName());
            }
            catch (QExceptionList x) {
                errors.addList(x);
            }
        }

        // On any collected error, only the newly added filters are withdrawn from the kernel; the
        // other changes made above stay applied.
        if (!errors.isEmpty()) {

            // didn't work? remove the filters added so far...
            if (addFilters != null)
                removeFilters0(addFilters);

            throw errors;
        }
    
        // Save timeout, context and config path in local data members
        if (getTimeout() != conf.getTimeout())
             setTimeout(conf.getTimeout());
        setContext(conf.getContext());
        setConfigURL(conf.getConfigURL());
    }

    /**
     * Add the given interface and it's children classes
     * to the kernel and the configuration.
     */
    synchronized public void performAddInterface(QInterface iface) throws QExceptionList {
    
        // Installs an interface: the kernel side is set up first, then the model entry is added,
        // then the root class, every static class and the status are created inside one bracket. A
        // kernel failure clears the hierarchy and removes the model entry before rethrowing.
        if (checkAdaptor())
            adaptor.checkWriteAccess();        

        // Runs before the model is touched, so a setup failure leaves the running configuration
        // unchanged.
        setupInterface(iface);

        // addInterface returns false when an interface with the same identity is already in the
        // running configuration.
        if (!addInterface(iface)) {
            QExceptionList errors = new QExceptionList();
            errors.printf("The interface {0} already exists in the running configuration.\n", iface.getIfName().toString());
            throw errors;
        }
    
        // The first line of /etc/hostname.<interface> is resolved with InetAddress.getByName and
        // stored as the interface address. A missing file is ignored; an unresolvable name raises
        // UnknownHostException, an IOException, and is only logged.
        String linkFilePath="/etc/hostname."+iface.getName();
        try {
            BufferedReader lf = new BufferedReader(new FileReader(linkFilePath));
            try {
                String linkName=lf.readLine();
                if (linkName != null)
                    iface.setIfAddress(InetAddress.getByName(linkName));
            } finally {
                lf.close();
            }
        } catch(FileNotFoundException excpt) {
            
        } catch (IOException welfail) { QDebug.printException(welfail); }

        startConfig(iface.getHandle());

        try {
            // The root class must exist before the classes hung under it are added.
            addRootClass0(iface.getHandle(), iface.getRate());

            // Add all not dynamic classes
            QClass currClass;

            for (int i = 0; i < iface.getNbClasses(); i++) {
                currClass = iface.getClass(i);
                addClassInternal(currClass, false);
            }

            setInterfaceStatus(iface.getHandle(), iface.getActivate());
        }
        catch(QExceptionList e) {
            // Rollback runs before the finally block's endConfig, so the hierarchy is cleared
            // while the bracket is still open.
            clearHierarchy(iface.getHandle());
            removeInterface(iface);
            throw e;
        }
        finally {
            endConfig(iface.getHandle());
        }
    }

    /**
     * Applies only the activation byte of inew; nothing else in it is read. An unchanged status
     * returns before any bracket is opened.
     */
    synchronized public void performModifyInterface(QIfName ifn, QInterface inew)
                                throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();        

        // Get interface from the running configuration
        QInterface iface = getInterface(ifn);
        
        if (iface == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Interface does not exist: {0}\n", ifn.toString());
            throw errors;
        }
        
        byte oldActivate = iface.getActivate();
        
        if (oldActivate == inew.getActivate())
            return;
        
        // The model is updated before the native call and restored to oldActivate if that call
        // fails.
        iface.setActivate(inew.getActivate());
        
        startConfig(iface.getHandle());
        
        try {
            setInterfaceStatus(iface.getHandle(), inew.getActivate());
        }
        catch(QExceptionList e) {
            iface.setActivate(oldActivate);
            throw e;
        }
        finally {
            endConfig(iface.getHandle());
        }
    }

    /**
     * Clears the kernel class hierarchy inside a bracket, then leaves transparent mode, and only
     * then drops the model entry. If stopIpTransparent throws, the interface stays in the model.
     */
    private void removeInterfaceInternal(QInterface iface) throws QExceptionList {
        startConfig(iface.getHandle());
        try {
            clearHierarchy(iface.getHandle());
        }
        finally {
            endConfig(iface.getHandle());
        }

        // Called for every interface, transparent or not.
        stopIpTransparent(iface);
        
        removeInterface(iface);
    }
    
    synchronized public void performRemoveInterface(QInterface iface) throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();

        // The interface is looked up by name in the running configuration, so the argument only
        // needs to carry the right name.
        QIfName ifn = iface.getIfName();

        // Get interface from the running configuration
        QInterface cur_if = getInterface(ifn);
        if (cur_if == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Interface does not exist: {0}\n", ifn.toString());
            throw errors;
        }

        removeInterfaceInternal(cur_if);
    }

    /**
     * Clears the flow-event setting on the class and every descendant, depth first, before the
     * class is checked.
     */
    private void checkFlowEvents(QClass cl) {
        cl.setFlowEvents(null);
        
        for (int i = 0; i < cl.getNbClasses(); i++)
            checkFlowEvents(cl.getClass(i));
    }
    
    /**
     * Validates parent and predecessor, then adds a copy of the class to the model, registers its
     * filters, resolves references and creates it in the kernel. A failure while checking,
     * registering filters or creating it in the kernel removes the copy from the model again; a
     * kernel failure for a dynamic class also collects unused dynamic filters. The returned name
     * is a clone.
     */
    synchronized public QClassName performAddClass(QClass cl, QClassName   parent,
                             QClassName   prev, Boolean dynamic) 
                             throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();        

        // Get parent from the running configuration
        ClassParent clp = performGetClParent(parent);

        if (clp == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Parent {0} of class {1} doesn''t exist in the running configuration.\n",
                          parent.toString(), cl.getName());
            throw errors;
        }
        
        // On an interface that has a default class, the class called default can be neither the
        // new class's parent nor its predecessor.
        if (clp.getInterface().isDefaultClass() &&
            "default".equals(parent.getClassName())) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Cannot create a class as child of the default class.\n");
            throw errors;
        }
            
        QClass pcl = null;
        
        if (prev != null) {
            if (clp.getInterface().isDefaultClass() &&
                "default".equals(prev.getClassName())) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Cannot create a class after the default class.\n");
                throw errors;
            }
            
            pcl = getClass(prev);
            
            if (pcl == null) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Predecessor {0} of class {1} doesn''t exist in the running configuration.\n",
                              prev.toString(), cl.getName());
                throw errors;
            }
                            
            // The predecessor must hang directly under the parent object found above; the test
            // compares identity, not names.
            if (pcl.getParent() != clp) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Predecessor {0} of class {1} doesn''t have {2} as parent.\n",
                              prev.toString(), cl.getName(),
                              clp.getDName().toString());
                throw errors;
            }
        }

        // Work continues on a copy, so the caller's object is not drawn into the running model.
        cl = (QClass)cl.cloneSubclasses();        
        
        // addClass reports a name clash by returning the conflicting name and null otherwise.
        QClassName conflict = addClass(cl, clp, pcl);
        if (conflict != null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("A class called {0} already exists on interface {1}.\n",
                          conflict.getClassName(), conflict.getIfaceName().toString());
            throw errors;
        }

        checkFlowEvents(cl);

        try {
            // The class's filters are registered as dynamic or static according to the flag, and
            // existing equal filters are reused.
            performCheck(cl);

            // Connect new filters to class
            addFiltersInternal(cl.getFilterArray(), dynamic);
        }
        catch(QExceptionList e) {
        
            // Revert old configuration
            removeClass(cl);
            
            throw e;
        }
    
        // The interface is taken from the copy after it has joined the model; class references are
        // then resolved before any kernel call.
        QInterface iface = cl.getInterface();

        // Update class references in the class.
        updateClassReferences(cl);

        // Apply configuration in kernel
        startConfig(iface.getHandle());
        try {
            addClassInternal(cl, dynamic);
        }
        catch(QExceptionList e) {
            
            // Revert old configuration
            removeClass(cl);
            
            // For a dynamic add, filters registered above but left unused by the failed add are
            // collected.
            if (dynamic)
                gcDynFilters();
            
            throw e;
        }
        finally {
            endConfig(iface.getHandle());
        }

        return (QClassName)cl.getDName().clone();
    }

    /**
     * After validation, attribute changes are applied to the model with a backup clone kept for
     * rollback, and filter changes are registered next. Both are then pushed to the kernel. An
     * in-place modifyClass0 is used when parent and name are unchanged; otherwise the subtree is
     * removed and re-added. If nothing differs, the current name is returned at once.
     */
    synchronized public QClassName performModifyClass(QClassName className, QClass cl, Boolean dynamic)
                                throws QExceptionList
    {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
    
        // Get class from the running configuration
        QClass oldcl = getClass(className);
            
        if (oldcl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class does not exist: {0}\n", className.getClassName());
            throw errors;
        }
        
        // With the dynamic flag set, only dynamic classes may be changed.
        if (dynamic && !oldcl.isDynamic()) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class is not dynamic: {0}\n", className.getClassName());
            throw errors;
        }
        
        // The move checks run only when the new class names a parent; a class cannot change
        // interface, and on an interface with a default class it cannot go under or after that
        // class.
        if (cl.getParentName() != null) {
            if (!oldcl.getIfName().equals(cl.getIfName())) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Cannot move a class from one interface to another: {0}\n",
                              className.getClassName());
                throw errors;
            }
            
            if (oldcl.getInterface().isDefaultClass()) {
                if ("default".equals(cl.getParentName().getClassName())) {
                    QExceptionList errors = new QExceptionList();
                    errors.printf("Cannot move a class as child of the default class: {0}\n",
                                  className.getClassName());
                    throw errors;
                }
                
                if (cl.getPreviousName() != null &&
                    "default".equals(cl.getPreviousName().getClassName())) {
                    QExceptionList errors = new QExceptionList();
                    errors.printf("Cannot move a class after the default class: {0}\n",
                                  className.getClassName());
                    throw errors;
                }
            }
        }
        
        // Attribute and filter changes are detected separately, and each flag controls its own
        // model and kernel steps below.
        boolean filtEq = oldcl.equalsFilters(cl);
        boolean clEq = oldcl.equals(cl);
        QClass backup = null;                
        
        if (clEq && filtEq) {
            // No changes. Return immediately.
            return (QClassName)oldcl.getDName().clone();
        }
        
        boolean sameList = false;
        backup = oldcl;
        
        // When only the filters differ, performCheck runs on cl and oldcl keeps its attributes.
        if (!clEq) {
            // Computed from the old values before modifyClass changes oldcl. Same parent and same
            // name mean the class stays in its list and can be modified in place.
            sameList = oldcl.getParentName().equals(cl.getParentName()) &&
                       oldcl.getName().equals(cl.getName());
       
            // The backup is a clone taken before modification, used to restore oldcl if a later
            // check or the filter registration fails.
            backup = (QClass)oldcl.clone();
            
            // modifyClass returns a conflicting name when the new name is already used, and null
            // otherwise.
            QClassName conflict = modifyClass(oldcl, cl);
            
            if (conflict != null) {
                QExceptionList errors = new QExceptionList();
                errors.printf("A class called {0} already exists in the running configuration.", cl.getName());
                throw errors;
            }
            
            checkFlowEvents(oldcl);
            try {
                performCheck(oldcl);
            }
            catch(QExceptionList e) {
                modifyClass(oldcl, backup);
                
                throw e;
            }
        }
        else
            performCheck(cl);

        if (!filtEq) {
            try {
                // If filter registration fails, the attribute change is rolled back, but only when
                // one was made.
                addFiltersInternal(cl.getFilterArray(), dynamic);
            }
            catch(QExceptionList e) {
            
                if (!clEq)
                    modifyClass(oldcl, backup);
                
                throw e;
            }
        
            // The running class takes over cl's filter list in full, and its references are
            // resolved again.
            oldcl.resetFilterList();
        
            for (int i = 0; i < cl.getNbFilters(); i++)
                oldcl.addFilter(cl.getFilter(i));
        
            // Update filter references in class in configuration
            updateClassReferences(oldcl);
        }

        // Kernel changes come only after every model step above succeeded.
        startConfig(oldcl.getIfHandle());

        try {
            if (!clEq) {
                if (sameList) {
                    // CLASS MODIFICATION
                    modifyClass0(oldcl.getIfHandle(),
                        oldcl.getHandle(), oldcl);
                }
                else {
                    // CLASS MOVING
                    removeClassInternal(oldcl.getInterface(), oldcl);
                    addClassInternal(oldcl, dynamic);
                }
            }

            // The filter table is rebuilt completely: every filter is detached, then the class's
            // current list is attached again.
            if (!filtEq) {
                // Add class filter table
                removeClFilters0(oldcl.getIfHandle(),
                                oldcl.getHandle());
            
                addClFilters0(oldcl.getIfHandle(),
                                oldcl.getHandle(), oldcl);
            }
        }
        finally {
            endConfig(oldcl.getIfHandle());
        }

        // Dynamic filters left unreferenced by the change are collected only after the kernel has
        // the new tables.
        if (!filtEq && dynamic)
            gcDynFilters();

        return (QClassName)oldcl.getDName().clone();
    }

    /**
     * The kernel entries go first. If that throws, endConfig still runs but the class stays in the
     * model. Only after a successful removal is the model entry dropped and, for dynamic removals,
     * unused dynamic filters collected.
     */
    synchronized public void performRemoveClass(QClassName className, Boolean dynamic)
                                    throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
            
        // Get class from the running configuration
        QClass cl = getClass(className);  

        if (cl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class does not exist: {0}\n", className.getClassName());
            throw errors;
        }
        
        if (dynamic && !cl.isDynamic()) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class is not dynamic: {0}\n", className.getClassName());
            throw errors;
        }
        
        // Send class removal to kernel
        QInterface iface = cl.getInterface();
        
        startConfig(iface.getHandle());
        
        try {
            removeClassInternal(iface, cl);
        }
        finally {
            endConfig(iface.getHandle());
        }
        
        removeClass(cl);
        
        if (dynamic)
            gcDynFilters();
    }

    /**
     * Adds a static filter. The name is checked against both tables through getFilter, then the
     * filter is checked, its references are resolved, it is stored in the static table and sent to
     * the kernel.
     */
    synchronized public void performAddFilter(QFilter flOrg)
                                throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();        
            
        // Look for an existing filter with the same name
        QFilter fl = getFilter(flOrg.getName());

        if (fl != null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter already exists: {0}\n", flOrg.getName());
            throw errors;
        }
            
        performCheck(flOrg);

        // References are resolved before the filter is stored, so the kernel receives it complete.
        updateFilterReferences(flOrg);

        super.addFilter(flOrg);

        // Send filter array to kernel level
        addFilters0(new QFilter[] {flOrg});
    }

    /**
     * Renaming is allowed unless the new name is taken in either table. When dynamic is set, the
     * filter must be on the dynamic list. The model is updated through modifyFilter before the
     * kernel call, and the kernel filter keeps flOrg's handle.
     */
    synchronized public void performModifyFilter(String flName, QFilter flNew, Boolean dynamic)
                                    throws QExceptionList
    {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
        
        // Get filter configuration from running configuration
        QFilter flOrg = getFilter(flName);

        if (flOrg == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter does not exist: {0}\n", flName);
            throw errors;
        }

        if (dynamic) {
            if (dynamicFilters.find(flName) == -1) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Filter is not dynamic: {0}\n", flName);
                throw errors;
            }
        }
        
        // The clash test only applies when the name changes, because the filter's own current name
        // is always present.
        if (!flName.equals(flNew.getName()) &&
             (super.filters.find(flNew.getName()) != -1 ||
              dynamicFilters.find(flNew.getName()) != -1)) {
            QExceptionList errors = new QExceptionList();
            errors.printf("A filter called {0} already exists.\n", flNew.getName());
            throw errors;
        }

        performCheck( flNew );

        updateFilterReferences( flNew );

        modifyFilter( flOrg, flNew );

        // Send filter array to kernel level
        startFlConfig();
        
        try {
            // The handle of the original filter is passed, so the kernel rewrites the existing
            // entry instead of creating one.
            modifyFilter0( flOrg.getHandle(), flNew );
        }
        finally {
            endFlConfig();
        }
    }

    /**
     * Refuses while any class still references the filter. Otherwise the kernel copy is removed
     * first and then the entry in the static table.
     */
    synchronized public void performRemoveFilter(String flName)
                                    throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
    
        // Get filter from the running configuration
        QFilter fl = getFilter(flName);

        if (fl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter does not exist: {0}\n", flName);
            throw errors;
        }

        if (fl.getRefCount()!=0) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter is still referenced by a class: {0}\n", flName);
            throw errors;
        }

        // Remove filter table
        removeFilters0(new QFilter[] {fl});

        // Remove filter
        super.removeFilter(flName);
    }

    /**
     * Adds a filter to a class, registering the filter first if needed.
     */
    synchronized public void performAddFilterToClass(QClassName clName, QFilter flNew, Boolean dynamic)
                                        throws QExceptionList {
        // The class must exist and may not be an interface's default class. The filter is copied
        // and must not already be on the class, in either list.
        if (checkAdaptor())
            adaptor.checkWriteAccess();
            
        // Get class from the running configuration
        QClass cl = getClass(clName);
        
        if (cl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class does not exist: {0}\n", clName.getClassName());
            throw errors;
        }

        // If this is the default class, then don't allow doing any modifications to
        // the filters.
        if (cl.getInterface().isDefaultClass() && "default".equals(clName.getClassName())) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Cannot add a filter to the default class.\n");
            throw errors;
        }

        // Work on a copy of the filter
        QFilter fl = (QFilter)flNew.clone();
        
        // Both the static and the dynamic list of the class are searched, so a filter cannot be
        // attached twice in different roles.
        if (cl.containsFilter(fl) || cl.containsDynFilter(fl)) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class {0} already contains filter {1}.\n", clName.getClassName(), fl.getName());
            throw errors;
        }
        
        performCheck(fl);

        QFilter [] flArr = new QFilter[] {fl};
        
        // A single-slot array lets the call report through a null slot that an equal filter was
        // already registered.
        addFiltersInternal(flArr, dynamic);

        // On a null slot the registered filter is used instead of the copy, so the class refers to
        // the object, and the handle, already known to the kernel.
        if (flArr[0] == null) {
            fl = getFilter( fl.getName() );
            
            if (fl == null) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Fatal error: invalid filter.\n");
                throw errors;
            }
        }
        
        // The dynamic flag chooses which list of the class receives the filter.
        if (dynamic)
            cl.addDynFilter( fl );
        else
            cl.addFilter( fl );

        // If attaching in the kernel fails, a dynamic filter that nothing references any more is
        // removed again before the exception is rethrown.
        startConfig( cl.getIfHandle() );
        
        try {        
            addClFilter0( cl.getIfHandle(), cl.getHandle(), fl.getHandle() );
        }
        catch(QExceptionList e) {
            
            // Revert old configuration
            if (dynamic)
                if (fl.getRefCount() == 0)
                    removeFilterInternal(fl);
        
            throw e;
        }
        finally {
            endConfig( cl.getIfHandle() );
        }
    }

    /**
     * The filter is looked up in the dynamic list first and then through getFilter. It must be in
     * the class list chosen by the dynamic flag. The kernel link is removed before the model link,
     * and a dynamic filter left with no references is then removed altogether.
     */
    synchronized public void performRemoveFilterFromClass(QClassName clName, String flName,
                                        Boolean dynamic)
                                     throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
        
        // Get class from the running configuration
        QClass cl = getClass(clName);

        if (cl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class does not exist: {0}\n", clName.getClassName());
            throw errors;
        }
        
        // Look for the filter, dynamic ones first
        boolean dyn = true;
        // dyn records which lookup found the filter, which decides whether it may be
        // garbage-collected below.
        QFilter fl = getDynFilter(flName);

        if (fl == null) {
            dyn = false;
            fl = getFilter(flName);
        }
        
        if (fl == null) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Filter does not exist: {0}\n", flName);
            throw errors;
        }
        
        // The list checked follows the caller's flag, not where the filter was found.
        if (!(dynamic ?  cl.containsDynFilter(fl) : cl.containsFilter(fl))) {
            QExceptionList errors = new QExceptionList();
            errors.printf("Class {0} does not contain filter {1}.\n", clName.getClassName(), fl.getName());
            throw errors;
        }
        
        startConfig( cl.getIfHandle() );
        
        try {
            removeClFilter0( cl.getIfHandle(), cl.getHandle(), fl.getHandle() );
            cl.removeFilter( fl );
        }
        finally {
            endConfig( cl.getIfHandle() );
        
            // Runs in the finally block, so a dynamic filter with a zero reference count is
            // removed even when the kernel call above threw.
            if (dyn) {
                if (fl.getRefCount() == 0) {
                    removeFilterInternal(fl); // this takes care of the dynamic list.
                }
            }
        }
    }

    /**
     * True only when both arrays have the same length and the same class at each position.
     */
    private boolean equalsSignatures(Class[] oldsig, Class[] newsig) {
        
        if (oldsig.length != newsig.length)
            return false;
        
        for (int i = 0; i < oldsig.length; i++)
            if (!oldsig[i].equals(newsig[i]))
                return false;
            
        return true;
    }
    
    /**
     * Used for every repository lookup, object registration and removal in this class.
     */
    private Framework cmf;
    /**
     * Passed as the source name with every event sent to the dispatcher.
     */
    private ObjectName name;
    
    /**
     * Set while a restart runs. performRestart uses it to refuse overlapping restarts, and
     * performStop then skips removing the configuration.
     */
    private boolean restartFlag = false;
    
    protected QEventDispatcher dispatcher;
    
    private QScheduler scheduler;
    
    /**
     * Built lazily by initLogFormat and shared by every instance, both to write and to recognise
     * generated header lines.
     */
    private static MessageFormat logFormat = null;
    
    /**
     * Map a lowercase protocol key to a two-element array holding the Method and the ObjectName of
     * the object that provides it.
     */
    private Hashtable loadActions = new Hashtable();
    private Hashtable saveActions = new Hashtable();

    /**
     * Cached by checkAdaptor; stays null when no adaptor object of this type is registered.
     */
    private QAdaptorServerImpl adaptor;

    /**
     * Scans the public methods of a registered object for performLoadX(QURL) and
     * performSaveX(QURL, QConfiguration), lowercasing X into the protocol key. For example,
     * performLoadLdap(QURL) is registered under ldap. The first provider of a key keeps it, and
     * later objects offering the same key are ignored. A missing object is only logged.
     */
    public void registerLoadSaveActions(ObjectName moName) {

        try {
            Method [] methods =
                cmf.retrieveObject(moName).getClass().getMethods();
            Class [] loadSig = new Class [] {QURL.class};
            Class [] saveSig = new Class [] {QURL.class, QConfiguration.class};

            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().startsWith("performLoad") &&
                    equalsSignatures(loadSig, methods[i].getParameterTypes())) {
                    
                    String name = methods[i].getName().substring("performLoad".length())
                                                        .toLowerCase();

                    // containsKey keeps the first registration, so registering the same object
                    // twice changes nothing.
                    if (!loadActions.containsKey(name)) {
                        Object[] oa = {methods[i], moName};

                        loadActions.put(name , oa);
                    }
                }
                else
                if (methods[i].getName().startsWith("performSave") &&
                    equalsSignatures(saveSig, methods[i].getParameterTypes())) {
                    
                    String name = methods[i].getName().substring("performSave".length())
                                                        .toLowerCase();

                    if (!saveActions.containsKey(name)) {
                        Object[] oa = {methods[i], moName};

                        saveActions.put(name , oa);
                    }
                }
            }
        }
        catch(InstanceNotFoundException e) {
            QDebug.printException(e);
        }
    }

    /**
     * Drops every action owned by moName, recomputing each key from its method name in the same
     * way registration did.
     */
    public void unregisterLoadSaveActions(ObjectName moName) {

        Enumeration e = loadActions.elements();
        Object oa[];
        
        while (e.hasMoreElements()) {
            oa = (Object [])e.nextElement();
            
            if (moName.equals(oa[1])) {
                String name = ((Method)oa[0]).getName().substring("performLoad".length()).toLowerCase();
            
                loadActions.remove(name);
            }
        }

        e = saveActions.elements();

        while (e.hasMoreElements()) {
            oa = (Object [])e.nextElement();
            
            if (moName.equals(oa[1])) {
                String name = ((Method)oa[0]).getName().substring("performSave".length()).toLowerCase();
            
                saveActions.remove(name);
            }
        }
    }
    
    /**
     * A null URL makes performLoad use the location named in ba_config.location.
     */
    public void performStart()
                    throws QExceptionList 
    {
        performStart(null);
    }
    
    /**
     * Starts from an empty running state only. It loads, prints warnings, checks, sets up
     * interfaces and autopush files, installs the configuration and announces it with
     * QConfigChangedEvent. A failure in any step before the event is thrown.
     */
    public void performStart(QURL url)
                    throws QExceptionList 
    {
        if (checkAdaptor())
            adaptor.checkWriteAccess();
        
        // Any configured interface means a configuration is already active, so start refuses
        // rather than merging.
        if (getNbInterfaces() > 0) {
            QExceptionList errors = new QExceptionList();
            errors.printf("A configuration is already active.\n");
            throw errors;
        }
            
        QConfiguration conf = performLoad(url);
        
        if (!conf.getWarnings().isEmpty())
            conf.getWarnings().print();

        performCheck(conf);
        QDebug.printf("Configuration checking complete.\n");

        // Interface setup and autopush generation come before the kernel install, so a failure
        // there leaves nothing installed.
        setupAllInterfaces(conf);
                
        startInternal(conf);
        
        // A dispatch failure is only logged, since the configuration is already running.
        try {
            dispatcher.handleEvent(new QConfigChangedEvent(this, conf.getConfigURL()), name);
        }
        catch(Exception e) {
            QDebug.printException(e);
        }
        
        QDebug.printf("Bandwidth Manager Policy Agent successfully started.\n");
    }

    /*
     * Stops the agent
     */    
    public void performStop()
                    throws QExceptionList 
    {
        // Removes the whole running configuration unless a restart is in progress.
        if (checkAdaptor())
            adaptor.checkWriteAccess();
        
        // Interfaces are removed from last to first so the indices still to be visited stay valid
        // while removeInterfaceInternal shrinks the list. Dynamic and static filters go after the
        // classes that used them, and then the model is cleared.
        if (!restartFlag) {
            // Remove all interfaces from kernel and configuration structure            
            for (int i = getNbInterfaces()-1; i >= 0; i--)
                removeInterfaceInternal(getInterface(i));

            // Remove all filters from kernel and configuration structure
            removeFilters0(getDynFilterArray());            
            removeFilters0(getFilterArray());
            
            clear();
        }
         
        QDebug.printf("Bandwidth Manager Policy Agent successfully stopped.\n");
    }
    
    /**
     * Reads the configuration location from ba_config.location and falls back to file ba.conf when
     * that file is missing or any step fails.
     */
    private QURL getDefURL() throws QExceptionList{
        QURL configurl = null;
        try {
            BufferedReader lf = new BufferedReader(new FileReader(
                                            new File(Main.configDir, "ba_config.location")));

            try {
                String line;
                
                // Leading lines starting with # are skipped, and the first token of the next line
                // is the URL. When every line is a comment, line ends up null, the tokenizer
                // fails, and the generic handler below falls back to the default.
                do {
                    line = lf.readLine();
                } while(line != null && line.startsWith("#"));
                
                configurl = new QURL(new StringTokenizer(line).nextToken(), true);
                
                // File URLs are normalised. An absolute path to an existing file directly in
                // Main.configDir becomes its bare name, so /conf/ba.conf with configDir /conf
                // becomes ba.conf. An absolute path that does not exist becomes ba.conf. Other
                // existing absolute paths and all relative paths are kept.
                if ("file".equals(configurl.getProtocol().toLowerCase())) {
                    String file = configurl.getFile();
                    File f = new File(file);
                    
                    if (f.isAbsolute()) {
                        if (f.exists()) {
                            if (f.getParent().equals(Main.configDir))
                                file = f.getName();
                        }
                        else
                            file = "ba.conf";
                    }
                    
                    configurl = new QURL("file", null, file);
                }
            } finally {
                lf.close();
            }
        }
        catch(FileNotFoundException e) {
            // Default config URL
            configurl = new QURL("file", null, "ba.conf");
        }
        catch(Exception e) {
            // Any other failure is logged and replaced by the same default as a missing file.
            QDebug.printException(e);
            // Default config URL
            configurl = new QURL("file", null, "ba.conf");
        }
        
        return configurl;
    }

    /*
     * Loads Quality-of-Service Management (QoS) configuration 
     */    
    public QConfiguration performLoad(QURL confurl)
                        throws QExceptionList
    {
        // A null URL is replaced by the location in ba_config.location.
        if (confurl == null)
            confurl = getDefURL();

        QDebug.printf("Loading configuration from {0}\n", confurl.toExternalForm());
     
        QConfiguration  conf = null;
        
        // The lowercased protocol selects a registered load action; for example, a URL with
        // protocol LDAP uses the action registered under ldap.
        String protocol = confurl.getProtocol().toLowerCase();
        
        Object[] oa = (Object[]) loadActions.get(protocol);

        if (oa != null) {
            Object[] params = {confurl};
            Method method = (Method)oa[0];

            // The providing object is fetched from the framework on each call, so the action runs
            // on whatever is currently registered under that name.
            try {
                conf = (QConfiguration)
                    method.invoke(cmf.retrieveObject((ObjectName)oa[1]), params);
            }
            catch(InvocationTargetException e) {
                // A QExceptionList raised by the action passes through unchanged; any other
                // failure is logged and reported as an unexpected exception naming the method.
                Throwable eu = e.getTargetException();
                
                if (eu instanceof QExceptionList)
                    throw (QExceptionList)eu;
                else {
                    QDebug.printThrowable(eu);
                    
                    QExceptionList l = new QExceptionList();
                                    
                    l.printf("Unexpected exception during {0}:\n\t{1}\n",
                             method.getName(), eu.toString());
                    throw l;
                }
            }
            catch(Exception e) {
                QDebug.printException(e);
                
                QExceptionList l = new QExceptionList();
                l.printf("Unexpected exception during {0}:\n\t{1}\n", method.getName(), e.toString());
                throw l;
            }
        }
        else {
            // Without a load action the URL is read directly. A protocol the platform URL class
            // does not accept means nothing can handle it.
            URL url = null;

            try {
                url = confurl.toURL();
            }
            catch(MalformedURLException e) {
                QExceptionList errors = new QExceptionList();
                errors.printf("No m-bean handling ''{0}'' configuration URLs is installed: {1}\n", protocol, confurl.toExternalForm());
                throw errors;
            }
        
            // A relative file path is resolved against Main.configDir, so ba.conf is read from the
            // configuration directory.
            if ("file".equals(protocol)) {
                File f = new File(url.getFile());
        
                try {
                    if (f.isAbsolute())
                        url = new URL("file",
                                    null,
                                    f.getPath());
                    else
                        url = new URL("file",
                                    null,
                                    Main.configDir+File.separator+f.getPath());
                }
                catch(MalformedURLException e) {
                    QDebug.printException(e);
                }
            }
        
            QDebug.println(4194304, " Files read starting Parse" );
            conf = QConfiguration.doParse( url, this );
            QDebug.printf("Parsing of the configuration file complete.\n");
        }

        // The URL as given, not the resolved file URL, is stored, so saves and the location file
        // keep its relative form.
        conf.setConfigURL(confurl);
        
        return conf;
    }
    
    /**
     * The header pattern takes the host as {0} and the date and time as {1}. Its date formats are
     * set to the default time zone, so parsing and formatting agree with local time.
     */
    private static void initLogFormat() {
    
        logFormat = new MessageFormat(cat.gets("# Configuration file generated on {0} at {1,time,HH:mm:ss} {1,date,short}"));

        Format[] fa = logFormat.getFormats();
        TimeZone tz = TimeZone.getDefault();

        for (int i = 0; i < fa.length; i++)
            if (fa[i] instanceof DateFormat)
                ((DateFormat)fa[i]).setTimeZone(tz);
    }

    /**
     * Write access decides whether the URL's password is decrypted and, with the adaptor check,
     * nothing else. Saving goes through a registered save action for the protocol when one exists;
     * otherwise the configuration is written with a header comment to a file or to a URL
     * connection.
     */
    public void performSave(QURL confurl, QConfiguration conf)
                        throws QExceptionList
    {
        boolean access = false;
        
        if (checkAdaptor())
            access = adaptor.checkWriteAccess();
        
        if (confurl == null)
            confurl = getDefURL();
        
        // The password is decrypted only when the write check returned true.
        if (access)
            Main.decryptQURLPassword(confurl);
        
        String protocol = confurl.getProtocol().toLowerCase();
        
        Object[] oa = (Object[]) saveActions.get(protocol);

        if (oa != null) {
            Object[] params = {confurl, conf};
            Method method = (Method)oa[0];

            try {
                method.invoke(cmf.retrieveObject((ObjectName)oa[1]), params);
            }
            catch(InvocationTargetException e) {
                Throwable eu = e.getTargetException();
                
                if (eu instanceof QExceptionList)
                    throw (QExceptionList)eu;
                else {
                    QDebug.printThrowable(eu);
                    
                    QExceptionList l = new QExceptionList();
                                    
                    l.printf("Unexpected exception during {0}:\n\t{1}\n",
                             method.getName(), eu.toString());
                    throw l;
                }
            }
            catch(Exception e) {
                QDebug.printException(e);
                
                QExceptionList l = new QExceptionList();
                l.printf("Unexpected exception during {0}:\n\t{1}\n", method.getName(), e.toString());
                throw l;
            }
        }
        else {
            URL url = null;
            OutputStream os = null;
            File configFile = null;
            File bakFile = null;
            String comments;
            
            try {
                url = confurl.toURL();
                comments = "";
            }
            catch(MalformedURLException e) {
                QExceptionList errors = new QExceptionList();
                errors.printf("No m-bean handling ''{0}'' configuration URLs is installed: {1}\n",
                    protocol, confurl.toExternalForm());
                throw errors;
            }

            try {        
                // A relative file name is placed in Main.configDir, and the backup sits next to
                // the file with a .bak suffix.
                if ("file".equals(protocol)) {
                    String name = url.getFile();
                    configFile = new File(name);
                    
                    if (configFile.isAbsolute())
                        bakFile = new File(name+".bak");
                    else {
                        configFile = new File(Main.configDir, name);
                        bakFile = new File(Main.configDir, name+".bak");
                    }
                
                    // A directory is rejected before anything is renamed.
                    if (configFile.isDirectory()) {
                        QExceptionList errors = new QExceptionList();
                        errors.printf("{0} is a directory.\n", name);
                        throw errors;
                    }
          
                    if (logFormat == null)
                        initLogFormat();
                
                    // The existing file becomes the backup, and its leading comment lines decide
                    // the header. If one of them parses as a generated header, the comments
                    // collected so far are dropped and a fresh header is written. If none does,
                    // every leading comment line is kept verbatim and no new header is added.
                    if (configFile.exists()) {
                        configFile.renameTo(bakFile);
                    
                        BufferedReader r = new BufferedReader(new FileReader(bakFile));

                        try {
                            String line = r.readLine();
                            
                            while (line != null && line.startsWith("#")) {
                                try {
                                    logFormat.parse(line);
                                    comments = "";
                                    break; // exit from the while loop.
                                }
                                catch(ParseException e) {
                                    comments += line+"\n";
                                }
                            
                                line = r.readLine();
                            }
                        } finally {
                            r.close();
                        }
                    }
                
                    os = new FileOutputStream(configFile);
                }
                else {
                    // For other protocols the configuration is written to the connection's output
                    // stream.
                    URLConnection c = url.openConnection();
                    c.setDoOutput(true);
                    os = c.getOutputStream();
                }
            
                // An empty comment string, including the case where no file existed before, gets a
                // generated header framed by lone # lines.
                if ("".equals(comments))
                {
                    String lc = "#\n";
                    String host;
                
                    // The local host name goes into the header, with localhost when it cannot be
                    // found or looking it up is not allowed.
                    try {
                        host = InetAddress.getLocalHost().getHostName();
                    }
                    catch(UnknownHostException e) {
                        host = "localhost";
                    }
                    catch(SecurityException e) {
                        host = "localhost";
                    }
                    
                    if (logFormat == null)
                        initLogFormat();
                    
                    Object[] args = {host, new Date()};
                    String date = logFormat.format(args);
                    lc += date+"\n";
                    lc += "#\n\n";
                    comments = lc;
                }
                
                QDebug.println(4194304, "adding comments :\n"+comments);
                
                PrintWriter w = new PrintWriter(os);
                
                w.print(comments);
                
                conf.print(w);
            
                w.close();
                // Closing the writer also closes os, and nulling it keeps the finally block from
                // closing it again.
                os = null;
            }
            catch(IOException e) {
                QDebug.printException(e);
                
                QExceptionList errors = new QExceptionList();
                errors.printf("Exception occurred while saving to {0}: {1}\n",
                    confurl.toExternalForm(), e.getLocalizedMessage());
                throw errors;
            }
            finally {
            
                try {
                    if (os != null) {
                        os.close();
                        os = null;
                    }
                }
                catch(IOException e) {
                    QDebug.printException(e);
                }
                
                // If writing never recreated the file but a backup exists, the backup is renamed
                // back so the previous configuration is not lost.
                if ("file".equals(protocol) && configFile != null)
                    if (!configFile.exists() && bakFile.exists())
                        bakFile.renameTo(configFile);
            }
        }
    }
    
    /**
     * Checks the configuration, then records its URL in ba_config.location while keeping the
     * file's leading comment lines. It then regenerates autopush files, applies the differences to
     * the running state, applies agent properties and announces the change. Failing to read or
     * write the location file is only logged.
     */
    private void doRestart(QConfiguration tmpconf, boolean fetched) throws QExceptionList {
        
        performCheck(tmpconf);        
        QDebug.printf("Configuration checking complete.\n");
        
        // Save config location
        String before_comments = "";
        File locationFile = null;
        
        // Only the comment lines before the first non-comment line are kept; the old URL line and
        // anything after it are replaced.
        try {
            BufferedReader lf = new BufferedReader(new FileReader(
                                            locationFile = new File(Main.configDir, "ba_config.location")));
                                            
            try {
                String line = lf.readLine();

                while (line != null && line.startsWith("#")) {
                    before_comments += line+"\n";
                    line = lf.readLine();
                }
            } finally {
                lf.close();
            }
        }
        catch(FileNotFoundException e) {
        
        }
        catch(IOException e) {
            QDebug.printException(e);
        }
        
        locationFile = new File(Main.configDir, "ba_config.location");
        
        try {
            PrintWriter lf = new PrintWriter(new FileOutputStream(locationFile));

            lf.print(before_comments);
            lf.println(tmpconf.getConfigURL().toExternalForm());
            lf.close();
        }
        catch(java.io.IOException e) {
            // log a warning
            QDebug.printException(e);
        }

        // Interfaces and autopush files are set up before the differences are applied, as in
        // performStart.
        setupAllInterfaces(tmpconf);
        
        applyInternal(tmpconf);
        
        // Agent properties are applied only after the configuration has been applied without
        // error.
        Main.applyAgentProperties(this, adaptor);

        try {
            dispatcher.handleEvent(new QConfigChangedEvent(this, tmpconf.getConfigURL()), name);
        }
        catch(Exception e) {
            QDebug.printException(e);
        }
        
        QDebug.printf("Bandwidth Manager Policy Agent successfully restarted.\n");
    }

    /*
     * Restarts the agent with the configuration at the given URL,
     * or at the default location if the URL is null.
     */    
    public void performRestart(QURL url)
                        throws QExceptionList {        
        // Refuses while another restart runs. Otherwise it loads, prints warnings and reapplies
        // the configuration, clearing the flag in a finally block whatever the outcome.
        if (checkAdaptor())
            adaptor.checkWriteAccess();
            
        // The flag is tested and set under the object's lock, so two callers cannot both see it
        // clear.
        synchronized (this) {   // test and set at once: one restart at a time
            if (restartFlag) {
                QExceptionList errors = new QExceptionList();
                errors.printf("Reconfiguration of Bandwidth Manager is already in progress.\n");
                throw errors;
            }
        
            restartFlag = true;
        }
        
        try {
            QConfiguration conf = performLoad(url);
            
            if (!conf.getWarnings().isEmpty())
                conf.getWarnings().print();
            
            doRestart(conf, url != null);
        }
        finally {        
            // Cleared in finally, so a failed restart does not block later ones.
            restartFlag = false;
        }
    }

    /**
     * Only QSchedulerEvent instances are handled; each reloads the configuration at the event's
     * URL and reapplies it. Errors are printed, not thrown, so the scheduler's caller never sees
     * them.
     */
    public void handleScheduler(SchedulerEvent ev) {

        if (ev instanceof QSchedulerEvent) {
            try {
                QSchedulerEvent qse = (QSchedulerEvent) ev;

                QConfiguration tmpconf = performLoad(qse.getConfigURL());

                if (!tmpconf.getWarnings().isEmpty())
                    tmpconf.getWarnings().print();
                
                doRestart(tmpconf, true);
            }
            catch(QExceptionList e) {
                e.print();
            }
        }
    }

    // QConfigListener interface    
    public void handleQConfigEvent(QConfigEvent ev) {
        
        // A start event runs synchronously and prints its errors. A restart is handed to a new
        // thread so the dispatcher is not held for the whole reconfiguration. A stop event stops
        // the agent unless the dispatcher itself sent it.
        if (ev instanceof QStartEvent) {
            try {
                performStart(ev.getConfigURL());
            }
            catch(QExceptionList e) {
                e.print();
            }
        }
        else if (ev instanceof QRestartEvent) {
            new Thread(new QRestartThread(this, ev), "BM restart thread").start();
        }
        else if (ev instanceof QStopEvent) {
        
            // Ignore events sent by self to avoid infinite loops.
            if (ev.getSource() == dispatcher)
                return;
                
            // Stop the agent when an Stop event is received
            try {                
                performStop();
            }
            catch(QExceptionList e) {
                e.print();
            }
        }
    }

    // QResolver interface
    
    native synchronized public byte[] performResolveAddress(String name);
    native synchronized public byte[] performResolveHost(String name);
    native synchronized public byte[] performResolveNetwork(String name);
    
    /**
     * Protocol numbers come back from the native lookup as ints and are narrowed to a byte, so a
     * number above 127 wraps; for example, 200 becomes -56.
     */
    synchronized public byte performResolveProtocol(String name) 
            throws IllegalArgumentException {
            
        int protocol = getProtoByName(name);
        
        if (protocol == -1)
            throw new IllegalArgumentException("unknown protocol name: "+name);
        
        return (byte)protocol;
    }
    
    native synchronized public int performResolveService(String name);
    
    /**
     * Set up a NetFlow host.
     * @param host the host to send netflow datagrams to.
     * @param port destination port number.
     */    
    synchronized public void performSetupNetFlow(QHost host, int port)
                     throws QExceptionList, UnauthorizedSecurityException
    {
        // A null host is allowed and skips performCheck. The native setup runs first, then the
        // values are stored in Main, and they are persisted only when the write check returned
        // true.
        boolean access = false;
        
        if (checkAdaptor())
            access = adaptor.checkWriteAccess();
            
        if (host != null)
            performCheck(host);
            
        setupNetFlow(host, port);
        
        Main.setNetFlowHost(host);
        Main.setNetFlowPort(new Integer(port));
        
        if (access)
            Main.saveAgentProperties();
    }

    /**
     * Get a NetFlow host, if any.
     * @return the host to which netflow datagrams are sent.
     *         null if NetFlow monitoring is disabled.
     */    
    public QHost getNetFlowHost()
    {
        return Main.getNetFlowHost();
    }

    /**
     * Get a NetFlow port, if any.
     * @return the port to which netflow datagrams are sent.
     *         null if NetFlow monitoring is disabled.
     */
    public Integer getNetFlowPort()
    {
        return Main.getNetFlowPort();
    }
    
    public Integer getAgentPort() {
        return Main.getAgentPort();
    }
    
    /**
     * Acts only when an adaptor is registered and the port differs. The adaptor is unregistered,
     * made to wait, given the new port in Main, and registered again under a name ending in
     * protocol=http,port=<port>, such as port=8082. Properties are saved only when write access
     * was granted.
     */
    public void setAgentPort(Integer port) throws QExceptionList {
        boolean access = false;
        
        if (checkAdaptor())
            access = adaptor.checkWriteAccess();
        
        if (adaptor != null) {
            if (!adaptor.getPort().equals(port)) {
                ObjectName adaptorName = adaptor.getObjectName();
                
                try {
                    // Unregistration errors are only logged, so the re-registration below is still
                    // attempted.
                    cmf.delObject(adaptorName);
                }
                catch(InvocationTargetException e) {
                
                    QDebug.printThrowable(e.getTargetException());
                }
                catch(InstanceNotFoundException e) {
        
                    QDebug.printException(e);
                }
                
                adaptor.performWaitState(1, 0L);
                
                Main.setAgentPort(port);
                
                // The name is rebuilt from the new port, so the adaptor is found under its new
                // port after the switch.
                ObjectName adaptorObjectName = 
                    new ObjectName(cmf.getDomain()+":"+"com.sun.jaw.reference.client.adaptor.AdaptorMO"
                                   +".protocol=http"
                                   +",port="+port);

                try {                    
                    adaptor.initCmf(cmf, adaptorObjectName, false, null); // registers it and keeps the new name
                    if (access)
                        Main.saveAgentProperties();
                }
                catch(InstanceAlreadyExistException e) {

                    QDebug.printException(e);
                }
            }
        }
    }

    public Integer getDirPort() {
        return Main.getDirPort();
    }
    
    /**
     * Acts only when the port differs. Main's port is changed only after the directory object has
     * been found, so a missing object leaves both untouched and is only logged.
     */
    public void setDirPort(Integer port) throws QExceptionList {
        boolean access = false;
        
        if (checkAdaptor())
            access = adaptor.checkWriteAccess();
        
        QDir dir;
        
        if (!Main.getDirPort().equals(port)) {
            ObjectName dirName = new ObjectName(cmf.getDomain(), 
                                              "com.sun.ba.mo.QDirMO");
            
            try {
                dir = (QDir)cmf.retrieveObject(dirName);
            
                Main.setDirPort(port);
            
                dir.setPort(port);
                
                if (access)
                    Main.saveAgentProperties();
            }
            catch(InstanceNotFoundException e) {
        
                QDebug.printException(e);
            }
        }
    }
    
    /**
     * Is this agent configured to run in lightweight mode?
     */
    public boolean isLightweight()
    {
        return Main.isLightweight();
    }

    /**
     * The flag changes in Main at once; it is saved to the agent properties only when the write
     * check returned true.
     */
    public void setLightweight(boolean flag) throws QExceptionList {
        boolean access = false;
        
        if (checkAdaptor())
            access = adaptor.checkWriteAccess();

        Main.setLightweight(flag);
        
        if (access)
            Main.saveAgentProperties();
    }

    /**
     * Without a registered adaptor there is nothing to change, and the call does nothing.
     */
    public void setPassword(String password) throws QExceptionList {
        if (checkAdaptor())
            adaptor.checkWriteAccess();

        if (adaptor != null)
            adaptor.changePassword(password);
    }

    /**
     * Listeners are registered for QConfigEvent, so start, restart and stop events reach them
     * through the dispatcher.
     */
    public void addQConfigListener(QConfigListener listener) {
    
        dispatcher.addListener(listener, QConfigEvent.class);
    }

    public void removeQConfigListener(QConfigListener listener) {
    
        dispatcher.removeListener(listener, QConfigEvent.class);
    }
}
