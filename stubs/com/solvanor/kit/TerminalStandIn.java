/*
 * Imitates the terminal side of the kitp protocol for one client connection at a time. run reads
 * each frame as a four-byte length plus body, and handle dispatches it under the object's lock.
 * Every reply is a Tlv list wrapped in a set element and flushed at once. Replies come from fields
 * shared across requests, so order matters: Activation_request opens the shift that transaction
 * needs, and reasons sent with Connect_request make a transaction wait for a
 * Transaction_Datachange_response. Only a confirmed approved sale adds to the totals that reports
 * list and that Balance_request clears. Receipts and reports are built once and then handed out
 * one part per request; a dialog without input stays open until Cancel_UI_request or a timer
 * thread ends it through the same lock.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * STAND-IN FOR THE PAYMENT TERMINAL. This machine has no terminal, so this small program speaks
 * the terminal side of the kitp protocol on a port of 127.0.0.1, one connection at a time, and
 * computes every answer from the request and its own small state (shift, language, counters, one
 * test card, a basket, the last transaction and the shift's committed totals). It reads no card,
 * authorizes nothing and contacts no host; it only lets the library's own code run.
 * <p>
 * Start: {@code java -cp target/classes:target/test-classes com.solvanor.kit.TerminalStandIn
 * [port] [--limit AMOUNT] [--input KEYPAD_TEXT]}; port 0 takes any free port.
 */
public class TerminalStandIn implements Runnable {

	/** The one test card. */
	static final String CARD_PAN = "4000001234567899";
	static final String CARD_EXPIRY = "281231";
	static final String CARD_AID = "A0000000031010";
	static final String CARD_BRAND = "VISA";
	static final byte[] CARD_ATR = { 0x3B, 0x68, 0x00, 0x00, (byte) 0x80, 0x31, (byte) 0xC0, 0x65 };
	static final long CARD_BONUS_BRAND_NUMBER = 42;
	static final long CARD_DISCOUNT_CODE = 15;
	static final int CARD_CURRENCY = 756;

	static final long SOFTWARE_VERSION = 11200; // BCD 01 12 00, read as 01.12.00
	static final String SERIAL_NUMBER = "SI-000001";
	static final String TERMINAL_ID = "T0000001";
	static final long ACQUIRER_ID = 1;
	static final int[] CURRENCIES = { 756, 978 };
	/** Above this amount the cardholder enters the PIN, below no CVM is required. */
	static final long CVM_LIMIT = 4000;
	static final long ERROR_UNKNOWN_REQUEST = 100;
	static final long ERROR_SHIFT_CLOSED = 101;
	static final long ERROR_NO_TRANSACTION = 102;
	static final int CAMPAIGN_TYPE_BASKET = 1;

	/** A transaction as the terminal saw it: the request's values and the outcome. */
	static class Sale {
		long function, amount, amountOther, currency, result = -1, extendedResult;
		String refNum, authCode, pan = CARD_PAN, expiry = CARD_EXPIRY, cvc2;
		String[] postalLines;
		boolean manualEntry;
		int seq;
	}

	private final ServerSocket server;
	private final long cardLimit;
	private final String keypadInput;
	private final Date startDate = new Date();
	private Socket socket;
	private OutputStream out;

	private boolean shiftOpen, uiLocked, reportIINZeroCards;
	private String language = "de";
	private long activations, period = 1, printerWidth = 34;
	private int trxCounter, cardStage, points, dialogs, openDialog;
	private Date acquirerInitDate;
	private final List<Long> dataChangeReasons = new ArrayList<Long>();
	private final List<String[]> basket = new ArrayList<String[]>();
	private final Map<String, long[]> totals = new LinkedHashMap<String, long[]>();
	private final Deque<Tlv> receiptParts = new ArrayDeque<Tlv>(), reportParts = new ArrayDeque<Tlv>();
	private Sale lastSale, waitingSale;

	/**
	 * @param port
	 *            port on 127.0.0.1, 0 for any free one
	 * @param cardLimit
	 *            the highest amount the card approves
	 * @param keypadInput
	 *            what the cardholder types into dialogs, null for the dialog's default value
	 */
	public TerminalStandIn(int port, long cardLimit, String keypadInput) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		this.cardLimit = cardLimit;
		this.keypadInput = keypadInput;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized Sale getLastSale() {
		return lastSale;
	}

	/** Serves in a background thread until {@link #close()}. */
	public TerminalStandIn start() {
		Thread thread = new Thread(this, "TerminalStandIn:" + getPort());
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
		if (socket != null)
			socket.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				socket = server.accept();
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] frame = new byte[4 + in.readInt()];
					System.arraycopy(Conversions.uint32ToBinary(frame.length - 4), 0, frame, 0, 4);
					in.readFully(frame, 4, frame.length - 4);
					try {
						handle(new Frame(frame));
					} catch (RuntimeException e) {
						// a request the stand-in cannot serve ends neither the connection nor the process
						Debug.println("TerminalStandIn", e.toString());
					}
				}
			} catch (IOException e) {
				// the connection ended; wait for the next one
			} catch (KITExceptionFrame e) {
				Debug.println("TerminalStandIn", e.getMessage());
			}
		}
	}

	private synchronized void handle(Frame request) throws IOException {
		Map<Tag, byte[]> req = parse(request.getTlvData());
		switch (request.getFrameType()) {
		case Connect_request:
			printerWidth = bcd(req.get(Tag.TAG_PrinterWidth), printerWidth);
			reportIINZeroCards = req.containsKey(Tag.TAG_ReportIINZeroCards);
			dataChangeReasons.clear();
			if (req.containsKey(Tag.TAG_SetTrxDataChangeReason))
				for (byte[] reason : parse(req.get(Tag.TAG_SetTrxDataChangeReason)).values())
					dataChangeReasons.add(bcd(parse(reason).get(Tag.TAG_TrxDataChangeReasonCode), 0));
			send(Frame.Type.Connect_response, new Tlv().string(Tag.TAG_TrmLng, language)
					.bcd(Tag.TAG_SoftwareVersion, SOFTWARE_VERSION).string(Tag.EMV_TAG_IFDSerialNum, SERIAL_NUMBER)
					.bcd(Tag.EP2TAG_ActSeqCnt, activations).bcd(Tag.EP2TAG_PeSeqCnt, period));
			break;
		case Status_request:
			sendStatus();
			break;
		case Activation_request:
			shiftOpen = true;
			activations++;
			Tlv currencies = new Tlv(), brands = new Tlv().string(Tag.TAG_Brand, CARD_BRAND);
			for (int currency : CURRENCIES)
				currencies.bcd(Tag.EMV_TAG_TrxCurrC, currency);
			long functions = 0;
			for (Transaction.Function function : Transaction.Function.values())
				functions |= function.getCode();
			send(Frame.Type.Activation_response, new Tlv().string(Tag.EMV_TAG_TrmID, TERMINAL_ID)
					.bcd(Tag.EMV_TAG_TrxSeqCnt, trxCounter).integer(Tag.TAG_TrxFunctions, functions)
					.set(Tag.TAG_Currencies, currencies).set(Tag.TAG_Brands, brands)
					.bcd(Tag.EP2TAG_ActSeqCnt, activations).bcd(Tag.EP2TAG_PeSeqCnt, period));
			break;
		case Deactivation_request:
			shiftOpen = false;
			send(Frame.Type.Deactivation_response, new Tlv().bcd(Tag.EP2TAG_ActSeqCnt, activations));
			break;
		case Configuration_request:
			send(Frame.Type.Configuration_response, new Tlv());
			break;
		case Initialization_request:
			// No acquirer is contacted, unlike a real initialization: the request only records the
			// time that later status responses report as TAG_LastAcqInitDate.
			acquirerInitDate = new Date();
			send(Frame.Type.Initialization_response, new Tlv());
			break;
		case Balance_request:
			period++;
			totals.clear();
			send(Frame.Type.Balance_response, new Tlv().bcd(Tag.EP2TAG_PeSeqCnt, period));
			break;
		case Device_command_request:
			deviceCommand(bcd(req.get(Tag.TAG_DeviceCommandCode), 0));
			break;
		case Set_terminal_language_request:
			language = string(req.get(Tag.TAG_TrmLng));
			send(Frame.Type.Set_terminal_language_response, new Tlv().string(Tag.TAG_TrmLng, language));
			break;
		case Confirmation_time_extension_request:
			send(Frame.Type.Confirmation_time_extension_response, new Tlv().binary(Tag.ASN1_TAG_Integer,
					req.get(Tag.ASN1_TAG_Integer)));
			break;
		case Lock_EFT_operations_request:
		case Unlock_EFT_operations_request:
			uiLocked = request.getFrameType() == Frame.Type.Lock_EFT_operations_request;
			send(Frame.Type.getByCode((byte) (request.getFrameType().getCode() + 1)), new Tlv());
			break;
		case AddToBasket_request:
			Map<Tag, byte[]> product = parse(req.get(Tag.TAG_LoyRecLoyalty));
			basket.add(new String[] { string(product.get(Tag.TAG_LoyProdCode)),
					string(product.get(Tag.EP2TAG_ProdDescript)), String.valueOf(bcd(product.get(Tag.EP2TAG_Price), 0)) });
			send(Frame.Type.AddToBasket_response, new Tlv());
			break;
		case ClearBasket_request:
			basket.clear();
			send(Frame.Type.ClearBasket_response, new Tlv());
			break;
		case Dialog_request:
			dialog(req);
			break;
		case Receipt_request:
			if (receiptParts.isEmpty())
				receipt(Receipt.ReceiptType.getByCode(bcd(req.get(Tag.TAG_ReceiptType), 0)));
			send(Frame.Type.Receipt_response, receiptParts.poll());
			break;
		case Report_request:
			if (reportParts.isEmpty())
				report(bcd(req.get(Tag.TAG_ReportType), 0));
			send(Frame.Type.Report_response, reportParts.poll());
			break;
		case Transaction_request:
			transaction(req);
			break;
		case Transaction_Datachange_response:
			if (waitingSale != null) {
				waitingSale.amount = bcd(req.get(Tag.EMV_TAG_AmtAuth), waitingSale.amount);
				complete(waitingSale);
			}
			break;
		case Transaction_confirmation_request:
			confirmation(req);
			break;
		case Abort_transaction_request:
			send(Frame.Type.Abort_transaction_response, new Tlv());
			if (waitingSale != null) {
				waitingSale.result = Transaction.Status.ABORTED.getCode();
				waitingSale.extendedResult = Transaction.ExtendedTransactionResult.TRX_RESULT_ABORTED_EXTERNAL
						.getExtendedTransactionResult();
				complete(waitingSale);
			}
			break;
		case Heartbeat_request:
			send(Frame.Type.Heartbeat_response, new Tlv());
			break;
		case Cancel_UI_request:
			endDialog(openDialog, DialogResponse.Result.Stop);
			break;
		default:
			error(ERROR_UNKNOWN_REQUEST, "unknown request " + request.getFrameType().getCode());
		}
	}

	private void sendStatus() throws IOException {
		int bits = (shiftOpen ? 0x01 : 0) | (uiLocked ? 0x10 : 0);
		// card stages: 1 inserted, 2 application selected, 3 waiting for the transaction request
		bits |= (cardStage >= 1 ? 0x02 : 0) | (cardStage >= 2 ? 0x20 : 0) | (cardStage >= 3 ? 0x40 : 0);
		Tlv status = new Tlv().integer(Tag.TAG_TrmStatus, bits).string(Tag.TAG_TrmLng, language);
		if (cardStage > 0) {
			String track2 = CARD_PAN + "D" + CARD_EXPIRY.substring(0, 4) + "2010000000000";
			status.binary(Tag.TAG_ATR, CARD_ATR).bcd(Tag.EMV_TAG_IIN, Long.parseLong(CARD_PAN.substring(0, 6)))
					.binary(Tag.EMV_TAG_AID, hex(CARD_AID)).binary(Tag.EMV_TAG_AIDICC, hex(CARD_AID))
					.bcd(Tag.EMV_TAG_AppCurrC, CARD_CURRENCY).bcd(Tag.EMV_TAG_AppCurrExp, 2)
					.binary(Tag.EMV_TAG_Track2Data, hex(track2.length() % 2 == 1 ? track2 + "F" : track2));
		}
		Tlv acquirer = new Tlv().integer(Tag.EMV_TAG_AcqID, ACQUIRER_ID);
		if (acquirerInitDate != null)
			acquirer.string(Tag.TAG_LastAcqInitDate, date(acquirerInitDate, null));
		Date nextUpdate = new Date(startDate.getTime() + 30L * 24 * 3600 * 1000);
		send(Frame.Type.Status_response, status.set(Tag.TAG_SetAcqInfo, new Tlv().set(Tag.TAG_AcqInfo, acquirer))
				.integer(Tag.TAG_ESigInd, 0).string(Tag.TAG_LastReaderCleaningDate, date(startDate, "UTC"))
				.string(Tag.TAG_NextSWUpdateDate, date(nextUpdate, "UTC")));
	}

	private void deviceCommand(long code) throws IOException {
		send(Frame.Type.Device_command_response, new Tlv().bcd(Tag.TAG_DeviceCommandCode, code));
		Device.Command command = Device.Command.getByCode(code);
		if (command == Device.Command.SHOW_CARD_INSERTION && cardStage == 0) {
			// the cardholder takes a moment to insert the card; the terminal then reports each step
			sleep(100);
			for (cardStage = 1; cardStage <= 3; cardStage++)
				sendStatus();
			cardStage = 3;
		} else if ((command == Device.Command.EJECT_CARD || command == Device.Command.EJECT_CARD_FORCED)
				&& cardStage > 0) {
			cardStage = 0;
			sendStatus();
		}
	}

	private void dialog(Map<Tag, byte[]> req) throws IOException {
		String input = keypadInput != null ? keypadInput : string(req.get(Tag.TAG_DefaultInputValue));
		if (input == null) {
			// nothing to type: the dialog stays open until the ECR cancels it or its timeout passes
			final int dialog = openDialog = ++dialogs;
			final long timeout = bcd(req.get(Tag.TAG_Timeout), Dialog.infiniteTimeout);
			if (timeout != Dialog.infiniteTimeout) {
				Thread timer = new Thread(() -> {
					sleep(timeout);
					endDialog(dialog, DialogResponse.Result.Timeout);
				}, "TerminalStandIn dialog " + dialog);
				timer.setDaemon(true);
				timer.start();
			}
			return;
		}
		Tlv answer = new Tlv().integer(Tag.TAG_DialogResult, DialogResponse.Result.OK.getCode())
				.string(Tag.ASN1_TAG_UTF8String, input);
		if (input.matches("\\d{1,18}"))
			answer.integer(Tag.ASN1_TAG_Integer, Long.parseLong(input));
		if (bcd(req.get(Tag.TAG_InputType), 0) == Dialog.InputType.Password.getCode())
			answer.binary(Tag.ASN1_TAG_Boolean,
					new byte[] { (byte) (input.equals(string(req.get(Tag.TAG_ReferencePassword))) ? 1 : 0) });
		send(Frame.Type.Dialog_response, answer);
	}

	/** Ends the dialog numbered {@code dialog} with the result, if it is still the open one. */
	private synchronized void endDialog(int dialog, DialogResponse.Result result) {
		if (dialog == 0 || dialog != openDialog)
			return;
		openDialog = 0;
		try {
			send(Frame.Type.Dialog_response, new Tlv().integer(Tag.TAG_DialogResult, result.getCode()));
		} catch (IOException e) {
			// the connection ended with the dialog open
		}
	}

	/** Builds the receipt of the last transaction, sent in two parts. */
	private void receipt(Receipt.ReceiptType type) throws IOException {
		List<String> lines = new ArrayList<String>();
		lines.add(String.valueOf(type));
		if (lastSale == null) {
			lines.add("NO TRANSACTION");
		} else {
			lines.add(line(Transaction.Function.getByCode(lastSale.function).name(), ""));
			lines.add(line(Transaction.Currency.getByCode((int) lastSale.currency).name(),
					String.format("%d.%02d", lastSale.amount / 100, lastSale.amount % 100)));
			lines.add(line("BRAND", CARD_BRAND));
			lines.add(line("PAN", lastSale.pan.replaceAll(".(?=.{4})", "*")));
			lines.add(line("SEQ", String.valueOf(lastSale.seq)));
			lines.add(line("RESULT", Transaction.Status.getByCode(lastSale.result).name()));
		}
		int half = (lines.size() + 1) / 2;
		for (int part = 0; part < 2; part++) {
			StringBuilder text = new StringBuilder();
			for (String line : lines.subList(part == 0 ? 0 : half, part == 0 ? half : lines.size()))
				text.append(line).append('\n');
			receiptParts.add(new Tlv().bcd(Tag.TAG_ReceiptType, type.getCode())
					.integer(Tag.TAG_ReceiptFlags, part == 0 ? Receipt.ReceiptFlag.MORE_DATA.getCode() : 0)
					.string(Tag.TAG_ReceiptText, text.toString()));
		}
	}

	/** One report part per entry of the committed totals, all but the last flagged MORE_DATA. */
	private void report(long type) throws IOException {
		int left = totals.size();
		for (Map.Entry<String, long[]> total : totals.entrySet()) {
			String[] key = total.getKey().split("\\|");
			Tlv entry = new Tlv().string(Tag.TAG_Brand, key[0]).binary(Tag.EMV_TAG_AID, hex(CARD_AID))
					.bcd(Tag.TAG_FinancialCounterType, Long.parseLong(key[2]))
					.bcd(Tag.EMV_TAG_TrxCurrC, Long.parseLong(key[1])).bcd(Tag.TAG_TrxCount, total.getValue()[0])
					.integer(Tag.TAG_TotalAmount, total.getValue()[1]);
			reportParts.add(new Tlv().bcd(Tag.TAG_ReportType, type)
					.integer(Tag.TAG_ReportFlags, --left > 0 ? Report.ReportFlag.MORE_DATA.getCode() : 0)
					.set(Tag.TAG_FinancialReport, new Tlv().set(Tag.TAG_FinancialReportEntry, entry)));
		}
		if (reportParts.isEmpty())
			reportParts.add(new Tlv().bcd(Tag.TAG_ReportType, type).integer(Tag.TAG_ReportFlags, 0));
	}

	private void transaction(Map<Tag, byte[]> req) throws IOException {
		if (!shiftOpen) {
			error(ERROR_SHIFT_CLOSED, "shift closed");
			return;
		}
		Sale sale = new Sale();
		sale.function = integer(req.get(Tag.TAG_TrxFunction));
		sale.amount = bcd(req.get(Tag.EMV_TAG_AmtAuth), 0);
		sale.amountOther = bcd(req.get(Tag.EMV_TAG_AmtOther), 0);
		sale.currency = bcd(req.get(Tag.EMV_TAG_TrxCurrC), 0);
		sale.refNum = string(req.get(Tag.TAG_TrxRefNum));
		sale.authCode = string(req.get(Tag.EMV_TAG_AuthC));
		if (req.containsKey(Tag.EMV_TAG_AppPAN)) {
			sale.manualEntry = true;
			sale.pan = Conversions.byteArrayToHexString(req.get(Tag.EMV_TAG_AppPAN), "").replaceAll("F$", "");
			sale.expiry = String.format("%06d", bcd(req.get(Tag.EMV_TAG_AppExpDate), 0));
			sale.cvc2 = string(req.get(Tag.TAG_CVC2));
		}
		if (req.containsKey(Tag.EP2TAG_RecPostalBanking))
			sale.postalLines = parseStrings(req.get(Tag.EP2TAG_RecPostalBanking));
		if (dataChangeReasons.isEmpty()) {
			complete(sale);
			return;
		}
		// the card asks for a change first; the transaction waits for the application's answer
		waitingSale = sale;
		long reason = dataChangeReasons.get(0);
		Tlv change = new Tlv().bcd(Tag.TAG_TrxDataChangeReasonCode, reason);
		if (reason == TransactionDatachange.Reason.MYONE_CARD_DETECTED.getCode())
			change.bcd(Tag.TAG_MyOneDiscountCode, CARD_DISCOUNT_CODE);
		else if (reason == TransactionDatachange.Reason.BONUS_CARD_DETECTED.getCode())
			change.bcd(Tag.TAG_BonusCardBrandNumber, CARD_BONUS_BRAND_NUMBER);
		send(Frame.Type.Transaction_Datachange_request, new Tlv().set(Tag.TAG_SetTrxDataChangeReason,
				new Tlv().set(Tag.TAG_TrxDataChangeReason, change)));
	}

	/** Decides the sale (unless already aborted), sends its response and keeps it as the last one. */
	private void complete(Sale sale) throws IOException {
		waitingSale = null;
		sale.seq = ++trxCounter;
		if (sale.result < 0) {
			boolean currencyOk = false;
			for (int currency : CURRENCIES)
				currencyOk |= currency == sale.currency;
			// A real terminal gets this decision from the card and the acquirer. Here a sale is
			// approved only when its currency is in CURRENCIES and its amount is at most
			// cardLimit. With main's default limit of 100000, an amount of 100001 is declined with
			// the funds-too-low result.
			sale.result = (currencyOk && sale.amount <= cardLimit ? Transaction.Status.APPROVED
					: Transaction.Status.DECLINED).getCode();
			sale.extendedResult = (!currencyOk
					? Transaction.ExtendedTransactionResult.TRX_RESULT_ABORTED_EP2_CURRENCY_NOT_SUPPORTED
					: sale.amount > cardLimit ? Transaction.ExtendedTransactionResult.TRX_RESULT_DECLINED_EP2_ONLINE_FUNDS_TOO_LOW
							: Transaction.ExtendedTransactionResult.TRX_RESULT_APPROVED).getExtendedTransactionResult();
		}
		boolean approved = sale.result == Transaction.Status.APPROVED.getCode();
		if (approved && sale.authCode == null)
			sale.authCode = String.format("%06d", sale.seq * 7919L % 1000000);
		Date now = new Date();
		Tlv response = new Tlv().bcd(Tag.TAG_TrxResult, sale.result).bcd(Tag.EMV_TAG_AmtAuth, sale.amount)
				.bcd(Tag.EMV_TAG_TrxCurrC, sale.currency).string(Tag.TAG_Brand, CARD_BRAND)
				.string(Tag.TAG_DisplayName, CARD_BRAND + (sale.manualEntry ? " MANUAL" : " CHIP"))
				.binary(Tag.EMV_TAG_AID, hex(CARD_AID)).bcdString(Tag.EMV_TAG_AppPAN, sale.pan)
				.bcd(Tag.EMV_TAG_AppExpDate, Long.parseLong(sale.expiry)).bcd(Tag.EMV_TAG_TrxSeqCnt, sale.seq)
				.bcd(Tag.EMV_TAG_TrxDate, Long.parseLong(new SimpleDateFormat("yyMMdd").format(now)))
				.bcd(Tag.EMV_TAG_TrxTime, Long.parseLong(new SimpleDateFormat("HHmmss").format(now)))
				.binary(Tag.EMV_TAG_CVMResults,
						new byte[] { (byte) (sale.manualEntry || sale.amount <= CVM_LIMIT ? 0x1F : 0x02), 0x03, 0x02 })
				.string(Tag.TAG_AttendantText, Transaction.Status.getByCode(sale.result).name())
				.string(Tag.TAG_CardholderText, approved ? "THANK YOU" : "NOT APPROVED")
				.bcd(Tag.TAG_TrxResultExtended, sale.extendedResult);
		if (approved)
			response.string(Tag.EMV_TAG_AuthC, sale.authCode);
		if (sale.refNum != null)
			response.string(Tag.TAG_TrxRefNum, sale.refNum);
		Tlv loyalty = basket.isEmpty() ? null : loyalty(sale);
		if (loyalty != null)
			send(Frame.Type.Loyalty_promotion_notification, loyalty);
		send(Frame.Type.Transaction_response, loyalty == null ? response : response.append(loyalty));
		if (loyalty != null)
			send(Frame.Type.Loyalty_advice_notification, loyalty);
		lastSale = sale;
	}

	/** The loyalty result of a sale with a basket: one point per currency unit of the basket. */
	private Tlv loyalty(Sale sale) throws IOException {
		long amount = basketAmount(), earned = amount / 100;
		Tlv campaign = new Tlv().string(Tag.TAG_LoyCampID, "BASKET-" + basket.size())
				.bcd(Tag.TAG_LoyCampType, CAMPAIGN_TYPE_BASKET).string(Tag.TAG_LoyCampTitle, basket.get(0)[1])
				.string(Tag.TAG_LoyCampText, basket.size() + " items")
				.bcd(Tag.TAG_LoyRewardType, RewardType.ADDITIONAL_POINTS.getCode())
				.bcd(Tag.TAG_LoyCampAmtCurrC, sale.currency).bcd(Tag.TAG_LoyCampValue, earned)
				.bcd(Tag.TAG_LoyCampAmt, amount).bcd(Tag.TAG_LoyCampPt, earned);
		return new Tlv().bcd(Tag.TAG_LoyAcqID, ACQUIRER_ID).bcd(Tag.TAG_LoyReslt, LoyaltyResult.TRX_APPROVED.getCode())
				.string(Tag.TAG_LoyRefNum, "L" + sale.seq).bcd(Tag.TAG_LoyPtEarn, earned)
				.bcd(Tag.TAG_LoyPtAvail, points + earned).bcd(Tag.TAG_LoyPtPrev, points)
				.set(Tag.TAG_LoySetCampaign, new Tlv().set(Tag.TAG_LoyCampaign, campaign));
	}

	private void confirmation(Map<Tag, byte[]> req) throws IOException {
		byte[] accept = req.get(Tag.ASN1_TAG_Boolean);
		if (lastSale == null || lastSale.result != Transaction.Status.APPROVED.getCode() || accept == null) {
			error(ERROR_NO_TRANSACTION, "no approved transaction to confirm");
			return;
		}
		if (accept[0] == 1) {
			long amount = bcd(req.get(Tag.EMV_TAG_TrxAmt), lastSale.amount);
			long counterType = lastSale.function == Transaction.Function.CREDIT.getCode()
					? ReportEntry.FinancialCounterType.CREDIT.getCode()
					: lastSale.function == Transaction.Function.REVERSAL.getCode()
							? ReportEntry.FinancialCounterType.REVERSAL_DEBIT.getCode()
							: ReportEntry.FinancialCounterType.DEBIT.getCode();
			String key = CARD_BRAND + "|" + lastSale.currency + "|" + counterType;
			long[] total = totals.containsKey(key) ? totals.get(key) : new long[2];
			total[0]++;
			total[1] += amount;
			totals.put(key, total);
			points += basketAmount() / 100;
			send(Frame.Type.Transaction_confirmation_response, new Tlv().string(Tag.TAG_AttendantText, "COMMITTED"));
		} else {
			lastSale.result = Transaction.Status.ABORTED.getCode();
			send(Frame.Type.Transaction_confirmation_response, new Tlv().string(Tag.TAG_AttendantText, "REVERSED")
					.string(Tag.TAG_CardholderText, "TRANSACTION CANCELLED").bcd(Tag.EP2TAG_AuthReslt, 0));
		}
	}

	private long basketAmount() {
		long amount = 0;
		for (String[] item : basket)
			amount += Long.parseLong(item[2]);
		return amount;
	}

	private void error(long code, String description) throws IOException {
		send(Frame.Type.Error_notification, new Tlv().bcd(Tag.TAG_ErrorCode, code)
				.string(Tag.TAG_ErrorSource, "terminal").string(Tag.TAG_ErrorDescription, description));
	}

	private void send(Frame.Type type, Tlv body) throws IOException {
		out.write(frame(type, body.toByteArray()));
		out.flush();
	}

	/** The frame's bytes as sent on the wire: the body inside the set element. */
	static byte[] frame(Frame.Type type, byte[] body) throws IOException {
		return new Frame(type, new Tlv().binary(Tag.ASN1_TAG_Set.getCode(), body).toByteArray()).getBuffer();
	}

	private String line(String left, String right) {
		StringBuilder line = new StringBuilder(left);
		while (line.length() + right.length() < printerWidth)
			line.append(' ');
		return line.append(right).toString();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String date(Date date, String zone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (zone != null)
			format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(date);
	}

	private static byte[] hex(String digits) {
		return Conversions.stringToByteArray(digits);
	}

	/** Top-level elements of a TLV list by tag; later duplicates replace earlier ones. */
	static Map<Tag, byte[]> parse(byte[] tlv) throws IOException {
		Map<Tag, byte[]> elements = new LinkedHashMap<Tag, byte[]>();
		ByteArrayInputStream in = new ByteArrayInputStream(tlv == null ? new byte[0] : tlv);
		TLVBinary element;
		while ((element = EMVDER.readElement(in)) != null)
			elements.put(Tag.getByCode(element.tag), element.value);
		return elements;
	}

	private static String[] parseStrings(byte[] tlv) throws IOException {
		List<String> values = new ArrayList<String>();
		for (byte[] value : parse(tlv).values())
			values.add(string(value));
		return values.toArray(new String[0]);
	}

	private static long bcd(byte[] value, long absent) throws IOException {
		return value == null ? absent : EMVDER.readBCD(value.length, new ByteArrayInputStream(value));
	}

	private static long integer(byte[] value) throws IOException {
		return value == null ? 0 : EMVDER.readInteger(value.length, new ByteArrayInputStream(value));
	}

	private static String string(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** A TLV list written with the library's own encoder. */
	static class Tlv {
		private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

		Tlv bcd(Tag tag, long value) throws IOException {
			EMVDER.writeElement(tag.getCode(), value, true, out);
			return this;
		}

		Tlv bcdString(Tag tag, String digits) throws IOException {
			EMVDER.writeElement(tag.getCode(), digits, true, out);
			return this;
		}

		Tlv integer(Tag tag, long value) throws IOException {
			EMVDER.writeElement(tag.getCode(), value, false, out);
			return this;
		}

		Tlv string(Tag tag, String value) throws IOException {
			EMVDER.writeElement(tag.getCode(), value, out);
			return this;
		}

		Tlv binary(Tag tag, byte[] value) throws IOException {
			return binary(tag.getCode(), value);
		}

		Tlv binary(int tag, byte[] value) throws IOException {
			EMVDER.writeElement(tag, value, out);
			return this;
		}

		Tlv set(Tag tag, Tlv content) throws IOException {
			return binary(tag, content.toByteArray());
		}

		Tlv append(Tlv other) throws IOException {
			out.write(other.toByteArray());
			return this;
		}

		byte[] toByteArray() {
			return out.toByteArray();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 0;
		long limit = 100000;
		String input = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--limit"))
				limit = Long.parseLong(args[++i]);
			else if (args[i].equals("--input"))
				input = args[++i];
			else
				port = Integer.parseInt(args[i]);
		}
		TerminalStandIn terminal = new TerminalStandIn(port, limit, input);
		System.out.println("Terminal stand-in listening on 127.0.0.1:" + terminal.getPort());
		terminal.run();
	}
}
