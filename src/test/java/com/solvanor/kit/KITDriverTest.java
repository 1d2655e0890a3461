/*
 * Tests how KITDriver reads its XML configuration, creates devices, writes traces and refuses
 * requests made from inside callbacks, plus the Version, URLParser and ATR helpers. driver builds
 * a driver over a recorder for the given device XML, so most tests need no file and no terminal.
 * Only requestInsideCallbackIsRefused opens a TerminalSession.
 */
package com.solvanor.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's configuration jobs, tracing and the callback guard, and the small rules they rest
 * on.
 */
class KITDriverTest {

	static final String DEVICE = "<Device DeviceId=\"ECR-7\" URL=\"kitp://127.0.0.1:4711\" TONetwork=\"12\"/>";

	@TempDir
	Path dir;

	static KITDriver driver(String devices) throws KITException {
		TerminalSession.Recorder callbacks = new TerminalSession.Recorder();
		return new KITDriver(callbacks, new TerminalSession.TransactionRecorder(callbacks), TerminalSession.config(devices));
	}

	@Test
	void buildsFromFileAndFromStream() throws Exception {
		Path file = dir.resolve("kit.xml");
		Files.write(file, ("<Config>" + DEVICE + "</Config>").getBytes(StandardCharsets.UTF_8));
		TerminalSession.Recorder callbacks = new TerminalSession.Recorder();
		// Built from a path, the driver reports that path back. driver(DEVICE) below gives the
		// same ID from a stream.
		KITDriver fromFile = new KITDriver(callbacks, new TerminalSession.TransactionRecorder(callbacks), file.toString());
		assertEquals("ECR-7", fromFile.getDeviceIDFromConfig());
		assertEquals(file.toString(), fromFile.getConfigFilePath());
		assertEquals("ECR-7", driver(DEVICE).getDeviceIDFromConfig());
	}

	@Test
	void refusesMissingFileAndMalformedStream() {
		TerminalSession.Recorder callbacks = new TerminalSession.Recorder();
		// A missing file is refused in the constructor already.
		assertThrows(KITExceptionConfigFileInvalid.class, () -> new KITDriver(callbacks,
				new TerminalSession.TransactionRecorder(callbacks), dir.resolve("missing.xml").toString()));
		KITExceptionConfigStreamInvalid malformed = assertThrows(KITExceptionConfigStreamInvalid.class,
				() -> driver("<Device URL=\"kitp://127.0.0.1:1\">"));
		// The unclosed Device element fails as a stream error, and that exception is not a
		// KITExceptionConfigFileInvalid, so the two cases can be caught apart.
		assertFalse(malformed instanceof KITExceptionConfigFileInvalid);
	}

	@Test
	void createsDeviceFromConfiguration() throws Exception {
		KITDriver driver = driver(DEVICE);
		Device device = driver.createDevice();
		// createDevice registers the new device in getDevices.
		assertTrue(driver.getDevices().contains(device));
		assertEquals("ECR-7", device.getDeviceId());
		assertEquals("127.0.0.1", device.getHost());
		assertEquals(4711, device.getPort());
		assertEquals("kitp", device.getProtocol());
		assertEquals(12, device.getToNetwork());
		// A trailing slash after the port does not disturb the port.
		assertEquals(4100, driver("<Device DeviceId=\"ECR-8\" URL=\"kitp://127.0.0.1:4100/\"/>").createDevice().getPort());
		// A device without URL passes the constructor and fails only at createDevice.
		assertThrows(KITExceptionConfigFileInvalid.class, () -> driver("<Device DeviceId=\"ECR-7\"/>").createDevice());
	}

	@Test
	void configNumberReadersFallBackOnBadValues() throws Exception {
		KITDriver driver = driver("<Device DeviceId=\"x\" URL=\"kitp://h:1\" TONetwork=\"abc\" Flag=\"yes\" Big=\"4294967296\" Empty=\"\"/>");
		// The unreadable TONetwork "abc" falls back to 5 in createDevice.
		assertEquals(5, driver.createDevice().getToNetwork());
		// With the third argument true, an absent attribute gives null but an unreadable one still
		// throws; with false, absence throws too.
		assertThrows(KITExceptionConfigFileInvalid.class, () -> driver.getXMLConfigInteger("Config/Device", "TONetwork", true));
		assertThrows(KITExceptionConfigFileInvalid.class, () -> driver.getXMLConfigInteger("Config/Device", "Absent", false));
		assertNull(driver.getXMLConfigInteger("Config/Device", "Absent", true));
		assertNull(driver.getIntegerValueFromConfig("Config/Device", "TONetwork"));
		// 4294967296 is 2^32, above the int range, so the int reader gives null while the long
		// reader returns it.
		assertNull(driver.getIntegerValueFromConfig("Config/Device", "Big"));
		assertEquals(4294967296L, (long) driver.getLongValueFromConfig("Config/Device", "Big"));
		// "yes" does not count as true, and an absent attribute gives null, not false.
		assertEquals(false, driver.getBooleanValueFromConfig("Config/Device", "Flag"));
		assertNull(driver.getBooleanValueFromConfig("Config/Device", "Absent"));
		assertNull(driver.getStringValueFromConfig("Config/Device", "Empty"));
		// An empty value and a malformed path both give null instead of throwing.
		assertNull(driver.getStringValueFromConfig("Config/Device[", "Empty"));
	}

	@Test
	void traceGoesToFileAndRegisteredWriters() throws Exception {
		Path trace = dir.resolve("trace.log");
		KITDriver driver = new KITDriver(new TerminalSession.Recorder(), null, new java.io.ByteArrayInputStream(
				("<Config Trace=\"on\" TraceOutput=\"" + trace + "\">" + DEVICE + "</Config>").getBytes(StandardCharsets.UTF_8)));
		StringWriter writer = new StringWriter();
		Trace.registerWriter(writer);
		// Debug flags are static and shared by all tests, so the finally block resets them and
		// removes the writer even when an assertion fails.
		KITDriver.setDebug(true);
		KITDriver.setDebugLevel(5);
		try {
			Device device = driver.createDevice();
			// The device is never connected: the trace line is written when the request is made.
			device.requestConfirmationTimeExtension(5);
			assertTrue(writer.toString().contains("Confirmation time extension request [5s]"), writer.toString());
			Trace.deregisterWriter(writer);
			device.setTerminalLanguage("FR");
			// After deregisterWriter the writer gets nothing more, while the trace file below
			// still receives the language request.
			assertFalse(writer.toString().contains("Set Terminal Language"));
		} finally {
			KITDriver.setDebug(false);
			KITDriver.setDebugLevel(0);
			Trace.deregisterWriter(writer);
		}
		String file = new String(Files.readAllBytes(trace), StandardCharsets.UTF_8);
		assertTrue(file.contains("Confirmation time extension request [5s]"), file);
		// The language given as "FR" is traced as [fr], next to the frame name of the request.
		assertTrue(file.contains("Set Terminal Language: [fr]"), file);
		assertTrue(file.contains("KIT:Frame::Set_terminal_language_request"), file);
	}

	@Test
	void requestInsideCallbackIsRefused() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			// during runs the lambda when onConnectResponse arrives. The openShift call made there
			// is refused, and the recorder stores the exception under "thrown in
			// onConnectResponse".
			session.callbacks.during("onConnectResponse", argument -> session.device.openShift());
			session.connect();
			Exception refused = (Exception) session.callbacks.await("thrown in onConnectResponse");
			assertTrue(refused instanceof KITExceptionExecutionInCallback);
			assertEquals("Method:openShift called when callback:onConnectResponse active", refused.getMessage());
			// Outside a callback openShift works, and no further refusal is recorded.
			session.openShift();
			assertEquals(1, session.callbacks.count("thrown in onConnectResponse"));
		}
	}

	@Test
	void rules() {
		assertTrue(new Version("1.12.0").biggerThan(new Version("0.11.00")));
		assertTrue(new Version("2.5.12").smallerThan(new Version("2.5.13")));
		// A version with a leading "v" compares below "0.0.0"; equal versions are not bigger.
		assertTrue(new Version("v1.2.3").smallerThan(new Version("0.0.0")));
		assertFalse(new Version("1.2.3").biggerThan(new Version("1.2.3")));

		URLParser url = new URLParser("kitp://terminal.local:4100");
		assertEquals("kitp", url.getProtocol());
		assertEquals("terminal.local", url.getHost());
		assertEquals(4100, url.getPort());
		// Without an explicit port getPort gives 0, and the host ends before the path.
		assertEquals(0, new URLParser("kitp://terminal.local/path").getPort());
		assertEquals("terminal.local", new URLParser("kitp://terminal.local/path").getHost());

		assertTrue(KITDriver.isATRFromB0(new byte[] { 0x3B, 0x18, 0x00, 0x21 }));
		assertFalse(KITDriver.isATRFromB0(new byte[] { 0x3B, 0x18, 0x01, 0x20 }));
		assertTrue(KITDriver.isATRFromB0(new byte[] { 0x3B, 0x08, 0x01, 0x20 }));
		// An empty ATR gives false rather than an exception.
		assertFalse(KITDriver.isATRFromB0(new byte[0]));
	}
}
