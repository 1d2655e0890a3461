/*
 * Exercises Device through KITDriver. Each test opens a TerminalSession, whose callbacks recorder
 * collects every callback with its argument. Most tests send requests over the connection and
 * block in callbacks.await for each result. The frame-level tests instead push hand-built frames
 * into dataAccepted, which reaches the same parsing without a request. A session connects first
 * when a test needs the terminal's state, and it opens the shift when reports or brands depend on
 * it.
 */
package com.solvanor.kit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The device jobs, through KITDriver and Device against the terminal stand-in.
 */
class DeviceTest {

	@Test
	void connectsAndDisconnects() throws Exception {
		// Closing the session in try-with-resources releases it even when an assertion fails
		// midway.
		try (TerminalSession session = new TerminalSession()) {
			session.connect();
			Device device = session.device;
			assertTrue(device.isConnected());
			assertEquals("01.12.00", device.getSoftwareVersion());
			assertEquals(TerminalStandIn.SERIAL_NUMBER, device.getSerialNo());
			// These are the counters and language reported right after connect.
			// opensAndClosesTheShift sees ActSeqCnt rise to 1 once a shift is open.
			assertEquals(0, device.getActSeqCnt());
			assertEquals(1, device.getPeSeqCnt());
			assertEquals("de", device.getLanguage());
			device.disconnect();
			assertFalse(device.isConnected());
		}
	}

	@Test
	void refusesOtherProtocolsAndReportsNothingListening() throws Exception {
		TerminalSession.Recorder callbacks = new TerminalSession.Recorder();
		int port;
		// The socket is closed as soon as the port is read, so nothing listens on that port
		// afterwards.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		KITDriver driver = new KITDriver(callbacks, null, TerminalSession.config(
				"<Device DeviceId=\"a\" URL=\"tcp://127.0.0.1:" + port + "\"/>"));
		// A URL scheme other than kitp is refused synchronously by connect, as an exception.
		assertThrows(KITExceptionProtocolNotSupported.class, () -> driver.createDevice().connect());
		KITDriver nothing = new KITDriver(callbacks, null, TerminalSession.config(
				"<Device DeviceId=\"a\" URL=\"kitp://127.0.0.1:" + port + "\"/>"));
		Device device = nothing.createDevice();
		// With kitp and no listener, connect does not throw; the failure arrives later as onError
		// with DeviceNotResponding, and the device stays disconnected.
		device.connect();
		assertEquals(Error.Code.DeviceNotResponding, ((Error) callbacks.await("onError")).getErrorCode());
		assertFalse(device.isConnected());

		// This socket accepts the connection but never answers. With TONetwork 1 and a heartbeat
		// watchdog period of 200, the missing reply surfaces as onError with SocketIOError.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TerminalSession.Recorder heartbeats = new TerminalSession.Recorder();
			Device unanswered = new KITDriver(heartbeats, null, TerminalSession.config(
					"<Device DeviceId=\"a\" URL=\"kitp://127.0.0.1:" + silent.getLocalPort() + "\" TONetwork=\"1\"/>")).createDevice();
			unanswered.setHeartBeatWatchDogPeriod(200);
			unanswered.connect();
			assertEquals(Error.Code.SocketIOError, ((Error) heartbeats.await("onError")).getErrorCode());
			assertFalse(unanswered.isConnected());
		}
	}

	/** Feeds the device a frame as if the terminal had sent it. */
	static void receive(Device device, Frame.Type type, byte[] body) throws Exception {
		// Calls dataAccepted directly, so the frame is parsed as if it came off the socket, with
		// no request outstanding.
		device.dataAccepted(TerminalStandIn.frame(type, body));
	}

	@Test
	void answersAreReadPastElementsTheLibraryDoesNotUse() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.device;
			// unused is put in front of the known elements at each nesting level, so every parser
			// has to skip an element it does not read, inside sets as well as at the top.
			TerminalStandIn.Tlv unused = new TerminalStandIn.Tlv().binary(Tag.TAG_PrinterWidth, new byte[] { 0x5F });
			// A status response that holds only acquirer info is enough to fill getAcquirers, here
			// with ID 7.
			receive(device, Frame.Type.Status_response, new TerminalStandIn.Tlv().set(Tag.TAG_SetAcqInfo,
					new TerminalStandIn.Tlv().append(unused).set(Tag.TAG_AcqInfo,
							new TerminalStandIn.Tlv().append(unused).integer(Tag.EMV_TAG_AcqID, 7))).toByteArray());
			assertEquals(7, device.getAcquirers()[0].getID());

			// An error notification reaches onError with the terminal's own code and text, 123 and
			// "paper out".
			receive(device, Frame.Type.Error_notification, new TerminalStandIn.Tlv().append(unused)
					.bcd(Tag.TAG_ErrorCode, 123).string(Tag.TAG_ErrorDescription, "paper out").toByteArray());
			Error error = (Error) session.callbacks.await("onError");
			assertEquals(123, error.getNativeStatus());
			assertEquals("paper out", error.getNativeMessage());

			receive(device, Frame.Type.Dialog_response, new TerminalStandIn.Tlv().append(unused)
					.string(Tag.ASN1_TAG_UTF8String, "4711").toByteArray());
			assertEquals("4711", ((DialogResponse) session.callbacks.await("onDialogResponse")).getResultString());

			receive(device, Frame.Type.Receipt_response, new TerminalStandIn.Tlv().append(unused)
					.integer(Tag.TAG_ReceiptFlags, 0).string(Tag.TAG_ReceiptText, "PAID").toByteArray());
			assertEquals("PAID", ((Receipt) session.callbacks.await("onReceiptResponse")).getText());

			receive(device, Frame.Type.Report_response, new TerminalStandIn.Tlv().append(unused)
					.integer(Tag.TAG_ReportFlags, 0).set(Tag.TAG_FinancialReport, new TerminalStandIn.Tlv().append(unused)
							.set(Tag.TAG_FinancialReportEntry, new TerminalStandIn.Tlv().append(unused).string(Tag.TAG_Brand, "VISA"))).toByteArray());
			assertEquals("VISA", ((Report) session.callbacks.await("onReportResponse")).getReportEntries().get(0).getBrand());

			// The first reason carries BonusCardBrandNumber twice. Reason code 2 maps to
			// BONUS_CARD_DETECTED, and the reason data is the value after the code, 7, not the
			// 12345 before it. MyOneDiscountCode 12345 does not become the data either.
			receive(device, Frame.Type.Transaction_Datachange_request, new TerminalStandIn.Tlv().append(unused)
					.set(Tag.TAG_SetTrxDataChangeReason, new TerminalStandIn.Tlv()
							.set(Tag.TAG_TrxDataChangeReason, new TerminalStandIn.Tlv().bcd(Tag.TAG_BonusCardBrandNumber, 12345)
									.append(unused).bcd(Tag.TAG_TrxDataChangeReasonCode, 2)
									.bcd(Tag.TAG_MyOneDiscountCode, 12345).bcd(Tag.TAG_BonusCardBrandNumber, 7))
							.set(Tag.TAG_TrxDataChangeReason, new TerminalStandIn.Tlv().bcd(Tag.TAG_TrxDataChangeReasonCode, 9))).toByteArray());
			TransactionDatachange[] changes = (TransactionDatachange[]) session.callbacks.await("onTransactionDatachangeRequest");
			assertEquals(TransactionDatachange.Reason.BONUS_CARD_DETECTED, changes[0].getReason());
			assertArrayEquals(new byte[] { 7 }, changes[0].getReasonData());
			// Code 9 maps to no reason, so getReason gives null. Answering such a change still
			// must not throw.
			assertNull(changes[1].getReason());
			assertDoesNotThrow(() -> changes[1].response(Transaction.createPurchase(Transaction.Currency.CHF, 100)));

			Transaction purchase = Transaction.createPurchase(Transaction.Currency.CHF, 100);
			// The purchase is bound to the device before its response bytes are parsed directly,
			// without a transaction round trip.
			purchase.setDevice(device);
			purchase.processTransactionResponse(new TerminalStandIn.Tlv().bcd(Tag.EMV_TAG_IIN, 400000)
					.string(Tag.TAG_Brand, "VISA").toByteArray());
			assertEquals("VISA", purchase.getBrand());
		}
	}

	/** The element's bytes without the last value byte. */
	static byte[] cut(Tag tag, byte[] value) throws Exception {
		// Dropping the last byte leaves the length field one byte longer than the value that
		// follows, so the parser hits the end of the data mid-element.
		byte[] whole = new TerminalStandIn.Tlv().binary(tag, value).toByteArray();
		return Arrays.copyOf(whole, whole.length - 1);
	}

	@Test
	void oddOrBrokenAnswersLeaveTheDeviceUsable() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.device;
			// An empty body must not throw from dataAccepted.
			assertDoesNotThrow(() -> receive(device, Frame.Type.Device_command_response, new byte[0]));
			receive(device, Frame.Type.Receipt_response, cut(Tag.TAG_ReceiptText, new byte[] { 'A', 'B' }));
			// After a truncated receipt answer, a new receipt request still goes through without
			// an exception. The same holds for the report below.
			assertDoesNotThrow(() -> device.requestReceipt(Receipt.ReceiptType.TRANSACTION, Receipt.receiptIDLastAvailable));
			receive(device, Frame.Type.Report_response, cut(Tag.TAG_ReportType, new byte[] { 1, 2 }));
			assertDoesNotThrow(() -> device.requestReport(Report.ReportType.SUM_OF_SHIFT));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	void reportsStatusWithTheCardIn() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			session.connect();
			Device device = session.device;
			// initTransaction sends onInitTransaction and then three unprompted status updates.
			// All four are consumed here, so the status awaited after requestDeviceStatus is the
			// answer to that request.
			device.initTransaction();
			session.callbacks.await("onInitTransaction");
			for (int step = 0; step < 3; step++) // card inserted, application selected, waiting for the request
				session.callbacks.await("onDeviceStatusResponse");
			device.requestDeviceStatus();
			List<Device.State> states = (List<Device.State>) session.callbacks.await("onDeviceStatusResponse");
			assertTrue(states.containsAll(Arrays.asList(Device.State.VALID_CARD_INSERTED,
					Device.State.APPLICATION_SELECTED, Device.State.WAITING_FOR_TRANSACTION_REQUEST)));
			// Card data such as the ATR, AID, IIN, PAN and expiry date is read from the status
			// taken while the card is in the reader.
			assertArrayEquals(TerminalStandIn.CARD_ATR, device.getATR());
			assertEquals(TerminalStandIn.CARD_AID, device.getAID());
			assertEquals("400000", device.getIIN());
			assertEquals(TerminalStandIn.CARD_PAN, device.getAppPAN());
			assertEquals("2812", device.getAppExpDate());
			assertEquals(756, device.getAppCurrC());
			assertEquals(1, device.getAcquirers().length);
			assertEquals(TerminalStandIn.ACQUIRER_ID, device.getAcquirers()[0].getID());
			assertEquals(Device.ESignatureActive.OFF, device.getESignatureActive());
			assertNotNull(device.getLastReaderCleaningDate());
		}
	}

	@Test
	void opensAndClosesTheShift() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			// openShift on the session opens the shift and waits for it, so the supported
			// functions, currencies and brands below are already filled.
			Device device = session.connect().openShift().device;
			assertTrue(device.isActivated());
			assertTrue(Arrays.asList(device.getSupportedFunctions()).contains(Transaction.Function.PURCHASE));
			assertArrayEquals(new Transaction.Currency[] { Transaction.Currency.CHF, Transaction.Currency.EUR },
					device.getSupportedCurrencies());
			assertEquals("VISA", device.getActivatedBrands()[0].getName());
			// ActSeqCnt moved from 0 after connect to 1 with the shift open.
			assertEquals(1, device.getActSeqCnt());
			device.closeShift();
			session.callbacks.await("onCloseShiftResponse");
			// isActivated is checked only after a fresh status response has been received
			// following the close.
			device.requestDeviceStatus();
			session.callbacks.await("onDeviceStatusResponse");
			assertFalse(device.isActivated());
		}
	}

	@Test
	void configuresInitializesAndBalances() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.connect().device;
			device.configure();
			session.callbacks.await("onConfigureResponse");
			device.initialize();
			session.callbacks.await("onInitializeResponse");
			device.requestDeviceStatus();
			session.callbacks.await("onDeviceStatusResponse");
			// The acquirer's last init date is read from the status after initialize.
			assertNotNull(device.getAcquirers()[0].getLastInitDate());
			session.openShift();
			device.finalBalance();
			session.callbacks.await("onFinalBalanceResponse");
			// A final balance leaves no activated brands. The error count of 0 confirms that none
			// of the steps failed silently through onError.
			assertEquals(0, device.getActivatedBrands().length);
			assertEquals(0, session.callbacks.count("onError"));
		}
	}

	@Test
	void runsDeviceCommandsAndSetsTheLanguage() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.connect().device;
			device.ejectCard();
			session.callbacks.await("onEjectCardResponse");
			device.ejectCardForced();
			// The forced eject reports through its own callback name, separate from the normal
			// eject.
			session.callbacks.await("onEjectCardForceResponse");
			device.enableLanguageSelection();
			// The recorder passes on the boolean argument of onChangeLanguageSelection, so each
			// toggle can be checked by its value.
			assertEquals(true, session.callbacks.await("onChangeLanguageSelection"));
			device.disableLanguageSelection();
			assertEquals(false, session.callbacks.await("onChangeLanguageSelection"));
			// setTerminalLanguage has no callback of its own. The new language shows up in the
			// next status, in lower case, as "fr".
			device.setTerminalLanguage("FR");
			device.requestDeviceStatus();
			session.callbacks.await("onDeviceStatusResponse");
			assertEquals("fr", device.getLanguage());
		}
	}

	@Test
	void locksTheUserInterfaceAndShowsAndAbortsDialogs() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.connect().device;
			device.startUIExcl();
			session.callbacks.await("onStartUIExclResponse");
			assertTrue(device.isUiExclusiveMode());
			// While exclusive mode is on, a second startUIExcl is refused at once with an
			// exception, not through onError.
			assertThrows(KITExceptionUIExclusiveModeError.class, device::startUIExcl);

			// The last argument, "4711", comes back as the typed result, both as a string and as
			// the number 4711.
			Dialog dialog = new Dialog(Dialog.InputType.Number, Screen.Icon.Question, null,
					Screen.ResourceText.Mileage_Input, null, 30, Dialog.Button.OKCancel, 1, 6, null, null, "4711");
			device.showDialog(dialog, null);
			DialogResponse response = (DialogResponse) session.callbacks.await("onDialogResponse");
			assertEquals(DialogResponse.Result.OK, response.getResult());
			assertEquals("4711", response.getResultString());
			assertEquals(4711, response.getResultNumber());

			Dialog nothingToType = new Dialog(Dialog.InputType.Number, Screen.Icon.Question, null,
					Screen.ResourceText.Mileage_Input, null, Dialog.infiniteTimeout, Dialog.Button.OKCancel, 1, 6, null, null, null);
			device.showDialog(nothingToType, null);
			// A dialog with infinite timeout and no preset input only ends through abortDialog,
			// which reports Stop.
			device.abortDialog();
			assertEquals(DialogResponse.Result.Stop,
					((DialogResponse) session.callbacks.await("onDialogResponse")).getResult());
			// The same dialog with a timeout of 1 ends by itself and reports Timeout.
			nothingToType.setTimeout(1);
			device.showDialog(nothingToType, null);
			assertEquals(DialogResponse.Result.Timeout,
					((DialogResponse) session.callbacks.await("onDialogResponse")).getResult());

			device.stopUIExcl();
			session.callbacks.await("onStopUIExclResponse");
			assertFalse(device.isUiExclusiveMode());
		}
		// This session is built with its own constructor arguments for the password case.
		try (TerminalSession session = new TerminalSession(100000, "1234")) {
			Dialog password = new Dialog(Dialog.InputType.Password, Screen.Icon.Question, null,
					Screen.ResourceText.Please_wait, null, Dialog.infiniteTimeout, Dialog.Button.OK, 4, 4, "1234", null, null);
			session.connect().device.showDialog(password, null);
			// isInputMatch compares the entered input with the dialog's reference password: "1234"
			// matches, and "9999", set below, does not.
			assertTrue(((DialogResponse) session.callbacks.await("onDialogResponse")).isInputMatch());
			password.setReferencePassword("9999");
			session.device.showDialog(password, null);
			assertFalse(((DialogResponse) session.callbacks.await("onDialogResponse")).isInputMatch());
		}
	}

	@Test
	void receivesReceiptAndReportInParts() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			session.connect().openShift();
			// Two committed transactions, a purchase of 1250 and then a credit of 300, give the
			// receipt and the shift report their content.
			session.committed(Transaction.createPurchase(Transaction.Currency.CHF, 1250));
			session.committed(Transaction.createCredit(Transaction.Currency.CHF, 300));
			Device device = session.device;

			device.requestReceipt(Receipt.ReceiptType.TRANSACTION_CARDHOLDER, Receipt.receiptIDLastAvailable);
			Receipt receipt = (Receipt) session.callbacks.await("onReceiptResponse");
			assertTrue(receipt.isReceiptComplete());
			// The last-available receipt belongs to the credit, the later of the two. The PAN is
			// masked down to its last four digits.
			assertTrue(receipt.getText().startsWith("TRANSACTION\nCREDIT"), receipt.getText());
			assertTrue(receipt.getText().contains("************7899\n"), receipt.getText());
			assertTrue(receipt.getText().endsWith("APPROVED\n"), receipt.getText());

			device.requestReport(Report.ReportType.SUM_OF_SHIFT);
			Report report = (Report) session.callbacks.await("onReportResponse");
			assertTrue(report.isReportComplete());
			// The shift report holds one entry per counter type: the debit first, with count 1 and
			// total 1250 CHF, then the credit.
			assertEquals(2, report.getReportEntries().size());
			ReportEntry debit = report.getReportEntries().get(0);
			assertEquals(ReportEntry.FinancialCounterType.DEBIT, debit.getFinancialCounterType());
			assertEquals(1, debit.getCount());
			assertEquals(1250, debit.getTotalAmount());
			assertEquals(Transaction.Currency.CHF, debit.getCurrency());
			assertEquals(ReportEntry.FinancialCounterType.CREDIT, report.getReportEntries().get(1).getFinancialCounterType());

			device.finalBalance();
			session.callbacks.await("onFinalBalanceResponse");
			// After the final balance, the accounting-period report has no entries.
			device.requestReport(Report.ReportType.SUM_OF_ACCOUNTING_PERIOD);
			assertEquals(0, ((Report) session.callbacks.await("onReportResponse")).getReportEntries().size());
			// Exactly two report callbacks and one receipt callback arrived, so a receipt or
			// report sent in parts still reaches its callback once, after it is complete.
			assertEquals(2, session.callbacks.count("onReportResponse"));
			assertEquals(1, session.callbacks.count("onReceiptResponse"));
		}
	}

	@Test
	void fillsAndClearsTheBasket() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			Device device = session.connect().device;
			// Adding to the basket and clearing it each answer with their own callback, with no
			// onError.
			device.addToBasket(new LoyaltyProductRecord("P-1", "Coffee", 450));
			session.callbacks.await("onAddToBasketResponse");
			device.clearBasket();
			session.callbacks.await("onClearBasketResponse");
			assertEquals(0, session.callbacks.count("onError"));
		}
	}
}
