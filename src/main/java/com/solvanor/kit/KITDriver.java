package com.solvanor.kit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * This class is used for creation of device objects. Application is using this
 * class to allocate device objects. It is also used for some general functions
 * (such as this version number) and for obtaining device IDs and other
 * attributes from the configuration XML. Class also implements some helper
 * functions needed by all classes of implementation.
 */
public class KITDriver {

	final String xmlPathToTransactionDebugElement = "Config/Debug/Transaction";

	final String xmlPathToDebugElement = "Config/Debug";
	final String xmlPostfinanceSimulationAttributeName = "PostfinanceSimulation";
	final String xmlPathToDeviceDebugElement = "Config/Debug/Device";

	/**
	 * Path to the Device element in the configuration xml.
	 */
	final String xmlPathToDeviceElement = "Config/Device";
	/**
	 * Contains Application configuration xml data (as specified/provided by
	 * Application).
	 */
	private AppConfig config;
	/**
	 * Path to the application configuration xml. Initialized in the
	 * file path constructor.
	 */
	private String configFilePath;

	/**
	 * Callbacks for the device events. Initialized in the constructors.
	 */
	private DeviceCallbacks dCallbacks;
	/**
	 * Callbacks for the transaction progress (online etc..)
	 */
	private TransactionCallbacks tCallbacks;
	/**
	 * Currently open devices
	 */

	private List<Device> devices;

	/**
	 * Creates hash set consisting of callback methods. It is used for checking
	 * if currently executing code is in a callback, so that library methods are
	 * not called from a callback.
	 * 
	 * @return set of declared device and transaction callback methods
	 */
	private static Set<Method> createCallbacksHashset() {
		// Only methods declared directly on the two callback types are collected; testCallback
		// later matches them by name alone.
		Set<Method> cbm = new HashSet<Method>();

		Method[] me = DeviceCallbacks.class.getDeclaredMethods();
		for (Method m : me)
			cbm.add(m);
		me = TransactionCallbacks.class.getDeclaredMethods();
		for (Method m : me)
			cbm.add(m);
		return cbm;
	}
	/**
	 * set of callback methods. Initialized at the begin of library.
	 */
	private static Set<Method> callbackMethods = KITDriver.createCallbacksHashset();

	/**
	 * Checks if code is currently executing in callback
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             - library code is executing in callback handler
	 */
	static void testCallback() throws KITExceptionExecutionInCallback {
		// Walks the calling thread's stack once per callback method. A frame matches when its
		// method name equals a callback name ignoring case, whatever its class, so any frame with
		// such a name below this call raises the exception.
		for (Method cbm : callbackMethods) {
			for (StackTraceElement ste : new Throwable().getStackTrace()) {
				String name = ste.getMethodName();
				if (cbm.getName().equalsIgnoreCase(name))
					throw new KITExceptionExecutionInCallback(Utils.getCaller(1), name);
			}

		}
	}

	/**
	 * Constructor. Used for KIT Driver construction which reads XML
	 * configuration file from file system.
	 * 
	 * @param deviceCallbacks
	 *            - device callbacks (ADCP status change notifications
	 * @param transactionCallbacks
	 *            - transaction callbacks (Online conversation, callback for
	 *            returning result from decoupled transaction)
	 * @param configFilePath
	 *            - path to configuration XML in format:<br>
	 *            <code>
	 *              \<Config\><br>
	 * \<DeviceId\>DeviceID\</DeviceId\><br>
	 *           \<AdditionalConfiguration stuff for your application><br>
	 * \</Config\><br>
	 *              </code>
	 * @throws KITExceptionConfigFileInvalid
	 */

	public KITDriver(DeviceCallbacks deviceCallbacks, TransactionCallbacks transactionCallbacks, String configFilePath) throws KITExceptionConfigFileInvalid {
		final InputStream in;

		try {
			// Only this constructor records the path; after the stream constructor,
			// getConfigFilePath() returns null.
			this.configFilePath = configFilePath;			
			in = new FileInputStream(configFilePath);
			_KITDriver(deviceCallbacks, transactionCallbacks, in);
		} catch (KITExceptionConfigStreamInvalid s) {
			// Both stream and file-open failures leave as the file variant, keeping only the
			// message text.
			throw new KITExceptionConfigFileInvalid(s.getMessage());
		} catch (FileNotFoundException fe) {
			throw new KITExceptionConfigFileInvalid(fe.getMessage());
		}

	}

	/**
	 * Constructor. Used for KIT Driver construction which reads XML
	 * configuration file from Java stream.
	 * 
	 * @param deviceCallbacks
	 *            - device callbacks (ADCP status change notifications
	 * @param transactionCallbacks
	 *            - transaction callbacks (Online conversation, callback for
	 *            returning result from decoupled transaction)
	 * @param cfgStream
	 *            - Java stream of configuration XML in format:<br>
	 *            <code>
	 *              \<Config\><br>
	 * \<DeviceId\>DeviceID\</DeviceId\><br>
	 *           \<AdditionalConfiguration stuff for your application><br>
	 * \</Config\><br>
	 *              </code>
	 * @throws KITExceptionConfigStreamInvalid
	 */
	public KITDriver(DeviceCallbacks deviceCallbacks, TransactionCallbacks transactionCallbacks, InputStream cfgStream) throws KITExceptionConfigStreamInvalid {

		_KITDriver(deviceCallbacks, transactionCallbacks, cfgStream);

	}

	/**
	 * Implementation of constructor
	 * 
	 * @param deviceCallbacks
	 *            - device event callbacks
	 * @param transactionCallbacks
	 *            - transaction event status callbacks
	 * @param cfgStream
	 *            - application configuration xml
	 * @throws KITExceptionConfigStreamInvalid
	 *             - main configuration xml is not correct.
	 */
	private void _KITDriver(DeviceCallbacks deviceCallbacks, TransactionCallbacks transactionCallbacks, InputStream cfgStream) throws KITExceptionConfigStreamInvalid {
		dCallbacks = deviceCallbacks;
		tCallbacks = transactionCallbacks;

		String traceFilename = null;
		try {
			// Parser and I/O failures become KITExceptionConfigStreamInvalid with the original
			// message; the cause exception is not attached.
			config = new AppConfig(cfgStream);
		} catch (SAXException de) {
			throw new KITExceptionConfigStreamInvalid("Configuration format invalid:" + de.getMessage());
		} catch (IOException e) {
			throw new KITExceptionConfigStreamInvalid("Configuration not accessible:" + e.getMessage());
		} catch (ParserConfigurationException ex) {
			throw new KITExceptionConfigStreamInvalid("Configuration format invalid:" + ex.getMessage());
		}
		// Created only after the configuration parsed, so a constructed driver always has a
		// non-null device list.
		devices = new ArrayList<Device>();

		/* Trace output file is used only when tracing is switched on */

		try {
			// Trace is compared ignoring case, so on, On or ON all enable it; any other value
			// leaves traceFilename null.
			if (getConfig().getAttributeValue("Config", "Trace").compareToIgnoreCase("ON") == 0) {
				traceFilename = getConfig().getAttributeValue("Config", "TraceOutput");
			}
		} catch (XPathExpressionException e) {
			throw new KITExceptionConfigStreamInvalid("TraceOutput element invalid:" + e.getMessage());

		}

		// Called on every construction, with null when tracing is off.
		Trace.setTraceFile(traceFilename);

	}

	/**
	 * Gets DeviceID from configuration (\<Config\> \<Device DeviceId="Device
	 * ID"\>).
	 * 
	 * @return string with deviceId from application configuration XML xmlPath -
	 *         i.e. x:Config/Device/DeviceId
	 * @throws KITExceptionConfigFileInvalid
	 *             - if DeviceId is not found in configuration XML
	 */

	public String getDeviceIDFromConfig() throws KITExceptionConfigFileInvalid {
		String deviceId = "";
		try {
			// Unlike getXMLConfigString, no empty-value check is made here.
			deviceId = getConfig().getAttributeValue(xmlPathToDeviceElement, "DeviceId");
		} catch (XPathExpressionException e) {
			throw new KITExceptionConfigFileInvalid("DeviceId element is missing or invalid:" + e.getMessage());
		}
		return deviceId;
	}

	/**
	 * Returns list of currently open devices.
	 * 
	 * @return list of currently open devices
	 */
	public final List<Device> getDevices() {
		// Returns the live internal list, not a copy; changes made by the caller affect the
		// driver.
		return devices;
	}

	private static final String version = "5.03.00";

	/**
	 * Gets KIT Driver version
	 * 
	 * @return version string
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * Gets configuration file path passed in constructor
	 * 
	 * @return application xml configuration file path
	 */
	public final String getConfigFilePath() {
		return configFilePath;
	}

	/**
	 * Creates new instance of device object, provides also reference to
	 * callbacks object for each instance of device
	 * 
	 * @param deviceId
	 *            - String instance of device identification (can be retrieved
	 *            from configuration XML
	 * @param url
	 *            - communication URL (tcp, rs...)
	 * @param toNetwork
	 *            - network timeout, null for default
	 * @return created device object
	 */
	Device createDevice(String deviceId, String url, Integer toNetwork) {
		Device device = null;
		URLParser up = new URLParser(url);
		// Each device gets a back-reference to this driver and the same callback objects given to
		// the constructor.
		device = new Device(deviceId, up.getHost(), up.getPort(), up.getProtocol(), toNetwork, this, dCallbacks, tCallbacks);
		// Every created device is appended; nothing in this class removes entries.
		devices.add(device);
		return device;
	}

	SocketClient createDevice(String deviceId, String url) {
		// A null network timeout selects the default, as in the three-argument form.
		return createDevice(deviceId, url, null);
	}

	/**
	 * Query for String value from configuration XML
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @param isOptional
	 *            - false - throw exception if xPath result not found or
	 *            invalid.<br>
	 *            If true, null is returned instead.
	 * @return result if found, null if optional and not found
	 * @throws KITExceptionConfigFileInvalid
	 */
	String getXMLConfigString(String xmlPath, String att, boolean isOptional) throws KITExceptionConfigFileInvalid {

		String ret = null;
		try {
			// Any lookup failure, including an empty result, ends in the catch; for optional
			// lookups it is swallowed and ret is returned as it stood at that point.
			ret = getConfig().getAttributeValue(xmlPath, att);

			if ("".equals(ret))
				throw new XPathExpressionException("empty string returned");
		} catch (XPathExpressionException e) {
			if (!isOptional)
				throw new KITExceptionConfigFileInvalid(xmlPath + " element or " + att + " attribute is missing or invalid:" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Query for Integer value from configuration XML, throw if not optional
	 * and not found, or if value is not a number
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @param isOptional
	 *            - if false, throw if attribute does not exist
	 * @return Integer result if valid, null if not found
	 * @throws KITExceptionConfigFileInvalid
	 */
	Integer getXMLConfigInteger(String xmlPath, String att, boolean isOptional) throws KITExceptionConfigFileInvalid {
		Integer ret = null;

		// With isOptional false a missing value has already thrown. For an optional miss s is
		// null, valueOf throws NumberFormatException, and the check below returns null instead.
		// Example: "30" gives 30, "30s" throws.
		String s = getXMLConfigString(xmlPath, att, isOptional);
		try {
			ret = Integer.valueOf(s);
		} catch (NumberFormatException e) {
			if (s != null && !s.isEmpty())
				throw new KITExceptionConfigFileInvalid(att + " is invalid number:" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Query for Long value from configuration XML
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @param isOptional
	 *            - if false, throw if attribute does not exist
	 * @return Long result if valid, null if not found
	 * @throws KITExceptionConfigFileInvalid
	 *             throws if something wrong in XML
	 */
	Long getXMLConfigLong(String xmlPath, String att, boolean isOptional) throws KITExceptionConfigFileInvalid {
		Long ret = null;

		// Same rules as getXMLConfigInteger but with long range; "4294967296" parses here but
		// would be rejected there.
		String s = getXMLConfigString(xmlPath, att, isOptional);
		try {
			ret = Long.valueOf(s);
		} catch (NumberFormatException e) {
			if (s != null && !s.isEmpty())
				throw new KITExceptionConfigFileInvalid(att + " is invalid number:" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Gets Long value from configuration XML, null if not found or invalid
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @return Long value if found, null if not found
	 */
	Long getLongValueFromConfig(String xmlPath, String att) {
		Long l = null;
		try {
			// Any configuration error, a non-numeric value included, is swallowed and yields null.
			l = getXMLConfigLong(xmlPath, att, true);
		} catch (KITExceptionConfigFileInvalid e) {
		}
		return l;
	}

	/**
	 * Gets string value from configuration XML, null if not found or invalid
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @return String value if found, null if not found
	 */
	String getStringValueFromConfig(String xmlPath, String att) {
		String s = null;
		try {
			s = getXMLConfigString(xmlPath, att, true);
			if ("".equals(s))
				s = null; // some attributes can be with empty value
		} catch (KITExceptionConfigFileInvalid e) {
		}
		return s; // could be null
	}

	/**
	 * Gets true or false from the xml
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @return true or false - null if not set
	 */
	Boolean getBooleanValueFromConfig(String xmlPath, String att) {
		String s = null;
		s = getStringValueFromConfig(xmlPath, att);
		if (s == null)
			return null;
		// Only TRUE in any letter case gives true; other text such as yes or 1 gives false, and a
		// missing or empty value gives null.
		if (s.equalsIgnoreCase("TRUE"))
			return true;
		return false;
	}

	/**
	 * Gets Integer value from configuration XML, null if not found or invalid
	 * 
	 * @param xmlPath
	 *            - path of element in minimal XPath context subset
	 * @param att
	 *            - attribute name
	 * @return Integer value if found, null if not found
	 */
	Integer getIntegerValueFromConfig(String xmlPath, String att) {
		Integer i = null;
		try {
			i = getXMLConfigInteger(xmlPath, att, true);
		} catch (KITExceptionConfigFileInvalid e) {
		}
		return i;
	}

	/**
	 * Creates instance of Device object, with device ID and URL from the
	 * configuration
	 * 
	 * @return newly created instance of device.
	 * @throws KITExceptionConfigFileInvalid
	 *             - errors in XML format, or other mandatory element is missing
	 */
	public Device createDevice() throws KITExceptionConfigFileInvalid {
		String url = null;
		String deviceId = null;
		Integer toNetwork = null;
		// URL is read outside the try, so a missing URL throws. A failure on DeviceId leaves it
		// null and skips the TONetwork read; a bad TONetwork alone leaves the timeout null,
		// meaning the default.
		url = getXMLConfigString(xmlPathToDeviceElement, "URL", false);
		try {
			deviceId = getXMLConfigString(xmlPathToDeviceElement, "DeviceId", false);
			toNetwork = getXMLConfigInteger(xmlPathToDeviceElement, "TONetwork", true);
		} catch (KITExceptionConfigFileInvalid cie) {
		}
		return createDevice(deviceId, url, toNetwork);
	}

	/**
	 * Gets application configuration XML
	 * 
	 * @return configuration xml
	 * @throws KITExceptionConfigFileInvalid
	 *             - configuration was not loaded
	 */
	final AppConfig getConfig() throws KITExceptionConfigFileInvalid {
		if (config == null)
			throw new KITExceptionConfigFileInvalid("KIT Driver not instatiated, config file unknown");
		return config;
	}

	/**
	 * Debug flag
	 */
	protected static boolean debug = false;

	/**
	 * debug is static, so the flag is shared by all driver instances.
	 */
	public static final boolean isDebug() {
		return debug;
	}

	public static final void setDebug(final boolean debug) {
		KITDriver.debug = debug;
	}

	/**
	 * Determines from atr if it is B0 profile
	 * 
	 * @param atr
	 *            - atr
	 * @return true = profile is from B0 profile (i.e. first byte of hb / T1 & 0x1F !=0)
	 * 
	 */
	public static final boolean isATRFromB0(final byte[] atr) {
		// Picks the byte at index 3 when bit 0x10 of atr[1] is set, else index 2, and tests its
		// low five bits. Example: atr[1]=0x18 reads atr[3]; atr[3]=0x20 gives false, 0x21 gives
		// true. An empty array gives false; a non-empty one too short for the chosen index throws
		// ArrayIndexOutOfBoundsException.
		return atr.length <= 0 ? false : (atr[(atr[1] & 0x10) != 0 ? 3 : 2] & 0x1F) != 0;
	}

	/**
	 * Sets debug level
	 * 
	 * @param debugLevel
	 */
	public static void setDebugLevel(int debugLevel) {
		// Writes a static field of Debug, so the level applies to every instance and is
		// independent of setDebug.
		com.solvanor.kit.Debug.debugLevel = debugLevel;
	}

}
