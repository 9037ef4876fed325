package com.sun.ba.common;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A class of service in an interface's tree. Its bandwidth is a percent
 * of its parent's; its handle is set by the driver (65535 = none yet).
 */
public class QClass extends ClassParent {

    private String name;
    private QIfName ifName;
    private transient ClassParent parent;
    // Where a detached class goes (or went): null parent = keep its place
    private QClassName parentName;
    private QClassName previousName;
    private int bandwidth;
    private int maxBandwidth = -1;
    private int priority;
    private List filters = new List();
    private List dynFilters = new List();
    private int handle = 65535;
    private boolean dynamic;
    private Boolean flowEvents;

    public QClass() {
    }

    public QClass(QIfName ifName, String name) {
	this.ifName = ifName;
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public QIfName getIfName() {
	return ifName;
    }

    public QClassName getDName() {
	return new QClassName(ifName, name);
    }

    public ClassParent getParent() {
	return parent;
    }

    public QInterface getInterface() {
	return parent == null ? null : parent.getInterface();
    }

    boolean isCounted() {
	return parent != null && parent.isCounted();
    }

    void link(ClassParent p) {
	parent = p;
    }

    void attach(ClassParent p) {
	parent = p;
	if (p != null)
	    setIfName(p.getIfName());
    }

    private void setIfName(QIfName ifn) {
	ifName = ifn;
	for (int i = 0; i < getNbClasses(); i++)
	    getClass(i).setIfName(ifn);
    }

    /** Keeps the current place in parentName and previousName. */
    void saveNames() {
	parentName = getParentName();
	previousName = getPreviousName();
    }

    /** Adds n to the reference counts of the filters of this subtree. */
    void count(int n) {
	for (int i = 0; i < filters.size(); i++)
	    getFilter(i).addRef(n);
	for (int i = 0; i < dynFilters.size(); i++)
	    getDynFilter(i).addRef(n);
	for (int i = 0; i < getNbClasses(); i++)
	    getClass(i).count(n);
    }

    /** The parent's name; for a detached class, the one it was given. */
    public QClassName getParentName() {
	return parent == null ? parentName : parent.getDName();
    }

    public void setParentName(QClassName name) {
	parentName = name;
    }

    /** The name of the sibling this class follows; null if first. */
    public QClassName getPreviousName() {
	if (parent == null)
	    return previousName;
	int i = parent.indexOf(this);
	return i > 0 ? parent.getClass(i-1).getDName() : null;
    }

    public void setPreviousName(QClassName name) {
	previousName = name;
    }

    public int getBandwidth() {
	return bandwidth;
    }

    public void setBandwidth(int percent) {
	bandwidth = percent;
    }

    /** Maximum bandwidth in percent of the parent; the bandwidth if not set. */
    public int getMaxBandwidth() {
	return maxBandwidth < 0 ? bandwidth : maxBandwidth;
    }

    public void setMaxBandwidth(int percent) {
	maxBandwidth = percent;
    }

    public int getPriority() {
	return priority;
    }

    public void setPriority(int priority) {
	this.priority = priority;
    }

    /** Bandwidth in bits per second, from the interface's rate down the tree. */
    public int getBandwidthBps() {
	long p = parent instanceof QClass ? ((QClass) parent).getBandwidthBps() :
		 parent instanceof QInterface ? ((QInterface) parent).getRate() : 0;
	return (int) (p * bandwidth / 100);
    }

    public int getHandle() {
	return handle;
    }

    public void setHandle(int handle) {
	this.handle = handle;
    }

    public int getIfHandle() {
	QInterface iface = getInterface();
	return iface == null ? 65535 : iface.getHandle();
    }

    public boolean isDynamic() {
	return dynamic;
    }

    public void setDynamic(boolean dynamic) {
	this.dynamic = dynamic;
    }

    public void setFlowEvents(Boolean flowEvents) {
	this.flowEvents = flowEvents;
    }

    // Filters

    public void addFilter(QFilter fl) {
	filters.addElement(fl);
	if (isCounted())
	    fl.addRef(1);
    }

    public void addDynFilter(QFilter fl) {
	dynFilters.addElement(fl);
	if (isCounted())
	    fl.addRef(1);
    }

    /** Removes fl (found by name) from the filters, else from the dynamic filters. */
    public void removeFilter(QFilter fl) {
	List l = filters.find(fl.getName()) != -1 ? filters : dynFilters;
	int i = l.find(fl.getName());
	if (i == -1)
	    return;
	QFilter f = (QFilter) l.elementAt(i);
	l.removeElementAt(i);
	if (isCounted())
	    f.addRef(-1);
    }

    public boolean containsFilter(QFilter fl) {
	return filters.find(fl.getName()) != -1;
    }

    public boolean containsDynFilter(QFilter fl) {
	return dynFilters.find(fl.getName()) != -1;
    }

    public int getNbFilters() {
	return filters.size();
    }

    public QFilter getFilter(int i) {
	return (QFilter) filters.elementAt(i);
    }

    void setFilter(int i, QFilter fl) {
	filters.setElementAt(fl, i);
    }

    public QFilter[] getFilterArray() {
	return toArray(filters);
    }

    public void resetFilterList() {
	reset(filters);
    }

    public int getNbDynFilters() {
	return dynFilters.size();
    }

    public QFilter getDynFilter(int i) {
	return (QFilter) dynFilters.elementAt(i);
    }

    void setDynFilter(int i, QFilter fl) {
	dynFilters.setElementAt(fl, i);
    }

    public QFilter[] getDynFilterArray() {
	return toArray(dynFilters);
    }

    public void resetDynFilterList() {
	reset(dynFilters);
    }

    private static QFilter[] toArray(List l) {
	QFilter[] a = new QFilter[l.size()];
	l.copyInto(a);
	return a;
    }

    /** Empties l, releasing its filters' references. */
    private void reset(List l) {
	if (isCounted())
	    for (int i = 0; i < l.size(); i++)
		((QFilter) l.elementAt(i)).addRef(-1);
	l.removeAllElements();
    }

    /** Same filters, by name, in any order. */
    public boolean equalsFilters(QClass cl) {
	if (filters.size() != cl.filters.size())
	    return false;
	for (int i = 0; i < filters.size(); i++)
	    if (cl.filters.find(getFilter(i).getName()) == -1)
		return false;
	return true;
    }

    void rename(String name) {
	this.name = name;
    }

    /** Copies the attributes of cl (not its place, name or filters). */
    void copyAttributes(QClass cl) {
	bandwidth = cl.bandwidth;
	maxBandwidth = cl.maxBandwidth;
	priority = cl.priority;
    }

    /** Same name, place and attributes (filters aside). */
    public boolean equals(Object o) {
	if (!(o instanceof QClass))
	    return false;
	QClass cl = (QClass) o;
	return QService.eq(name, cl.name) && QService.eq(ifName, cl.ifName) &&
	       QService.eq(getParentName(), cl.getParentName()) &&
	       QService.eq(getPreviousName(), cl.getPreviousName()) &&
	       bandwidth == cl.bandwidth && getMaxBandwidth() == cl.getMaxBandwidth() &&
	       priority == cl.priority;
    }

    public int hashCode() {
	return name == null ? 0 : name.hashCode();
    }

    /** A detached copy, without subclasses and handle, that keeps its place by name. */
    public Object clone() {
	QClassName pn = getParentName(), prn = getPreviousName();
	QClass c = (QClass) super.clone();
	c.parent = null;
	c.parentName = pn;
	c.previousName = prn;
	c.handle = 65535;
	c.filters = (List) filters.clone();
	c.dynFilters = (List) dynFilters.clone();
	return c;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
	if (parent != null)
	    saveNames();
	out.defaultWriteObject();
    }

    public String toString() {
	return "class " + getDName() + " (parent " + getParentName() + ", bandwidth " + bandwidth +
	       "%, max " + getMaxBandwidth() + "%, priority " + priority + ", handle " + handle + ")";
    }
}
