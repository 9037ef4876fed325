/*
 * Holds a whole configuration: interfaces with their class trees, plus filters, services and
 * groups, with the links between them kept consistent. doParse reads the text format line by line
 * into blocks, builds each interface's class tree from parent and previous names, then swaps the
 * name-only filters and services for the configuration's own instances. print writes the same
 * format back. addInterface marks an interface as counted and removeInterface and clear unmark it,
 * so filter reference counts follow membership in this configuration. The performCheck overloads
 * gather every problem into one QExceptionList rather than stopping at the first.
 */
package com.sun.ba.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A configuration: interfaces with their class trees, filters, services
 * and groups. Read by doParse and written by print in the configuration
 * format; checked by performCheck.
 */
public class QConfiguration implements Serializable {

    /**
     * Each list is searched through List.find, so a String key matches the name of the held
     * element.
     */
    protected List interfaces = new List();
    protected List filters = new List();
    protected List services = new List();
    protected List groups = new List();

    private int timeout;
    private String context;
    private QURL configURL;
    /**
     * Collects non-fatal parse messages, such as a key given twice; errors go to the list that
     * doParse throws instead.
     */
    private QExceptionList warnings = new QExceptionList();
    /**
     * Transient and set only by doParse, so it is null after deserialization; resolver()
     * substitutes this object when the configuration is itself a QResolver.
     */
    private transient QResolver resolver;

    /**
     * Shared cache of the parsed predefined.conf, filled on first use by getPredefServices.
     */
    private static QConfiguration predefServices;

    public QConfiguration() {
    }

    private QResolver resolver() {
	return this instanceof QResolver ? (QResolver) this : resolver;
    }

    // Settings

    /** Timeout in seconds of dynamic classes and filters; 0 = none. */
    public int getTimeout() {
	return timeout;
    }

    public void setTimeout(int timeout) {
	this.timeout = timeout;
    }

    public String getContext() {
	return context;
    }

    public void setContext(String context) {
	this.context = context;
    }

    public QURL getConfigURL() {
	return configURL;
    }

    public void setConfigURL(QURL configURL) {
	this.configURL = configURL;
    }

    /** Warnings of the parsing. */
    public QExceptionList getWarnings() {
	return warnings;
    }

    /** Removes all interfaces, filters, services and groups. */
    public void clear() {
	// Each interface is unmarked as counted before the lists are emptied, which is the reverse of
	// what addInterface does.
	for (int i = 0; i < interfaces.size(); i++)
	    getInterface(i).setCounted(false);
	interfaces.removeAllElements();
	filters.removeAllElements();
	services.removeAllElements();
	groups.removeAllElements();
    }

    // Interfaces

    public int getNbInterfaces() {
	return interfaces.size();
    }

    public QInterface getInterface(int i) {
	return (QInterface) interfaces.elementAt(i);
    }

    public QInterface getInterface(QIfName ifn) {
	// The lookup uses the interface name's text, which List.nameOf compares against
	// QInterface.getIfName().toString().
	return (QInterface) interfaces.get(ifn.toString());
    }

    /**
     * Adds iface, its classes taking this configuration's filters of the
     * same names; false if an interface of that name exists.
     */
    public boolean addInterface(QInterface iface) {
	// The duplicate test relies on QInterface.equals; when it finds one, nothing is changed.
	if (interfaces.indexOf(iface) != -1)
	    return false;
	interfaces.addElement(iface);
	// The class trees' filters are swapped for this configuration's instances before counting, so
	// the counts land on the shared filters. No error list is passed, so an unknown filter is kept
	// silently.
	relink(iface, null);
	iface.setCounted(true);
	return true;
    }

    public void removeInterface(QInterface iface) {
	if (interfaces.removeElement(iface))
	    iface.setCounted(false);
    }

    // Filters

    public int getNbFilters() {
	return filters.size();
    }

    public QFilter getFilter(int i) {
	return (QFilter) filters.elementAt(i);
    }

    public QFilter getFilter(String name) {
	return (QFilter) filters.get(name);
    }

    public QFilter[] getFilterArray() {
	QFilter[] a = new QFilter[filters.size()];
	filters.copyInto(a);
	return a;
    }

    public void addFilter(QFilter fl) {
	filters.addElement(fl);
    }

    public void removeFilter(String name) {
	// Only the list entry goes; classes that hold this filter are not touched.
	filters.remove(name);
    }

    /** Gives fl the name, hosts and services of flNew; fl keeps its handle and references. */
    public void modifyFilter(QFilter fl, QFilter flNew) {
	fl.copyFrom(flNew);
    }

    // Services

    public int getNbServices() {
	return services.size();
    }

    public QService getService(int i) {
	return (QService) services.elementAt(i);
    }

    public QService getService(String name) {
	return (QService) services.get(name);
    }

    public QService performGetService(String name) {
	return getService(name);
    }

    public void addService(QService s) {
	services.addElement(s);
    }

    public void removeService(String name) {
	services.remove(name);
    }

    public void removeService(QService s) {
	services.remove(s.getName());
    }

    // Groups

    public int getNbGroups() {
	return groups.size();
    }

    public QGroup getGroup(int i) {
	return (QGroup) groups.elementAt(i);
    }

    public QGroup getGroup(String name) {
	return (QGroup) groups.get(name);
    }

    public void addGroup(QGroup g) {
	groups.addElement(g);
    }

    public void removeGroup(String name) {
	groups.remove(name);
    }

    public void removeGroup(QGroup g) {
	groups.remove(g.getName());
    }

    // Classes

    /** The class named cn, or null. */
    public QClass getClass(QClassName cn) {
	// A name whose class part is "root" resolves to the interface itself, which is not a QClass,
	// so the result here is null.
	ClassParent p = performGetClParent(cn);
	return p instanceof QClass ? (QClass) p : null;
    }

    public QClass performGetClass(QClassName cn) {
	return getClass(cn);
    }

    /** The class named cn, or the interface for cn's class "root"; null if none. */
    public ClassParent performGetClParent(QClassName cn) {
	// Without an interface part there is no tree to search.
	if (cn == null || cn.getIfaceName() == null)
	    return null;
	QInterface iface = getInterface(cn.getIfaceName());
	// An unknown interface gives null through iface.
	if (iface == null || "root".equals(cn.getClassName()))
	    return iface;
	return iface.findClass(cn.getClassName());
    }

    /**
     * Adds cl (and its subclasses) under parent after previous (first if
     * null). Returns the name of a class in conflict, or null if added.
     */
    public QClassName addClass(QClass cl, ClassParent parent, QClass previous) {
	// The whole incoming subtree is checked against the target interface before anything is
	// inserted, so a conflict leaves the tree unchanged.
	QClassName c = conflict(parent.getInterface(), cl, new Vector());
	if (c != null)
	    return c;
	// previous counts only when it is a direct child of parent; otherwise cl goes first. For
	// example, a previous at index 2 puts cl at index 3.
	parent.insert(cl, previous != null && previous.getParent() == parent ?
			  parent.indexOf(previous)+1 : 0);
	return null;
    }

    /** As addClass(QClass, ClassParent, QClass), with names; a missing parent is returned. */
    public QClassName addClass(QClass cl, QClassName parent, QClassName previous) {
	// An unknown parent name is returned as the conflict. An unknown previous name makes getClass
	// return null, so cl is inserted first.
	ClassParent p = performGetClParent(parent);
	if (p == null)
	    return parent;
	return addClass(cl, p, getClass(previous));
    }

    /**
     * Walks cl's subtree depth first. A name conflicts when it is "root", when it repeats within
     * the subtree (names), or when it belongs to a different class already in the interface.
     * Finding cl itself is not a conflict. The first conflict found is returned, named under the
     * interface, or under cl's own interface name when iface is null.
     */
    private QClassName conflict(QInterface iface, QClass cl, Vector names) {
	String n = cl.getName();
	QClass other = iface == null ? null : iface.findClass(n);
	if ("root".equals(n) || names.contains(n) || (other != null && other != cl))
	    return new QClassName(iface == null ? cl.getIfName() : iface.getIfName(), n);
	names.addElement(n);
	for (int i = 0; i < cl.getNbClasses(); i++) {
	    QClassName c = conflict(iface, cl.getClass(i), names);
	    if (c != null)
		return c;
	}
	return null;
    }

    /**
     * Gives cl the name, bandwidths and priority of attrs, and its place
     * when attrs has a parent name. Returns the name in conflict, or null.
     */
    public QClassName modifyClass(QClass cl, QClass attrs) {
	QInterface iface = cl.getInterface();
	// A null name in attrs keeps the current name.
	String name = attrs.getName() == null ? cl.getName() : attrs.getName();
	// Only a real rename is checked: the new name must not be "root" and must not already be used
	// in the interface.
	if (!name.equals(cl.getName())) {
	    QClass other = iface.findClass(name);
	    if ("root".equals(name) || other != null)
		return new QClassName(cl.getIfName(), name);
	}
	ClassParent np = null;
	QClass prev = null;
	QClassName pn = attrs.getParentName();
	if (pn != null) {
	    // The new parent is looked up in cl's own interface, whatever interface pn carries.
	    np = performGetClParent(new QClassName(cl.getIfName(), pn.getClassName()));
	    // Walks up from the new parent. If cl is met, the new parent is cl or one of its
	    // descendants, which would create a cycle, so pn is returned and nothing changes.
	    for (ClassParent p = np; p instanceof QClass; p = ((QClass) p).getParent())
		if (p == cl)
		    np = null;
	    if (np == null)
		return pn;
	    if (attrs.getPreviousName() != null)
		prev = iface.findClass(attrs.getPreviousName().getClassName());
	    // A previous that is cl itself, or that is not a child of the new parent, is ignored,
	    // which puts cl first.
	    if (prev == cl || (prev != null && prev.getParent() != np))
		prev = null;
	}
	// The name and attributes are applied before any move, so the move works with the new name.
	cl.rename(name);
	cl.copyAttributes(attrs);
	// cl moves only when its parent or its preceding sibling changes; the same parent with the
	// same previous keeps it in place. The move goes through detach and insert, so filter
	// references are released and then taken again.
	if (np != null && (np != cl.getParent() ||
			   !QService.eq(prev == null ? null : prev.getDName(), cl.getPreviousName()))) {
	    removeClass(cl);
	    // The index is taken after the removal, so it stays correct even when cl was ahead of prev
	    // in the same list.
	    np.insert(cl, prev == null ? 0 : np.indexOf(prev)+1);
	}
	return null;
    }

    /** Removes cl (and its subclasses) from its parent. */
    public void removeClass(QClass cl) {
	// A detached class has no parent to leave.
	if (cl.getParent() != null)
	    cl.getParent().detach(cl);
    }

    // References

    /**
     * Replaces the services of fl by this configuration's services of the
     * same names; a service known nowhere must be complete.
     */
    public void updateFilterReferences(QFilter fl) throws QExceptionList {
	// Each of the filter's services is replaced by the service of the same name defined here. An
	// unknown service without a protocol is an error; one with a protocol is kept as a complete
	// definition.
	QExceptionList errors = new QExceptionList();
	for (int i = 0; i < fl.getNbServices(); i++) {
	    QService s = fl.getService(i);
	    QService d = performGetService(s.getName());
	    if (d != null) {
		// resolve is given no error list, so problems in a shared service are not reported here.
		d.resolve(resolver(), null);
		fl.setService(i, d);
	    }
	    else if (s.getProtocol() == null)
		errors.printf("Filter {0}: unknown service {1}\n", fl.getName(), s.getName());
	}
	// Hosts are resolved with this configuration passed to resolve.
	if (fl.getLocal() != null)
	    fl.getLocal().resolve(resolver(), this);
	if (fl.getRemote() != null)
	    fl.getRemote().resolve(resolver(), this);
	// Every service is handled before the errors are thrown, so the filter is updated as far as
	// possible even when there are errors.
	if (!errors.isEmpty())
	    throw errors;
    }

    /**
     * Replaces the filters held by cp's classes by this configuration's
     * filters of the same names.
     */
    public void updateClassReferences(ClassParent cp) throws QExceptionList {
	QExceptionList errors = new QExceptionList();
	relink(cp, errors);
	if (!errors.isEmpty())
	    throw errors;
    }

    /**
     * enumerate lists only the descendants, so a QClass is relinked itself first; an interface is
     * not relinked itself, only its descendants.
     */
    private void relink(ClassParent cp, QExceptionList errors) {
	if (cp instanceof QClass)
	    relink((QClass) cp, errors);
	for (Enumeration e = cp.enumerate(); e.hasMoreElements(); )
	    relink((QClass) e.nextElement(), errors);
    }

    private void relink(QClass cl, QExceptionList errors) {
	// One index covers the static filters and then the dynamic ones. With 2 filters and 1 dynamic
	// filter, i = 2 maps to dynamic index 0.
	for (int i = 0; i < cl.getNbFilters() + cl.getNbDynFilters(); i++) {
	    boolean dyn = i >= cl.getNbFilters();
	    QFilter f = dyn ? cl.getDynFilter(i - cl.getNbFilters()) : cl.getFilter(i);
	    QFilter r = getFilter(f.getName());
	    // An unknown filter stays in place and is reported only when an error list is given.
	    if (r == null) {
		if (errors != null)
		    errors.printf("Class {0}: unknown filter {1}\n", cl.getDName().toString(), f.getName());
	    }
	    else if (r != f) {
		if (dyn)
		    cl.setDynFilter(i - cl.getNbFilters(), r);
		else
		    cl.setFilter(i, r);
		// Moving the class's reference from the old instance to the new one keeps both counts
		// right; references are moved only when the class counts.
		if (cl.isCounted()) {
		    f.addRef(-1);
		    r.addRef(1);
		}
	    }
	}
    }

    private static QService lookupService(QConfiguration conf, String name) {
	QService s = conf.getService(name);
	// A name not defined in conf falls back to the predefined services.
	if (s == null && getPredefServices() != null)
	    s = getPredefServices().getService(name);
	return s;
    }

    /** The predefined services, shipped with the code; null if missing. */
    public static synchronized QConfiguration getPredefServices() {
	if (predefServices == null) {
	    URL u = QConfiguration.class.getResource("predefined.conf");
	    if (u != null) {
		try {
		    // predefServices is set to an empty configuration before parsing, so a lookupService
		    // call made while predefined.conf is being parsed finds a non-null configuration and
		    // does not start parsing again. If parsing throws, that empty configuration stays
		    // cached and the errors are printed.
		    predefServices = new QConfiguration();	// no recursion while parsing
		    predefServices = doParse(u, null);
		}
		catch (QExceptionList e) {
		    e.print();
		}
	    }
	}
	return predefServices;
    }

    // Checks

    /** Checks conf: every error is reported in the one QExceptionList thrown. */
    public void performCheck(QConfiguration conf) throws QExceptionList {
	// One list collects the errors from every section.
	QExceptionList e = new QExceptionList();
	if (conf.getTimeout() < 0)
	    e.printf("Invalid timeout: {0}\n", ""+conf.getTimeout());
	for (int i = 0; i < conf.getNbServices(); i++)
	    conf.getService(i).resolve(resolver(), e);
	for (int i = 0; i < conf.getNbGroups(); i++)
	    check(conf.getGroup(i), e);
	for (int i = 0; i < conf.getNbFilters(); i++)
	    check(conf.getFilter(i), conf, e);
	for (int i = 0; i < conf.getNbInterfaces(); i++) {
	    QInterface iface = conf.getInterface(i);
	    if (iface.getRate() <= 0)
		e.printf("Interface {0}: invalid rate {1}\n", iface.getIfName().toString(), ""+iface.getRate());
	    // With a default class, a class named "default" must be a direct child of the interface,
	    // with no filters and no subclasses.
	    if (iface.isDefaultClass()) {
		QClass d = iface.findClass("default");
		if (d == null || d.getParent() != iface)
		    e.printf("Interface {0}: the default class must be declared under root.\n",
			     iface.getIfName().toString());
		else if (d.getNbFilters() > 0 || d.getNbClasses() > 0)
		    e.printf("Interface {0}: the default class can have no filters and no subclasses.\n",
			     iface.getIfName().toString());
	    }
	    // This sums the interface's direct classes; each class's own children are summed in
	    // check(QClass, ...).
	    checkSum(iface, e);
	    for (Enumeration en = iface.enumerate(); en.hasMoreElements(); )
		check((QClass) en.nextElement(), conf, false, e);
	}
	if (!e.isEmpty())
	    throw e;
    }

    /** Checks cl and its subclasses; filters unknown here are checked themselves. */
    public void performCheck(QClass cl) throws QExceptionList {
	QExceptionList e = new QExceptionList();
	// The sum is checked at cl's parent, so cl's bandwidth is counted together with its siblings'.
	if (cl.getParent() != null)
	    checkSum(cl.getParent(), e);
	// inline is true here: a filter unknown to this configuration is checked as a definition of
	// its own instead of being reported as unknown.
	check(cl, this, true, e);
	for (Enumeration en = cl.enumerate(); en.hasMoreElements(); )
	    check((QClass) en.nextElement(), this, true, e);
	if (!e.isEmpty())
	    throw e;
    }

    public void performCheck(QFilter fl) throws QExceptionList {
	QExceptionList e = new QExceptionList();
	check(fl, this, e);
	if (!e.isEmpty())
	    throw e;
    }

    public void performCheck(QService s) throws QExceptionList {
	QExceptionList e = new QExceptionList();
	// A null name skips the duplicate test but is still reported.
	if (s.getName() == null)
	    e.printf("A service needs a name.\n");
	else if (getService(s.getName()) != null)
	    e.printf("Service {0} already exists.\n", s.getName());
	s.resolve(resolver(), e);
	if (!e.isEmpty())
	    throw e;
    }

    public void performCheck(QGroup g) throws QExceptionList {
	QExceptionList e = new QExceptionList();
	// A group with a null name is not tested for duplicates; check reports the missing name.
	if (g.getName() != null && getGroup(g.getName()) != null)
	    e.printf("Group {0} already exists.\n", g.getName());
	check(g, e);
	if (!e.isEmpty())
	    throw e;
    }

    public void performCheck(QHost h) throws QExceptionList {
	// Only the failure itself is reported; resolve gets no error list.
	if (!h.resolve(resolver(), this)) {
	    QExceptionList e = new QExceptionList();
	    e.printf("Unknown host: {0}\n", h.getName());
	    throw e;
	}
    }

    private void check(QGroup g, QExceptionList e) {
	if (g.getName() == null)
	    e.printf("A group needs a name.\n");
	for (int i = 0; i < g.getNbHosts(); i++)
	    if (!g.getHost(i).resolve(resolver(), null))
		e.printf("Group {0}: unknown host {1}\n", g.getName(), g.getHost(i).getName());
    }

    private void check(QFilter fl, QConfiguration conf, QExceptionList e) {
	if (fl.getName() == null)
	    e.printf("A filter needs a name.\n");
	// Local and remote are checked the same way. A null end is skipped; print writes it as "any".
	QHost[] hosts = {fl.getLocal(), fl.getRemote()};
	for (int i = 0; i < 2; i++)
	    if (hosts[i] != null && !hosts[i].resolve(resolver(), conf))
		e.printf("Filter {0}: unknown host {1}\n", fl.getName(), hosts[i].getName());
	for (int i = 0; i < fl.getNbServices(); i++) {
	    QService s = fl.getService(i);
	    // A service known here or among the predefined ones is resolved silently. An unknown one
	    // must carry its own protocol to be checked as complete; otherwise it is an error.
	    QService d = lookupService(conf, s.getName());
	    if (d != null)
		d.resolve(resolver(), null);
	    else if (s.getProtocol() != null)
		s.resolve(resolver(), e);
	    else
		e.printf("Filter {0}: unknown service {1}\n", fl.getName(), s.getName());
	}
    }

    private void check(QClass cl, QConfiguration conf, boolean inline, QExceptionList e) {
	String n = cl.getDName().toString();
	if (cl.getBandwidth() < 0 || cl.getBandwidth() > 100)
	    e.printf("Class {0}: invalid bandwidth {1}\n", n, ""+cl.getBandwidth());
	// getMaxBandwidth falls back to the bandwidth when no maximum is set, so an unset maximum
	// never fails the lower bound.
	if (cl.getMaxBandwidth() < cl.getBandwidth() || cl.getMaxBandwidth() > 100)
	    e.printf("Class {0}: invalid maximum bandwidth {1}\n", n, ""+cl.getMaxBandwidth());
	if (cl.getPriority() < 0)
	    e.printf("Class {0}: invalid priority {1}\n", n, ""+cl.getPriority());
	for (int i = 0; i < cl.getNbFilters(); i++) {
	    QFilter f = cl.getFilter(i);
	    if (conf.getFilter(f.getName()) != null)
		continue;
	    if (inline)
		check(f, conf, e);
	    else
		e.printf("Class {0}: unknown filter {1}\n", n, f.getName());
	}
	checkSum(cl, e);
    }

    /**
     * Only direct children are summed. Subclasses at 60 and 50 give 110 and an error even though
     * each value is valid; a parent without children gives 0.
     */
    private static void checkSum(ClassParent p, QExceptionList e) {
	int sum = 0;
	for (int i = 0; i < p.getNbClasses(); i++)
	    sum += p.getClass(i).getBandwidth();
	if (sum > 100)
	    e.printf("Class {0}: the bandwidths of its subclasses add up to more than 100%.\n",
		     p.getDName().toString());
    }

    // Parsing

    /**
     * Reads the configuration at url; names are resolved through r (may be
     * null). Throws every syntax error at once.
     */
    public static QConfiguration doParse(URL url, QResolver r) throws QExceptionList {
	// Syntax errors and any read failure all go into one list, which is thrown at the end, so a
	// partly read configuration is never returned.
	QExceptionList errors = new QExceptionList();
	QConfiguration conf = new QConfiguration();
	// r is set before parse so that host and service resolution during parsing can use it.
	conf.resolver = r;
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	    try {
		conf.parse(in, errors);
	    }
	    finally {
		in.close();
	    }
	}
	catch (IOException e) {
	    errors.printf("Cannot read the configuration {0}: {1}\n", url.toString(), e.toString());
	}
	if (!errors.isEmpty())
	    throw errors;
	return conf;
    }

    /**
     * One pass over the lines. Outside a block, a line is a "keyword name {" header, a timeout or
     * a context. Inside a block, each line is a setting until a lone "}". Interfaces and classes
     * are kept aside and put together only after the whole file is read, because a class may name
     * a parent that is defined later.
     */
    private void parse(BufferedReader in, QExceptionList errors) throws IOException {
	Object block = null;	// the object of the open block
	boolean bad = false;	// its header is in error: it is dropped
	Vector seen = new Vector();	// keywords seen in the open block
	Vector ifaces = new Vector(), classes = new Vector();
	String line;
	int ln = 0;

	while ((line = in.readLine()) != null) {
	    ln++;
	    // Everything after '#' is dropped. Lines that are blank after trimming are skipped but
	    // still counted in ln, so messages give the file's line number.
	    int c = line.indexOf('#');
	    if (c != -1)
		line = line.substring(0, c);
	    line = line.trim();
	    if (line.length() == 0)
		continue;
	    // Splits on runs of whitespace: "class  a/b  {" gives three tokens, so the brace must be a
	    // token of its own.
	    String[] t = line.split("\\s+");
	    String k = t[0], l = ""+ln;
	    QDebug.println(4194304, "QConfiguration.parse: " + line);

	    if (block == null) {
		if (t.length == 3 && "{".equals(t[2])) {
		    String n = t[1];
		    // ne holds the length of the error text, so bad below is true exactly when this header
		    // added an error.
		    int ne = errors.getMessage().length();
		    seen.removeAllElements();
		    if ("service".equals(k)) {
			if (getService(n) != null)
			    errors.printf("Line {0}: service {1} is already defined.\n", l, n);
			block = new QService(n);
		    }
		    else if ("group".equals(k)) {
			if (getGroup(n) != null)
			    errors.printf("Line {0}: group {1} is already defined.\n", l, n);
			block = new QGroup(n);
		    }
		    else if ("filter".equals(k)) {
			if (getFilter(n) != null)
			    errors.printf("Line {0}: filter {1} is already defined.\n", l, n);
			block = new QFilter(n);
		    }
		    else if ("interface".equals(k)) {
			QIfName ifn = QIfName.parse(n);
			if (ifn == null)
			    errors.printf("Line {0}: invalid interface name {1}\n", l, n);
			else if (ifaces.contains(new QInterface(ifn)))
			    errors.printf("Line {0}: interface {1} is already defined.\n", l, n);
			// A block is opened even when the header is in error, so that its settings and closing
			// brace are consumed; bad drops the block at the brace.
			block = new QInterface(ifn);
		    }
		    else if ("class".equals(k)) {
			QClassName cn = QClassName.parse(n);
			if (cn == null)
			    errors.printf("Line {0}: invalid class name {1}\n", l, n);
			else {
			    // Duplicates are looked for in classes, which at this point still holds every
			    // class read so far, because the trees are built only after the whole file is
			    // read.
			    for (int i = 0; i < classes.size(); i++)
				if (cn.equals(((QClass) classes.elementAt(i)).getDName()))
				    errors.printf("Line {0}: class {1} is already defined.\n", l, n);
			    if ("root".equals(cn.getClassName()))
				errors.printf("Line {0}: invalid class name {1}\n", l, n);
			}
			block = cn == null ? new QClass() : new QClass(cn.getIfaceName(), cn.getClassName());
		    }
		    else {
			errors.printf("Line {0}: unknown statement: {1}\n", l, line);
			// An empty String marks an unknown block; its lines are ignored until "}".
			block = "";	// skipped up to its closing brace
		    }
		    bad = errors.getMessage().length() != ne;
		}
		else if ("timeout".equals(k) && t.length == 2 && QService.isNumber(t[1]))
		    timeout = Integer.parseInt(t[1]);
		else if ("context".equals(k) && t.length > 1)
		    context = line.substring(k.length()).trim();
		else
		    errors.printf("Line {0}: unknown statement: {1}\n", l, line);
		continue;
	    }

	    // The closing brace must be alone on its line.
	    if ("}".equals(line)) {
		if (bad)
		    ;
		else if (block instanceof QService)
		    services.addElement(block);
		else if (block instanceof QGroup)
		    groups.addElement(block);
		else if (block instanceof QFilter)
		    filters.addElement(block);
		else if (block instanceof QInterface)
		    ifaces.addElement(block);
		else
		    classes.addElement(block);
		block = null;
		continue;
	    }
	    if (block instanceof String)
		continue;

	    // These keys take a list of values; every other key takes exactly one.
	    boolean multi = "ports".equals(k) || "hosts".equals(k) || "services".equals(k) || "filters".equals(k);
	    if (t.length < 2 || (!multi && t.length != 2)) {
		errors.printf("Line {0}: invalid statement: {1}\n", l, line);
		continue;
	    }
	    // A repeated single-value key keeps its last value and only warns; list keys add up across
	    // repeats.
	    if (!multi && seen.contains(k))
		warnings.printf("Line {0}: {1} is given twice; the last one is used.\n", l, k);
	    seen.addElement(k);
	    String v = t[1];
	    boolean ok = true;

	    if (block instanceof QService) {
		QService s = (QService) block;
		if ("protocol".equals(k))
		    s.setProtocol(v);
		else if ("ports".equals(k))
		    for (int i = 1; i < t.length; i++)
			s.addPort(t[i]);
		else
		    ok = false;
	    }
	    else if (block instanceof QGroup) {
		if ("hosts".equals(k))
		    for (int i = 1; i < t.length; i++)
			((QGroup) block).addHost(new QHost(t[i]));
		else
		    ok = false;
	    }
	    else if (block instanceof QFilter) {
		QFilter f = (QFilter) block;
		if ("local".equals(k))
		    f.setLocal(new QHost(v));
		else if ("remote".equals(k))
		    f.setRemote(new QHost(v));
		else if ("services".equals(k))
		    for (int i = 1; i < t.length; i++)
			f.addService(new QService(t[i]));
		else
		    ok = false;
	    }
	    else if (block instanceof QInterface) {
		QInterface iface = (QInterface) block;
		// A value that fails its test (not a number, not yes or no) leaves ok false and is
		// reported as an invalid statement below.
		if ("rate".equals(k) && QService.isNumber(v))
		    iface.doSetRate(Integer.parseInt(v));
		else if ("activate".equals(k) && yesNo(v) != null)
		    iface.setActivate((byte) (yesNo(v).booleanValue() ? 1 : 0));
		else if ("default_class".equals(k) && yesNo(v) != null)
		    iface.setDefaultClass(yesNo(v).booleanValue());
		else if ("transparent".equals(k))
		    iface.setNetwork(v);
		else
		    ok = false;
	    }
	    else {
		QClass cl = (QClass) block;
		// parent and previous name classes in the block's own interface.
		if ("parent".equals(k))
		    cl.setParentName(new QClassName(cl.getIfName(), v));
		else if ("previous".equals(k))
		    cl.setPreviousName(new QClassName(cl.getIfName(), v));
		else if ("bandwidth".equals(k) && QService.isNumber(v))
		    cl.setBandwidth(Integer.parseInt(v));
		else if ("max_bandwidth".equals(k) && QService.isNumber(v))
		    cl.setMaxBandwidth(Integer.parseInt(v));
		else if ("priority".equals(k) && QService.isNumber(v))
		    cl.setPriority(Integer.parseInt(v));
		else if ("filters".equals(k))
		    for (int i = 1; i < t.length; i++)
			cl.addFilter(new QFilter(t[i]));
		else
		    ok = false;
	    }
	    if (!ok)
		errors.printf("Line {0}: invalid statement: {1}\n", l, line);
	}
	// When the file ends inside a block, the last line read is reported and that block is dropped.
	if (block != null)
	    errors.printf("Line {0}: missing closing brace.\n", ""+ln);

	// Build the class trees: a class goes in once its parent and previous are in.
	for (boolean progress = true; progress; ) {
	    progress = false;
	    for (int i = 0; i < classes.size(); i++) {
		QClass cl = (QClass) classes.elementAt(i);
		// The interface is found by indexOf with a new QInterface made from the class's interface
		// name.
		int x = ifaces.indexOf(new QInterface(cl.getIfName()));
		if (x == -1)
		    continue;
		QInterface iface = (QInterface) ifaces.elementAt(x);
		QClassName pn = cl.getParentName(), prn = cl.getPreviousName();
		// A missing parent name, or the name "root", means the interface itself.
		ClassParent p = pn == null || "root".equals(pn.getClassName()) ? iface :
				iface.findClass(pn.getClassName());
		QClass prev = prn == null ? null : iface.findClass(prn.getClassName());
		if (p == null || (prn != null && prev == null))
		    continue;
		// A previous under a different parent is an error; the class still leaves the waiting
		// list, so it is not reported a second time.
		if (prev != null && prev.getParent() != p)
		    errors.printf("Class {0}: previous class {1} is not a subclass of {2}\n",
				  cl.getDName().toString(), prn.getClassName(), p.getDName().toString());
		else
		    p.insert(cl, prev == null ? 0 : p.indexOf(prev)+1);
		// i-- keeps the loop on the element that has shifted into slot i.
		classes.removeElementAt(i--);
		progress = true;
	    }
	}
	// Whatever remains never found its interface, its parent or its previous class.
	for (int i = 0; i < classes.size(); i++) {
	    QClass cl = (QClass) classes.elementAt(i);
	    if (ifaces.indexOf(new QInterface(cl.getIfName())) == -1)
		errors.printf("Class {0}: interface {1} is not defined.\n",
			      cl.getDName().toString(), cl.getIfName().toString());
	    else
		errors.printf("Class {0}: unknown parent {1} or previous class {2}\n", cl.getDName().toString(),
			      cl.getParentName() == null ? "root" : cl.getParentName().getClassName(),
			      cl.getPreviousName() == null ? "-" : cl.getPreviousName().getClassName());
	}

	// Link classes to filters, filters to services, and resolve names.
	for (int i = 0; i < ifaces.size(); i++)
	    addInterface((QInterface) ifaces.elementAt(i));
	// Adding the interfaces above relinked the class filters to the parsed filters. Here each
	// filter's name-only services are replaced by the defined or predefined services of the same
	// names; unknown ones stay as they are.
	for (int i = 0; i < filters.size(); i++) {
	    QFilter f = getFilter(i);
	    for (int j = 0; j < f.getNbServices(); j++) {
		QService s = lookupService(this, f.getService(j).getName());
		if (s != null)
		    f.setService(j, s);
	    }
	    if (f.getLocal() != null)
		f.getLocal().resolve(resolver, this);
	    if (f.getRemote() != null)
		f.getRemote().resolve(resolver, this);
	}
	// Services are resolved with no error list, so their problems are left for performCheck to
	// report.
	for (int i = 0; i < services.size(); i++)
	    getService(i).resolve(resolver, null);
    }

    private static Boolean yesNo(String v) {
	// Only the exact words "yes" and "no" count; anything else gives null and the statement is
	// rejected.
	return "yes".equals(v) ? Boolean.TRUE : "no".equals(v) ? Boolean.FALSE : null;
    }

    // Printing

    /** Writes this configuration in the format doParse reads. */
    public void print(PrintWriter w) {
	// The timeout is always written; the context only when it is set.
	w.println("timeout " + timeout);
	if (context != null)
	    w.println("context " + context);
	for (int i = 0; i < services.size(); i++) {
	    QService s = getService(i);
	    w.println("\nservice " + s.getName() + " {");
	    if (s.getProtocol() != null)
		w.println("    protocol " + s.getProtocol());
	    if (s.getNbPorts() > 0) {
		w.print("    ports");
		for (int j = 0; j < s.getNbPorts(); j++)
		    w.print(" " + s.getPortText(j));
		w.println();
	    }
	    w.println("}");
	}
	for (int i = 0; i < groups.size(); i++) {
	    QGroup g = getGroup(i);
	    w.println("\ngroup " + g.getName() + " {");
	    if (g.getNbHosts() > 0) {
		w.print("    hosts");
		for (int j = 0; j < g.getNbHosts(); j++)
		    w.print(" " + g.getHost(j).getName());
		w.println();
	    }
	    w.println("}");
	}
	for (int i = 0; i < filters.size(); i++) {
	    QFilter f = getFilter(i);
	    w.println("\nfilter " + f.getName() + " {");
	    // A null end is written as "any".
	    w.println("    local " + (f.getLocal() == null ? "any" : f.getLocal().getName()));
	    w.println("    remote " + (f.getRemote() == null ? "any" : f.getRemote().getName()));
	    if (f.getNbServices() > 0) {
		w.print("    services");
		for (int j = 0; j < f.getNbServices(); j++)
		    w.print(" " + f.getService(j).getName());
		w.println();
	    }
	    w.println("}");
	}
	for (int i = 0; i < interfaces.size(); i++) {
	    QInterface iface = getInterface(i);
	    w.println("\ninterface " + iface.getIfName() + " {");
	    w.println("    rate " + iface.getRate());
	    w.println("    activate " + (iface.getActivate() != 0 ? "yes" : "no"));
	    w.println("    default_class " + (iface.isDefaultClass() ? "yes" : "no"));
	    if (iface.isTrans())
		w.println("    transparent " + iface.getNetwork());
	    w.println("}");
	    // Classes are printed after their interface; a dynamic class is left out together with its
	    // whole subtree.
	    printClasses(w, iface);
	}
	w.flush();
    }

    /** Prints the static subclasses of p, each before its own subclasses. */
    private void printClasses(PrintWriter w, ClassParent p) {
	// prev holds the last printed sibling, so each class after the first gets a previous line; a
	// skipped dynamic class is never named, and the first printed class gets no previous line,
	// which doParse reads as first.
	QClass prev = null;
	for (int i = 0; i < p.getNbClasses(); i++) {
	    QClass cl = p.getClass(i);
	    if (cl.isDynamic())
		continue;
	    w.println("\nclass " + cl.getDName() + " {");
	    // The parent is written by class name only; under an interface this is its distinguished
	    // name's class part.
	    w.println("    parent " + p.getDName().getClassName());
	    if (prev != null)
		w.println("    previous " + prev.getName());
	    w.println("    bandwidth " + cl.getBandwidth());
	    // getMaxBandwidth returns the bandwidth when no maximum is set, so an explicit value is
	    // always written.
	    w.println("    max_bandwidth " + cl.getMaxBandwidth());
	    w.println("    priority " + cl.getPriority());
	    if (cl.getNbFilters() > 0) {
		w.print("    filters");
		for (int j = 0; j < cl.getNbFilters(); j++)
		    w.print(" " + cl.getFilter(j).getName());
		w.println();
	    }
	    w.println("}");
	    prev = cl;
	    printClasses(w, cl);
	}
    }
}
