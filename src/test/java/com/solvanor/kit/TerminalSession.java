package com.solvanor.kit;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a terminal stand-in started in-process, a driver built from a configuration that
 * points at it, and every callback recorded in arrival order.
 */
class TerminalSession implements AutoCloseable {

	/** A library request that a test runs inside a callback, given the callback's argument. */
	interface Request {
		/**
		 * Whatever it throws is caught in record and recorded as a callback of its own, so it does
		 * not reach the driver.
		 */
		void run(Object argument) throws Exception;
	}

	/** Records every device callback as a name and its argument. */
	static class Recorder extends DeviceCallbacks {
		private final List<String> names = new ArrayList<String>();
		private final List<Object> arguments = new ArrayList<Object>();
		/**
		 * Holds one pending request per callback name. A later call to during replaces it, and
		 * record removes it, so it runs on the first matching callback only.
		 */
		private final Map<String, Request> during = new HashMap<String, Request>();
		/**
		 * Per name, how many arrivals await has already handed out; the next await for that name
		 * returns the arrival after them.
		 */
		private final Map<String, Integer> awaited = new HashMap<String, Integer>();

		/** Runs the request inside the named callback; what it throws is recorded as "thrown in NAME". */
		synchronized void during(String callback, Request request) {
			during.put(callback, request);
		}

		void record(String name, Object argument) {
			Request request;
			// The request is taken while holding the lock but run after releasing it. A request
			// that blocks or triggers further callbacks therefore does not keep threads waiting in
			// await locked out.
			synchronized (this) {
				names.add(name);
				arguments.add(argument);
				notifyAll();
				request = during.remove(name);
			}
			if (request != null) {
				try {
					request.run(argument);
				} catch (Exception e) {
					// Recorded through the same method, so an await on "thrown in NAME" sees it
					// like any other callback.
					record("thrown in " + name, e);
				}
			}
		}

		/** Waits for the next callback of that name not awaited yet, and returns its argument. */
		synchronized Object await(String name) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// Example: after two awaits of onError, awaited holds 2, so wanted is 3 and the call
			// blocks until a third onError has been recorded.
			int wanted = (awaited.containsKey(name) ? awaited.get(name) : 0) + 1;
			while (count(name) < wanted) {
				// wait may return early on any notifyAll, so the remaining time is recomputed each
				// round against the fixed 10 s deadline.
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					fail("no " + name + " within 10 s; callbacks: " + names);
				wait(left);
			}
			awaited.put(name, wanted);
			// This loop ends because count(name) >= wanted. It counts matches down to the
			// wanted-th one: for example, names [a, b, a] with wanted 2 for a returns the argument
			// at index 2.
			for (int i = 0;; i++)
				if (names.get(i).equals(name) && --wanted == 0)
					return arguments.get(i);
		}

		synchronized int count(String name) {
			int count = 0;
			for (String seen : names)
				count += seen.equals(name) ? 1 : 0;
			return count;
		}

		@Override
		public void onError(Error err) {
			record("onError", err);
		}

		@Override
		public void onConnectResponse() {
			record("onConnectResponse", null);
		}

		@Override
		public void onConfigureResponse() {
			record("onConfigureResponse", null);
		}

		@Override
		public void onDeviceStatusResponse(List<Device.State> states) {
			// Stores a copy, so the recorded value does not follow later changes to the list the
			// driver passed.
			record("onDeviceStatusResponse", new ArrayList<Device.State>(states));
		}

		@Override
		public void onStopUIExclResponse() {
			record("onStopUIExclResponse", null);
		}

		@Override
		public void onStartUIExclResponse() {
			record("onStartUIExclResponse", null);
		}

		@Override
		public void onReceiptResponse(Receipt receipt) {
			record("onReceiptResponse", receipt);
		}

		@Override
		public void onReportResponse(Report report) {
			record("onReportResponse", report);
		}

		@Override
		public void onOpenShiftResponse() {
			record("onOpenShiftResponse", null);
		}

		@Override
		public void onDoTransactionResponse(Transaction transaction) {
			record("onDoTransactionResponse", transaction);
		}

		@Override
		public void onDialogResponse(DialogResponse dialogResponse) {
			record("onDialogResponse", dialogResponse);
		}

		@Override
		public void onCloseShiftResponse() {
			record("onCloseShiftResponse", null);
		}

		@Override
		public void onFinalBalanceResponse() {
			record("onFinalBalanceResponse", null);
		}

		@Override
		public void onEjectCardResponse() {
			record("onEjectCardResponse", null);
		}

		@Override
		public void onInitializeResponse() {
			record("onInitializeResponse", null);
		}

		@Override
		public void onChangeLanguageSelection(boolean languageChanged) {
			record("onChangeLanguageSelection", languageChanged);
		}

		@Override
		public void onLoyaltyAdviceNotification(LoyaltyAdvice loyaltyAdvice) {
			record("onLoyaltyAdviceNotification", loyaltyAdvice);
		}

		@Override
		public void onLoyaltyPromotionNotification(LoyaltyPromotion loyaltyPromotion) {
			record("onLoyaltyPromotionNotification", loyaltyPromotion);
		}

		@Override
		public void onInitTransaction(TransactionInit transactionInit) {
			record("onInitTransaction", transactionInit);
		}

		@Override
		public void onAddToBasketResponse() {
			record("onAddToBasketResponse", null);
		}

		@Override
		public void onClearBasketResponse() {
			record("onClearBasketResponse", null);
		}

		@Override
		public void onEjectCardForceResponse() {
			record("onEjectCardForceResponse", null);
		}

		@Override
		public void onTransactionDatachangeRequest(TransactionDatachange[] datachanges) {
			record("onTransactionDatachangeRequest", datachanges);
		}

		@Override
		public void onAbortTransactionResponse() {
			record("onAbortTransactionResponse", null);
		}
	}

	/** Passes transaction callbacks to the recorder; serializable, as transactions keep it. */
	static class TransactionRecorder extends TransactionCallbacks {
		private static final long serialVersionUID = 1L;
		/**
		 * Transient: left out when this object is serialized, so a deserialized copy has a null
		 * recorder.
		 */
		private final transient Recorder recorder;

		TransactionRecorder(Recorder recorder) {
			this.recorder = recorder;
		}

		@Override
		public void onCommitResponse(Transaction transaction) {
			recorder.record("onCommitResponse", transaction);
		}

		@Override
		public void onRollbackResponse(Transaction transaction) {
			recorder.record("onRollbackResponse", transaction);
		}
	}

	final TerminalStandIn terminal;
	final Recorder callbacks = new Recorder();
	final KITDriver driver;
	final Device device;

	TerminalSession() throws Exception {
		this(100000, null);
	}

	/** Starts a stand-in with this card limit and keypad input, and creates the device; not yet connected. */
	TerminalSession(long cardLimit, String keypadInput) throws Exception {
		// Port 0 lets the system choose; getPort reads the chosen port back into the device URL,
		// and start serves on a daemon thread.
		terminal = new TerminalStandIn(0, cardLimit, keypadInput).start();
		// Both callback objects feed the same Recorder, so commit and rollback answers land in the
		// same ordered list as the device callbacks.
		driver = new KITDriver(callbacks, new TransactionRecorder(callbacks), config(
				"<Device DeviceId=\"ECR-1\" URL=\"kitp://127.0.0.1:" + terminal.getPort() + "\" TONetwork=\"5\"/>"));
		device = driver.createDevice();
	}

	static ByteArrayInputStream config(String devices) {
		return new ByteArrayInputStream(("<Config Trace=\"OFF\">" + devices + "</Config>").getBytes(StandardCharsets.UTF_8));
	}

	/** Connects and waits for the connect response and the first status. */
	TerminalSession connect() throws Exception {
		device.connect();
		callbacks.await("onConnectResponse");
		// Each await consumes an arrival of its own name, so these two may arrive in either order.
		callbacks.await("onDeviceStatusResponse");
		return this;
	}

	TerminalSession openShift() throws Exception {
		device.openShift();
		callbacks.await("onOpenShiftResponse");
		return this;
	}

	/** Sends the transaction and waits for its response. */
	Transaction transact(Transaction transaction) throws Exception {
		device.doTransaction(transaction);
		return (Transaction) callbacks.await("onDoTransactionResponse");
	}

	/** Makes an approved transaction and commits it. */
	Transaction committed(Transaction transaction) throws Exception {
		transact(transaction).commit();
		return (Transaction) callbacks.await("onCommitResponse");
	}

	@Override
	public void close() throws Exception {
		device.disconnect();
		terminal.close();
	}
}
