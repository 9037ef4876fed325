/*
 * Boots and runs the policy agent. main checks the JVM version and installs the agent security
 * manager. It then builds a framework with repository, metadata, MLet and persistent property
 * services, loads agent.properties into the shared static agentProps, and has the framework
 * instantiate Main. Main's initCmf creates the event dispatcher, scheduler, dynamic configuration,
 * stats, directory and launcher beans and starts them. The static helpers read and write
 * agentProps for the rest of the agent: password checks and SASL hashing for QAdaptorServerImpl,
 * port and NetFlow accessors, saving, and re-applying the file through a QStaticConf. agentProps
 * is only assigned in main, so every static accessor needs main to have run first.
 */
package com.sun.ba.agent;

import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QHost;
import com.sun.ba.common.QURL;
import com.sun.ba.config.QDynamicConf;
import com.sun.ba.config.internal.QStaticConf;
import com.sun.ba.ldap.QDir;
import com.sun.ba.security.Crypt;
import com.sun.ba.security.InvalidKeyException;
import com.sun.ba.security.QGuestLoginException;
import com.sun.jaw.impl.agent.services.mlet.MLetSrv;
import com.sun.jaw.impl.agent.services.persistent.PersistentPropertySrv;
import com.sun.jaw.impl.agent.services.security.AgentSecurityManager;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.services.MetaDataSrvIf;
import com.sun.jaw.reference.agent.services.MoRepSrvIf;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.Modification;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Main implements QConstants {

    /**
     * Install root; the launcher's bean path is built under it, e.g. /opt/SUNWconn/ba/html/beans
     * with the default value.
     */
    public static final String homeDir = System.getProperty("BAHOMEDIR", "/opt/SUNWconn/ba");
    /**
     * Directory holding agent.properties, which main and applyAgentProperties read and
     * saveAgentProperties writes.
     */
    public static final String configDir = System.getProperty("BACONFIGFILES", "/etc/opt/SUNWconn/ba");
    
    /**
     * Set in main before the framework creates Main, so initCmf normally finds it non-null and
     * skips its own lookup; it is handed to the launcher.
     */
    private static MLetSrv mletSrv;
    /**
     * Created in main; every load and save of agent.properties goes through it.
     */
    private static PersistentPropertySrv propSrv;
    /**
     * Settings shared by all static methods; null until main loads it, and updated in place
     * afterwards by applyAgentProperties and changePassword.
     */
    private static QAgentProperties agentProps;
    private Framework cmf;
    /**
     * Names of the beans created by initCmf, kept so that lightweight mode and deleteCmf can
     * delete them again.
     */
    private ObjectName dconfName;
    private ObjectName statsName;
    private ObjectName dirName;
    private ObjectName dispName;
    private ObjectName launchName;
    private ObjectName schedName;

    public Main () {
    }

    public void initCmf(Framework cmf, ObjectName objName) throws IllegalAccessException,
							 ServiceNotFoundException,
							 InstanceAlreadyExistException,
							 Throwable {
	this.cmf = cmf;
	String domain = cmf.getDomain ();

	// A null name defaults to the domain plus this class's name.
	if (objName == null)
	    objName = new ObjectName (domain, getClass ().getName ());

	// This ensures that when we try to start services that
	// write to the debug pipe (like the LDAP search agent),
	// the pipe has already been opened and won't render them
	// unable to start.
	QDebug.openNamedPipe ();

	try {
	    try {
		dispName = new ObjectName(domain,
					  "com.sun.ba.events.internal.QEventDispatcher");
		cmf.newObject ("com.sun.ba.events.internal.QEventDispatcher",
			       dispName,
			       null);

		schedName = new ObjectName(domain, "com.sun.ba.mo.QSchedulerMO");
		// The scheduler reference is kept so it can be started later, which happens only in full
		// mode.
		QScheduler sched = (QScheduler)
		    cmf.newObject ("com.sun.ba.agent.QScheduler",
				   schedName,
				   null);
		
		dconfName = new ObjectName(domain, "com.sun.ba.mo.QDynamicConfMO");
		QDynamicConf dconf = (QDynamicConf)
		    cmf.newObject ("com.sun.ba.config.QDynamicConf",
				   dconfName,
				   null);

		// Start up NetFlow event logging now.  Do this here
		// so that we can log starting-up events in
		// performStart().
		if (getNetFlowHost() != null) {
		    // A null configured port falls back to 9991, the same default getNetFlowPort uses.
		    try {
			dconf.performSetupNetFlow(getNetFlowHost(),
						  agentProps.getNetFlowPort() != null ?
						  agentProps.getNetFlowPort() : new Integer(9991));
		    }
		    catch (QExceptionList x) {
			QDebug.printf("Warning: NetFlow host name or IP address specified in agent.properties " +
				      "file is invalid: {0}\n",
				      getNetFlowHost() == null ? "<null>" : getNetFlowHost().getName());
		    }
		}

		statsName = new ObjectName(domain, "com.sun.ba.mo.QStatsInterfaceMO");
		cmf.newObject ("com.sun.ba.stats.QStatsInterface", statsName, null);
		
		dirName = new ObjectName(domain, "com.sun.ba.mo.QDirMO");
		ModificationList props = new ModificationList ();
		// The directory bean gets its port as an initial "port" modification taken from
		// agentProps.
		props.addElement (new Modification ("port", agentProps.getDirPort()));

		QDir dir = (QDir)
		    cmf.newObject ("com.sun.ba.ldap.QDir",
				   dirName,
				   props);

		if (mletSrv == null)
		    mletSrv = (MLetSrv) cmf.retrieveObject (new ObjectName
			(domain, "com.sun.jaw.impl.agent.services.mlet.MLetSrvMO"));

		launchName = new ObjectName(domain, "com.sun.ba.mo.QLauncherSrvMO");
		QLauncherSrv launch = (QLauncherSrv) cmf.newObject ("com.sun.ba.agent.QLauncherSrv", launchName, null);
		// The launcher loads its beans through the MLet service found or created in main.
		launch.setMLetSrv (mletSrv);

		// Set the location of the HTML Java-beans classes,
		// used by the Java-beans browser.
		launch.setPath(homeDir + "/html/beans");
		
		// Then create all the bean instances
		launch.performLaunch ();

		// Start the configuration unless only the initial
		// properties/passwords are being set up.
		if (System.getProperty ("initial") == null)
		    dconf.performStart ();

		// Full mode starts scheduler, directory and launcher, then registers this object in the
		// framework; lightweight mode deletes every bean again in reverse creation order and never
		// registers this object.
		if (!agentProps.isLightweight()) {
		    sched.performStart ();
		    dir.performStart ();
		    launch.performStart ();

		    cmf.addObject (this, objName);
		}
		else {
		    cmf.delObject (launchName);
		    cmf.delObject (dirName);
		    cmf.delObject (statsName);
		    cmf.delObject (dconfName);
		    cmf.delObject (schedName);
		    cmf.delObject (dispName);
		}
	    }
	    catch (InvocationTargetException inv) {
		// The framework wraps what initCmf throws: a driver that
		// cannot be opened comes here, not to the catch below.
		if (inv.getTargetException () instanceof ServiceNotFoundException)
		    QDebug.printf("Unable to open Bandwidth Manager driver /dev/ipqos.\n");
		// Rethrows the wrapped exception itself, so a ServiceNotFoundException reaches the outer
		// catch and leaves unchanged.
		throw inv.getTargetException ();
	    }
	    catch (ServiceNotFoundException x) {
		QDebug.printException(x);
		QDebug.printf("Unable to open Bandwidth Manager driver /dev/ipqos.\n");

		throw x;
	    }
	}
	catch (ServiceNotFoundException x) {
	    throw x;
	}
	catch (QExceptionList list) {
	    // Configuration errors are printed, then reported as a ServiceNotFoundException, which
	    // main treats as a startup failure unless the force property is set.
	    list.print();
	    throw new ServiceNotFoundException ("error during start");
	}
    }
    
    /**
     * Deletes the beans in the reverse of their creation order. An exception from any delete skips
     * the remaining ones and is only logged, and the VM exits with status 0 in every case.
     */
    public void deleteCmf () {
	// Unload all previously loaded beans
	try {
	    cmf.delObject (launchName);
	    cmf.delObject (dirName);
	    cmf.delObject (statsName);
	    cmf.delObject (dconfName);
	    cmf.delObject (schedName);
	    cmf.delObject (dispName);
	}
	catch (InvocationTargetException inv) {
	    QDebug.printThrowable (inv.getTargetException ());
	}
	catch (Exception ex) {
	    QDebug.printException (ex);
	}

	System.exit (0);
    }

    /**
     * newPassword arrives encrypted and is decrypted with the current password as key. A
     * QExceptionList from the write check leaves everything unchanged. The authentication entry is
     * removed while agentProps still holds the old password and re-added after the update.
     */
    static void changePassword (QAdaptorServerImpl adaptor, String newPassword)
	throws QExceptionList
    {
	adaptor.checkWriteAccess ();
	String currentPassword = agentProps.getPassword();
	String password = Crypt.decrypt (currentPassword, newPassword);
	adaptor.removeUserAuthenticationInfo (agentProps);
	agentProps.setPassword (password);
	adaptor.addUserAuthenticationInfo (agentProps);
	
	// Save changed properties to disk
	saveAgentProperties ();
    }

    /**
     * Write access needs a configured login and a user equal to it. An empty or missing login
     * refuses everyone, and the empty placeholder that QAdaptorServerImpl stores for
     * unauthenticated handlers never matches.
     */
    static void checkWriteAccess (String user) throws QExceptionList {
	if (agentProps.getLogin() == null ||
	    agentProps.getLogin().length() == 0) {
	    QExceptionList list = new QExceptionList ();
	    list.printf ("This action is not authorized because no login/password " +
			 "is specified in the policy agent properties file.\n");
	    throw list;
	}
	
	if (!user.equals (agentProps.getLogin()))
	    throw new QGuestLoginException ();
    }

    // HMAC-MD5 of the message keyed with the user password, returned
    // as a lowercase hex string.
    private static String HMAC_MD5 (byte[] key, byte[] message)
	throws NoSuchAlgorithmException {
	// digest() resets mdFilter, so this one instance serves the key hash, the inner digest and the
	// outer digest.
	MessageDigest mdFilter = MessageDigest.getInstance ("MD5");

	// Convert password to a 64 byte key
	byte[] k;

	// 1. if key is longer than 64, replace key by MD5(key)
	if (key.length > MD5_BLOCKSIZE) {
	    // A long key becomes its 16-byte MD5, shorter than the pads, so only the first 16 pad
	    // bytes are mixed with it below.
	    k = mdFilter.digest (key);
	} else {
	    // 2. extend key to 64 bytes with 0's
	    k = new byte[MD5_BLOCKSIZE];
            int i = 0;
	    for (i = 0; i < MD5_BLOCKSIZE; i++) {
		if (i < key.length) {
		    k[i] = key[i];
		} else {
		    k[i] = 0;
		}
	    }
	}

	// Allocate two buffers for doing the ipad & opad operations
	byte[] ipad = new byte[MD5_BLOCKSIZE];
	byte[] opad = new byte[MD5_BLOCKSIZE];

	int i = 0;
        // These are the standard HMAC pad bytes; XOR with the key gives the inner and outer keys,
        // e.g. key byte 0x61 gives 0x57 and 0x3d.
        for (; i < MD5_BLOCKSIZE; i++) {
            ipad[i] = 0x36;
            opad[i] = 0x5c;
        }
        
	for (i = 0; i < k.length; i++) {
            ipad[i] ^= k[i];
            opad[i] ^= k[i];
	}
	
	// Inner digest: md5(ipad, message)
	mdFilter.update (ipad);
	mdFilter.update (message);
	byte[] ipadResult = mdFilter.digest ();

	// Outer digest: md5(opad, inner digest)
	mdFilter.update (opad);
	mdFilter.update (ipadResult);
        byte[] data = mdFilter.digest ();

	StringBuffer buffer = new StringBuffer();
	// Each byte becomes two hex digits, zero-padded (0x0a gives "0a"), so the 16-byte MD5 result
	// is always 32 characters.
	for (i = 0; i < data.length; i++) {
	    if ((data[i] & 0xff) < 0x10)
		buffer.append (new StringBuffer("0").append(
				    Integer.toHexString(data[i] & 0xff)).toString());
	    else
		buffer.append (Integer.toHexString(data[i] & 0xff));
	}

	return buffer.toString();
    } // End of HMAC_MD5()

    /**
     * Fails when no password is configured or none is given; otherwise it compares the plain
     * strings through equalStrings.
     */
    public static boolean checkSimpleAuth (String password) {
	if (agentProps.getPassword() == null || agentProps.getPassword().length() <= 0)
	    return false;
	if (password == null)
	    return false;
	return equalStrings (agentProps.getPassword(), password);
    }

    // Compares two strings in time that depends only on their length.
    private static boolean equalStrings (String a, String b) {
	// Differing lengths return at once. Equal lengths OR together the XOR of every character pair,
	// so diff stays 0 only if all characters match.
	if (a.length() != b.length())
	    return false;
	int diff = 0;
	for (int i = 0; i < a.length(); i++)
	    diff |= a.charAt(i) ^ b.charAt(i);
	return diff == 0;
    }

    /**
     * Returns the hex HMAC-MD5 of the challenge keyed by the agent password's bytes in the
     * platform default charset, or null when no password is set or MD5 is unavailable.
     */
    public static String hashSASL (byte[] challenge) {
	if (agentProps.getPassword() == null || agentProps.getPassword().length() <= 0)
	    return null;

	try {
	    return HMAC_MD5 (agentProps.getPassword().getBytes(), challenge);
        } catch (NoSuchAlgorithmException e ) {
	    return null;
	}
    } // End of hashSASL()

    /**
     * Decrypts qurl's password in place with the agent password as key; if either password is
     * empty, or on InvalidKeyException, it is left as is.
     */
    public static void decryptQURLPassword (QURL qurl) {
	if (qurl.getPassword() == null || qurl.getPassword().length() == 0)
	    return;
	if (agentProps.getPassword() == null || agentProps.getPassword().length() == 0)
	    return;

	try {
	    qurl.setPassword (Crypt.decrypt (agentProps.getPassword(), qurl.getPassword()));
	}
	catch (InvalidKeyException x) {
	    // Assume password is ok, and that it just doesn't match the
	    // key.
	}
    }
    
    /**
     * Writes agentProps to configDir/agent.properties, e.g. /etc/opt/SUNWconn/ba/agent.properties
     * by default; I/O errors are only logged.
     */
    public static void saveAgentProperties () {
	try {
	    propSrv.saveProperties (agentProps, (new File (configDir, "agent.properties")).getPath());
	} catch (IOException io) {
	    QDebug.printException (io);
	}
    }

    /**
     * Reloads agent.properties into a fresh object and applies only what differs from agentProps,
     * through conf, whose setters handle the updates. A file that cannot be read leaves everything
     * unchanged.
     */
    public static void applyAgentProperties (QStaticConf conf, QAdaptorServerImpl adaptor)
	throws QExceptionList
    {
	QAgentProperties props = new QAgentProperties ();
	try {
	    propSrv.loadProperties (props, (new File (configDir, "agent.properties")).getPath());
	}
	catch (IOException io) {
	    // Silently assume that the file doesn't exist, and that
	    // the default config is ok.
	    return;
	}

	// Call the setAgent/DirPort() methods of the conf, which
	// will handle necessary updates.
	if (props.getAgentPort() != null &&
	    !props.getAgentPort().equals(agentProps.getAgentPort()))
	    conf.setAgentPort (props.getAgentPort());
	
	if (props.getDirPort() != null &&
	    !props.getDirPort().equals(agentProps.getDirPort()))
	    conf.setDirPort (props.getDirPort());

	// automatically updates lightweight flag
	conf.setLightweight (props.isLightweight());

	// Update/apply NetFlow settings, if necessary.
	boolean updateFlow = false;
	QHost flowHost = null;
	// A non-empty host triggers setup when the host or the port differs, with a missing old port
	// counting as 9991. An empty host while NetFlow is currently on also triggers setup, with a
	// null host.
	if (props.getNetFlowHost() != null && props.getNetFlowHost().length() > 0) {
	    flowHost = new QHost (props.getNetFlowHost());
	    
	    // Perform update if either the host address, or the port
	    // number has changed.
	    if (!flowHost.equals(agentProps.getNetFlowHost()))
		updateFlow = true;
	    Integer existingFlowPort =
		agentProps.getNetFlowPort() != null ? agentProps.getNetFlowPort() : new Integer(9991);
	    if (!existingFlowPort.equals(props.getNetFlowPort()))
		updateFlow = true;
	}
	else if (getNetFlowHost() != null) {
	    updateFlow = true;
	}

	if (updateFlow) {
	    try {
		// flowHost is null here when the file names no host; a failure only prints a warning.
		conf.performSetupNetFlow(flowHost, props.getNetFlowPort());
	    }
	    catch (QExceptionList x) {
		QDebug.printf("Warning: NetFlow hostname or IP address specified in agent.properties " +
			      "file is invalid: {0}\n",
			      flowHost == null ? "<null>" : flowHost.getName());
	    }
	}

	// Old credentials are removed while agentProps still holds them, then replaced from the file
	// and re-added only if the new login is non-empty.
	if (adaptor != null) {
	    // Update login/password data in the adaptor server
	    boolean loginFound = agentProps.getLogin() != null && agentProps.getLogin().length() > 0;
	    boolean newLoginFound = props.getLogin() != null && props.getLogin().length() > 0;

	    if (loginFound)
		adaptor.removeUserAuthenticationInfo (agentProps);
	    agentProps.setLogin (props.getLogin());
	    agentProps.setPassword (props.getPassword());
	    if (newLoginFound)
		adaptor.addUserAuthenticationInfo (agentProps);
	}
    }

    /**
     * This accessor and the ones below act on the shared agentProps and need main to have loaded
     * it.
     */
    public static Integer getAgentPort () {
	return agentProps.getAgentPort();
    }

    public static void setAgentPort (Integer agentPort) {
	agentProps.setAgentPort (agentPort);
    }

    public static Integer getDirPort () {
	return agentProps.getDirPort();
    }

    public static void setDirPort (Integer dirPort) {
	agentProps.setDirPort (dirPort);
    }

    public static boolean isLightweight () {
	return agentProps.isLightweight();
    }

    /**
     * An empty or missing host means NetFlow is off and yields null; otherwise each call builds a
     * new QHost.
     */
    public static QHost getNetFlowHost () {
	if (agentProps.getNetFlowHost() == null || agentProps.getNetFlowHost().length() <= 0)
	    return null;
	return new QHost (agentProps.getNetFlowHost());
    }

    public static Integer getNetFlowPort () {
	return agentProps.getNetFlowPort() != null ? agentProps.getNetFlowPort() : new Integer(9991);
    }

    public static void setLightweight (boolean lightweight) {
	agentProps.setLightweight (lightweight);
    }

    /**
     * A null host clears the stored name, so getNetFlowHost then reports NetFlow as off.
     */
    public static void setNetFlowHost (QHost flowHost) {
	if (flowHost != null)
	    agentProps.setNetFlowHost (flowHost.getName());
	else
	    agentProps.setNetFlowHost (null);
    }

    public static void setNetFlowPort (Integer flowPort) {
	agentProps.setNetFlowPort (flowPort);
    }

    // Return true if this VM is a JDK 1.1.5 VM or newer.
    private static boolean checkVersion () {
	String jdkVersion = System.getProperty ("java.version");
	StringTokenizer st = new StringTokenizer (jdkVersion, ".");

	try {
	    // Example: "1.1.5" passes the patch test and "1.2" the minor test; "1.1" returns false
	    // because the missing patch token throws NoSuchElementException.
	    int major = Integer.parseInt (st.nextToken ());
	    if (major > 1)
		return true;
	    
	    if (major == 1) {
		int minor = Integer.parseInt (st.nextToken ());
		if (minor > 1)
		    return true;
	    
		// Minor is 1, check the patch level
		if (minor == 1) {
		    int patch = Integer.parseInt (st.nextToken ());
		    if (patch >= 5)
			return true;
		}
	    }
	    
	    return false;
	}
	catch (NumberFormatException x) {
	}
	catch (NoSuchElementException x) {
	}

	return false;
    }

    /**
     * Order matters here: the MLet and property services and agentProps must exist before the
     * framework creates Main, because Main's initCmf uses them.
     */
    public static void main (String args[]) {
	QDebug.parseDebugProperties ();

	Debug.println ("Default debug is on");

	// Check if the VM the agent is running under is >= JDK 1.1.5
	// Right now, an approximation of the official Java Spec version is
	// used here.  If at any time the agent requires newer functionality
	// introduced in some successive JDK version, this code should be
	// adjusted accordingly to reflect that.
	if (!checkVersion ()) {
	    QDebug.openNamedPipe ();
	    
	    QDebug.printf ("The policy agent requires a Java Virtual " +
			  "Machine version 1.1.5 or greater.\n");
	    
	    // The status is recorded through QDebug before the VM exits with 1.
	    QDebug.exitStatus (1);
	    System.exit (1);
	}
	
	System.setSecurityManager (new AgentSecurityManager());

	String repositoryClass = "com.sun.jaw.impl.agent.services." +
	    "light.RepositorySrv";
	String metaClass = "com.sun.jaw.impl.agent.services." +
	    "light.MetaDataSrv";
	String metaName = "com.sun.jaw.impl.agent.services." +
	    "light.MetaDataSrvMO";
	String adaptorClass = "com.sun.ba.agent.QAdaptorServerImpl";
	String mletClass = "com.sun.ba.agent.QMLetSrv";
	String discoveryClass = "com.sun.jaw.impl.agent.services."+
	    "jawdiscovery.DiscoveryResponder";
	String propertyServiceClass = "com.sun.jaw." +
	    "impl.agent.services.persistent.PersistentPropertySrv";

	try {
	    MoRepSrvIf rep = (MoRepSrvIf) Class.forName (repositoryClass).newInstance();
	    Debug.println ("Repository configuration done");
	    
	    Framework cmfTemp = new Framework (rep, null);
	    String domain = cmfTemp.getDomain();
	    
	    Debug.println ("Got domain = " + domain);
	    
	    try {
		// An existing metadata service is reused, otherwise one is created; a failed check is only
		// reported and startup goes on.
		MetaDataSrvIf findMetaDataSrvIf = cmfTemp.getMetaDataSrvIf();
		if (findMetaDataSrvIf == null) {
		    Debug.println ("Metadata service not found, adding " + metaClass);
		    cmfTemp.newObject (metaClass, domain + ":" + metaName,
				       null);
		} else {
		    Debug.println ("Found a metadata service.");
		    
		    cmfTemp.setMetaDataSrvIf (findMetaDataSrvIf);
		}
	    } catch (IllegalAccessException iae) {
		System.err.println ("Cannot check for metadata service");
		Debug.printException (iae);
	    } catch (ServiceNotFoundException snfe) {
		System.err.println ("Cannot check for metadata service");
		Debug.printException (snfe);
	    }

	    String mletObjectName = new String (domain + ":" +
		    "com.sun.jaw.impl.agent.services" +
		    ".mlet.MLetSrvMO");
	    Debug.println ("Adding " + mletClass + " to CMF with name " +
		  mletObjectName);
	    // Stored in the static field so Main.initCmf reuses this service.
	    mletSrv = (MLetSrv) cmfTemp.newObject (mletClass,
			   mletObjectName,
			   null);

	    String propertyObjectName = new String (domain + ":" +
		    "com.sun.jaw.impl.agent.services" +
		    ".persistent.PersistentPropertySrvMO");
	    Debug.println ("Adding " + propertyServiceClass + " to CMF " +
		  "with name " + propertyObjectName);
	    propSrv = (PersistentPropertySrv)
		cmfTemp.newObject (propertyServiceClass, propertyObjectName, null);

	    try {
		// agentProps is created before loading, so a missing file keeps the QAgentProperties
		// defaults.
		agentProps = new QAgentProperties ();
		propSrv.loadProperties (agentProps, (new File (configDir, "agent.properties")).getPath());
	    } catch (FileNotFoundException fnf) {
	    }

	    String thisName = domain + ":" + "com.sun.ba.agent." + "Main";
            try {
		// Creating Main runs its initCmf. A ServiceNotFoundException there is ignored only when
		// the force property is set; otherwise it is rethrown and startup ends with status 1.
		cmfTemp.newObject ("com.sun.ba.agent.Main", thisName, null);
	    } catch (InvocationTargetException e) {
		if ((e.getTargetException() instanceof ServiceNotFoundException) &&
		    System.getProperty("force") != null) {
		    QDebug.printf("Error while loading configuration, starting " +
				  "Bandwidth Manager agent anyway.\n");
		} else
		    throw e.getTargetException ();
	    }

	    QDebug.exitStatus (0);
	    
	    // Lightweight mode drops the property and MLet services and returns without starting an
	    // adaptor.
	    if (agentProps.isLightweight()) {
		cmfTemp.delObject (new ObjectName (propertyObjectName));
		cmfTemp.delObject (new ObjectName (mletObjectName));
		
		return;
	    }
	    
	    // The adaptor name carries the port, e.g. port 6969 gives
	    // "...AdaptorMO.protocol=http,port=6969".
	    String adaptorObjectName = new String
		(domain + ":" +
		 "com.sun.jaw.reference.client.adaptor.AdaptorMO" +
		 ".protocol=http,port=" +
		 agentProps.getAgentPort());
			
	    Debug.println ("Adding " + adaptorClass + " to CMF with name \n\t" +
		  adaptorObjectName);
	    QAdaptorServerImpl adaptor = (QAdaptorServerImpl)
		cmfTemp.newObject (adaptorClass,
				   adaptorObjectName,
				   null);

	    // Authentication is registered only when a login is configured.
	    if (agentProps.getLogin() != null &&
		agentProps.getLogin().length() > 0) {
		adaptor.addUserAuthenticationInfo (agentProps);
			}
	}
	catch (ServiceNotFoundException x) {
	    // The exception printStackTrace() will already have been
	    // caught, either inside the cmf or earlier in this method.
	    // Thus, it is unnecessary to print it here.
	    QDebug.exitStatus (1);
	    System.exit (1);
	}
	catch (Throwable e) {
	    QDebug.printf ("Unexpected exception occurred:\n");
	    
	    e.printStackTrace ();
	    e.printStackTrace (QDebug.getNamedPipe());

	    QDebug.exitStatus (1);
	    System.exit (1);
	}
    }

    /**
     * MD5 block length in bytes, used to size the padded key and both pads.
     */
    private final static int MD5_BLOCKSIZE = 64;
} // End of class Main
