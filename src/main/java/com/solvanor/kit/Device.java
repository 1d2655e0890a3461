package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class for connecting to and communicating with a payment device.
 */
public class Device extends SocketClient {
	/**
	 * Constant to specify a non existing value.
	 */
	public static final int UNDEFINED = -1;
	private static final Version FirstInitTrxVersion = new Version("0.11.00"); //$NON-NLS-1$

	/**
	 * This runs when a request gets no response in time. timeoutName is one of the names
	 * registered in the constructor.
	 */
	private Timeouts.TimeoutCallback timeoutCallback = new Timeouts.TimeoutCallback() {

		@Override
		public void timeout(String timeoutName, Object tag)
				throws KITExceptionInvalidOperation, KITExceptionInvalidArgument {
			// The tag is the request type the timeout was started for. A transaction request
			// timeout aborts the last attempted transaction before the error is reported.
			if (tag == Frame.Type.Transaction_request) {
				getLastAttemptedTransaction().abort();
			}
			// A part that never came ends the receipt or report in progress.
			if (tag == Frame.Type.Receipt_request)
				receivingReceipt = false;
			if (tag == Frame.Type.Report_request)
				receivingReport = false;
			errorOccured(Error.Code.DeviceNotResponding, tag.toString() + " timeout", timeoutName);
		}
	};

	private Timeouts requestTimeouts = new Timeouts(timeoutCallback);
	private TimeoutHashMap trxInitTimeouts = new TimeoutHashMap();
	/**
	 * CopyOnWriteArrayList lets callers iterate these lists while response handling replaces their
	 * contents.
	 */
	private CopyOnWriteArrayList<State> deviceStates = new CopyOnWriteArrayList<State>();
	/**
	 * This holds the raw status bits of the last TAG_TrmStatus. It stays UNDEFINED until the first
	 * one arrives.
	 */
	private int lastStates = UNDEFINED;
	private CopyOnWriteArrayList<Transaction.Function> supportedFunctions = new CopyOnWriteArrayList<Transaction.Function>();
	private CopyOnWriteArrayList<Transaction.Currency> supportedCurrencies = new CopyOnWriteArrayList<Transaction.Currency>();

	private int cashier = UNDEFINED;
	private String deviceId;
	private String serialNo;
	private String ecrId;
	private String language;
	private String protocol;
	private String softwareVersion;
	private Version splittedSWVersion = new Version(""); //$NON-NLS-1$
	private byte[] ATR;
	private String IIN;
	private boolean reportIINZeroCards = false;
	/**
	 * This flag is static, so the instance setter changes it for every Device in the process.
	 */
	private static boolean partialApprovedAllowed = false;
	private byte[] AID;
	private byte[] AIDICC;
	private int AppCurrC = UNDEFINED;
	private int AppCurrExp = UNDEFINED;
	private String track2Data = null;
	/**
	 * This is in milliseconds (5 s). It is read only when connect() creates the watchdog.
	 */
	private int heartBeatWatchDogPeriod = 1000 * 5;
	private Receipt recentReceipt = new Receipt();
	private boolean receivingReceipt = false;
	private Report recentReport = new Report();
	private boolean receivingReport = false;
	private CopyOnWriteArrayList<Brand> brands = new CopyOnWriteArrayList<Brand>();
	private CopyOnWriteArrayList<Acquirer> acquirers = new CopyOnWriteArrayList<Acquirer>();
	private CopyOnWriteArrayList<TransactionDatachange.Reason> tdcReasons = new CopyOnWriteArrayList<TransactionDatachange.Reason>();
	private String cardHolderLanguage;
	private int printerWidth = 34;
	private TransactionCallbacks tCallBacks;
	private Transaction lastAttemptedTransaction;
	private Transaction lastValidTransaction;
	// FIXME abortingTransaction is never set
	private Transaction abortingTransaction;
	private boolean uiExclusiveMode = false;
	private boolean statusCallbackOff = false;
	private boolean activateCallbackOff = false;
	final private KITDriver driver;
	protected HeartBeatResponseWatchdog heartBeatResponseWatchdog;
	private long actSeqCnt;
	private long peSeqCnt;
	private TransactionInit currentTransactionInit;
	private ESignatureActive eSigInd;
	private Date lastReaderCleaningDate;
	private Date nextSWUpdateDate;
	private LoyaltyPromotion currentLoyaltyPromotion;
	private LoyaltyAdvice currentLoyaltyAdvice;
	private String appPAN = null;
	private String appExpDate = null;
	private int track2Branchencode = 0;

	/**
	 * Method for getting printer width expressed in number of printable
	 * characters. Default is set to 34.
	 * 
	 * @return value of printable characters
	 */
	public int getPrinterWidth() {
		return printerWidth;
	}

	/**
	 * Method for setting printer width expressed in number of printable
	 * characters. It is sent to the device with the connect request.
	 * 
	 * @param printerWidth
	 *            Number of of printable characters
	 */
	public void setPrinterWidth(int printerWidth) {
		this.printerWidth = printerWidth;
	}

	/**
	 * Method for getting the transaction data change reasons sent to the device
	 * with the connect request.
	 * 
	 * @return Array of transaction data change reasons
	 */
	public TransactionDatachange.Reason[] getTransactionDataChangeReasons() {
		return tdcReasons.toArray(new TransactionDatachange.Reason[tdcReasons.size()]);
	}

	/**
	 * Method for replacing the transaction data change reasons sent to the
	 * device with the connect request. A <code>null</code> array clears them.
	 * 
	 * @param reasons
	 *            Array of transaction data change reasons
	 */
	public void setTransactionDatachangeReasons(TransactionDatachange.Reason[] reasons) {

		// The list is cleared first, so null or an empty array leaves no reasons.
		tdcReasons.clear();
		if (reasons == null) {
			return;
		}
		for (TransactionDatachange.Reason r : reasons) {
			tdcReasons.add(r);
		}
	}

	/**
	 * Method for adding a transaction data change reason sent to the device
	 * with the connect request.
	 * 
	 * @param reason
	 *            transaction data change reason
	 */
	public void addTransactionDatachangeReason(TransactionDatachange.Reason reason) {
		tdcReasons.add(reason);
	}

	/**
	 * Method for removing a transaction data change reason sent to the device
	 * with the connect request.
	 * 
	 * @param reason
	 *            transaction data change reason
	 */
	public void removeTransactionDatachangeReason(TransactionDatachange.Reason reason) {
		tdcReasons.remove(reason);
	}

	/**
	 * Constructor connects driver and Device with the DeviceCallbacks and
	 * TransactionCallbacks interfaces.
	 */
	Device(String deviceId, String host, int port, String protocol, Integer timeout, KITDriver driver,
			DeviceCallbacks cb, TransactionCallbacks tc) {
		super(host, port, timeout, cb);

		this.deviceId = deviceId;
		this.protocol = protocol;
		this.driver = driver;
		this.tCallBacks = tc;
		// initialize trx initialization timeouts
		trxInitTimeouts.put("TOInitTrxToValidCard", TransactionInit.Timeout.INIT_TRX_TO_VALID_CARD, 60 * 1000); //$NON-NLS-1$
		trxInitTimeouts.put("TOValidCardToAppSel", TransactionInit.Timeout.VALID_CARD_TO_APP_SEL, 3 * 1000); //$NON-NLS-1$
		trxInitTimeouts.put("TOAautoAppSelToWaitTrxReq", TransactionInit.Timeout.AUTO_APP_SEL_TO_WAIT_TRX_REQ, //$NON-NLS-1$
				3 * 1000);
		trxInitTimeouts.put("TOManAppSelToWaitTrxReq", TransactionInit.Timeout.MAN_APP_SEL_TO_WAIT_TRX_REQ, //$NON-NLS-1$
				10 * 1000);

		// initialize request timeouts
		requestTimeouts.put("TOGenApp", Timeout.GEN_APP, 10000); //$NON-NLS-1$
		requestTimeouts.put("TOTrxRsp", Timeout.TRX_RSP, 90000); //$NON-NLS-1$
		requestTimeouts.put("TOInitRsp", Timeout.INIT_RSP, 180000); //$NON-NLS-1$
		requestTimeouts.put("TOConfigRsp", Timeout.CONFIG_RSP, 30000); //$NON-NLS-1$
		requestTimeouts.put("TOTrxConfirmRsp", Timeout.TRXCONFIRM_RSP, 45000); //$NON-NLS-1$
		requestTimeouts.put("TOFinalBalanceRsp", Timeout.FINBAL_RSP, 180000); //$NON-NLS-1$
	}

	/**
	 * Method aborts the transaction running on the device without an abort
	 * type.
	 * 
	 * @throws KITExceptionInvalidArgument
	 * @throws KITExceptionExecutionInCallback
	 * @throws KITExceptionInvalidOperation
	 */
	public void abortTransaction() throws KITExceptionInvalidOperation, KITExceptionExecutionInCallback,
			KITExceptionInvalidArgument {
		abortTransaction(null);
	}

	/**
	 * Method aborts the transaction running on the device. A pending
	 * transaction initialization is aborted locally, otherwise the last
	 * attempted transaction is aborted. Without any transaction an abort
	 * request is sent directly to the device.
	 * 
	 * @param type
	 *            type of abort, may be <code>null</code>
	 * @throws KITExceptionInvalidArgument
	 * @throws KITExceptionExecutionInCallback
	 * @throws KITExceptionInvalidOperation
	 */
	public void abortTransaction(AbortType type) throws KITExceptionInvalidOperation, KITExceptionExecutionInCallback,
			KITExceptionInvalidArgument {
		// Abort order: a pending transaction initialization is aborted locally and nothing is
		// sent. Otherwise the last attempted transaction aborts itself. Only when neither exists
		// is an abort request sent directly.
		if (currentTransactionInit != null) {
			currentTransactionInit.setAborted();
			currentTransactionInit = null;
			currentLoyaltyPromotion = null;
		} else if (getLastAttemptedTransaction() != null) {
			getLastAttemptedTransaction().abort(type);
		} else {
			// Without an abort type the request has no payload. With one, the flags go inside a
			// set element.
			if (type == null) {
				sendFrame(Frame.Type.Abort_transaction_request, true);
			} else {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				ByteArrayOutputStream setTLV = new ByteArrayOutputStream();
				try {
					EMVDER.writeElement(Tag.TAG_TrxAbortFlags.getCode(), type.getCode(), false, setTLV);
					EMVDER.writeElement(Tag.ASN1_TAG_Set.getCode(), setTLV.toByteArray(), data);
				} catch (IOException e) {
					throw new KITExceptionInvalidOperation(e.getMessage());
				}
				sendFrame(Frame.Type.Abort_transaction_request, data.toByteArray(), true);
			}
		}
	}

	/**
	 * Method for setting the cardholder language preference.
	 * 
	 * @param lang
	 *            Cardholder's language preference.
	 */
	void setCardHolderLanguage(String lang) {
		cardHolderLanguage = lang;
	}

	/**
	 * Method for getting the cardholder language preference reported by the
	 * device.
	 * 
	 * @return String - Cardholder's language preference.
	 */
	public String getCardHolderLanguage() {
		return cardHolderLanguage;
	}

	/**
	 * Method for setting Application PAN.
	 * 
	 * @param appPAN
	 *            Application PAN.
	 */
	void setAppPAN(String appPAN) {
		this.appPAN = appPAN;
	}
	
	/**
	 * Method for setting Application Expiration Date.
	 * 
	 * @param appExpDate
	 *            Application Expiration Date.
	 */
	void setAppExpDate(String appExpDate) {
		this.appExpDate = appExpDate;
	}

	/**
	 * Method for setting myOne branch code.
	 * 
	 * @param track2Branchencode
	 *            branch code
	 */
	void setMyOneBranchenCode(int track2Branchencode) {
		this.track2Branchencode = track2Branchencode;
	}
	
	/**
	 * Method for getting branch code parsed from track 2 data. It is reset to
	 * 0 on every device status response.
	 * 
	 * @return branch code, or 0 when no track 2 data with branch code was
	 *         received
	 */
	public int getMyOneBranchenCode() {
		return track2Branchencode;
	}
	/**
	 * Method for getting Application Expiration Date.
	 * 
	 * @return String - first four digits following the separator in track 2
	 *         data
	 */
	public String getAppExpDate() {
		return appExpDate;
	}

	/**
	 * Method for getting Application PAN.
	 * 
	 * @return String - Application PAN parsed from track 2 data.
	 */
	public String getAppPAN() {
		return appPAN;
	}

	/**
	 * set TransactionInit to null.
	 */
	void setCurrentTransactionInitToNull() {
		this.currentTransactionInit = null;
	}

	/**
	 * Method for initializing a transaction. Creates a new transaction
	 * initialization unless one is already present.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 * @throws KITExceptionInvalidOperation
	 */
	public void initTransaction() throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
		KITDriver.testCallback();

		Debug.println(getClass().getName(), "initTransaction", //$NON-NLS-1$
				5);
		if (!isConnected()) {
			getDeviceCallbacks().onError(new Error(Error.Code.SendAttemptWithClosedSocket, "", "initTransaction", //$NON-NLS-1$ //$NON-NLS-2$
					-1, "")); //$NON-NLS-1$
			return;
		}

		// check if already is initialized?
		if (currentTransactionInit != null) {
			switch (this.currentTransactionInit.getStatus()) {
			default:
				break;
			}
		} else {
			currentTransactionInit = new TransactionInit(trxInitTimeouts, this);
		}

		// check if running transaction in kkt?
		if (getLastAttemptedTransaction() != null) {
			switch (getLastAttemptedTransaction().getTransactionStatus()) {
			default:
				break;
			}
		}

	}

	/**
	 * Method for closing shift on the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void closeShift() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		if (!isActivated()) {
			getDeviceCallbacks().onError(new Error(Error.Code.CloseShiftFailed, "", "closeShift", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		sendFrame(Frame.Type.Deactivation_request, KITDriver.debug);
	}

	/**
	 * Method sends a configuration request to the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void configure() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		if (isActivated()) {
			getDeviceCallbacks().onError(new Error(Error.Code.ConfigureFailed, "", "configure", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		sendFrame(Frame.Type.Configuration_request, KITDriver.debug);
	}

	/**
	 * Method for constructing the TLV of a single TDC reason.
	 * 
	 * @param reason
	 *            transaction data change reason
	 * @throws IOException
	 */
	private byte[] constructTdcTLV(TransactionDatachange.Reason reason) throws IOException {
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();

		EMVDER.writeElement(Tag.TAG_TrxDataChangeReasonCode.getCode(), reason.getCode(), true, tlv);

		return tlv.toByteArray();
	}

	/**
	 * Method for constructing TDC parameters for connection initialization.
	 * 
	 * @throws IOException
	 */
	private byte[] constructAllTdcTLV() throws IOException {
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();

		for (TransactionDatachange.Reason r : tdcReasons) {
			EMVDER.writeElement(Tag.TAG_TrxDataChangeReason.getCode(), constructTdcTLV(r), tlv);
		}
		return tlv.toByteArray();
	}

	/**
	 * Method for constructing TLV for connection initialization. Do not to
	 * confuse with openShift().
	 * 
	 * @throws IOException
	 */
	private byte[] constructConnectTLV() throws IOException {
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		// The printer width is sent only with the connect request. A later setPrinterWidth has no
		// effect until the next connect.
		EMVDER.writeElement(Tag.TAG_PrinterWidth.getCode(), printerWidth, true, tlv);

		// The data change reasons are sent only when at least one is configured.
		if (tdcReasons.size() > 0) {
			EMVDER.writeElement(Tag.TAG_SetTrxDataChangeReason.getCode(), constructAllTdcTLV(), tlv);
		}

		// The flag is written only when it is true, so the value sent is always 1.
		if (reportIINZeroCards) {
			EMVDER.writeElement(Tag.TAG_ReportIINZeroCards.getCode(), reportIINZeroCards ? new byte[] { 1 } : new byte[] { 0 }, tlv);
		}

		return tlv.toByteArray();
	}

	/**
	 * Method establishes connection between the driver and the device. After
	 * the socket is connected, a connect request and a status request are sent
	 * and the heartbeat watchdog is started.
	 * 
	 * @throws KITExceptionProtocolNotSupported
	 *             if the protocol is not "kitp"
	 */
	@Override
	public final void connect() throws KITExceptionProtocolNotSupported {
		// The protocol name is compared ignoring case, so "KITP" is accepted as well.
		if (protocol.compareToIgnoreCase("kitp") == 0) { //$NON-NLS-1$
			super.connect();

			// super.connect() reports no failure itself, so the socket state is checked before any
			// frame is sent.
			if (!isConnected()) {
				errorOccured(Error.Code.SocketIOError, "device.connect", host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			// If building the connect TLV fails, only the status request goes out.
			try {
				sendFrame(Frame.Type.Connect_request, constructConnectTLV(), KITDriver.debug);
			} catch (IOException e) {
				e.printStackTrace();
			}
			sendFrame(Frame.Type.Status_request, KITDriver.debug);

			// A cancelled java.util.Timer cannot be rescheduled. disconnect() therefore nulls the
			// watchdog, and each connect after it creates a new one.
			if (heartBeatResponseWatchdog == null) {
				heartBeatResponseWatchdog = new HeartBeatResponseWatchdog();
				heartBeatResponseWatchdog.schedule(getHeartBeatWatchDogPeriod());
			}
		} else {
			throw new KITExceptionProtocolNotSupported(protocol);
		}
	}

	/**
	 * Resets the per-connection device data and cancels every request timeout, so no timeout from
	 * the previous session fires after disconnect.
	 */
	@Override
	protected void socketClientStateCleanUp() {
		{
			supportedCurrencies.clear();
			supportedFunctions.clear();
			deviceStates.clear();
			setLastValidTransaction(null);
			setLastAttemptedTransaction(null);
			currentTransactionInit = null;
			currentLoyaltyPromotion = null;
			statusCallbackOff = false;
			this.softwareVersion = null;
			this.language = null;
			this.serialNo = null;
			this.uiExclusiveMode = false;
			this.receivingReceipt = false;
			this.receivingReport = false;
			this.eSigInd = ESignatureActive.UNKNOWN;
			this.requestTimeouts.cancelAll();
		}
	}

	@Override
	public final void disconnect() {
		// The watchdog is stopped first so its task sends no heartbeat on a closing socket.
		if (heartBeatResponseWatchdog != null) {
			this.heartBeatResponseWatchdog.cancel();
			heartBeatResponseWatchdog = null;
		}

		if (null != currentTransactionInit) {
			currentTransactionInit.setTimeout(null);
		}
		super.disconnect();
	}

	/**
	 * Method for sending transaction request to the device. The transaction
	 * becomes the last attempted transaction and its status is set to PENDING.
	 * 
	 * @param transaction
	 *            the transaction to send
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 * @throws KITExceptionInvalidArgument
	 *             if transaction is null.
	 */
	public void doTransaction(Transaction transaction)
			throws KITExceptionExecutionInCallback, KITExceptionInvalidArgument {
		KITDriver.testCallback();
		// The pending initialization and promotion are discarded even when the argument turns out
		// to be null.
		currentTransactionInit = null;
		currentLoyaltyPromotion = null;

		if (transaction == null) {
			throw new KITExceptionInvalidArgument("transaction is null"); //$NON-NLS-1$
		}

		// The transaction becomes the last attempted one before any send, so a response or timeout
		// is matched to it.
		setLastAttemptedTransaction(transaction);

		if (!isConnected()) {
			getDeviceCallbacks()
					.onError(new Error(Error.Code.SendAttemptWithClosedSocket, "", "doTransaction", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		transaction.setDevice(this);
		byte[] request = transaction.getRequestTLVData();
		// The status is set once the request is built and before it is sent, so a fast response
		// cannot be overwritten. From here on, hasRunningTransaction() is true until the response
		// changes it.
		transaction.setTransactionStatus(Transaction.Status.PENDING);
		sendFrame(Frame.Type.Transaction_request, request, KITDriver.debug);
	}

	/**
	 * Method for requesting the device to eject the card.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 */
	public final void ejectCard() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.EJECT_CARD);
	}

	/**
	 * Method for disabling language selection on the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 */
	public final void disableLanguageSelection() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.DISABLE_LANGUAGE_SELECTION);
	}

	/**
	 * Method for enabling language selection on the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 */
	public final void enableLanguageSelection() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.ENABLE_LANGUAGE_SELECTION);
	}

	/**
	 * Method for requesting a receipt from the device.
	 * 
	 * @param type
	 *            type of receipt
	 * @param receiptID
	 *            numeric receipt ID sent with the request
	 * @throws KITExceptionInvalidOperation
	 *             when called while a receipt is still being received.
	 */
	public final void requestReceipt(Receipt.ReceiptType type, int receiptID) throws KITExceptionInvalidOperation {
		// Receipts arrive in parts. A new request would replace recentReceipt while parts are
		// still being collected.
		if (receivingReceipt) {
			throw new KITExceptionInvalidOperation("Cannot request receipt while still receiving one."); //$NON-NLS-1$
		}

		recentReceipt = new Receipt();

		// for a credit transaction the transaction and cardholder receipt types are swapped
		if ((getLastValidTransaction() != null)
				&& getLastValidTransaction().getTransactionFunction().equals(Transaction.Function.CREDIT)
				&& (type.equals(Receipt.ReceiptType.TRANSACTION) || type.equals(Receipt.ReceiptType.TRANSACTION_CARDHOLDER))) {

			if (type.equals(Receipt.ReceiptType.TRANSACTION_CARDHOLDER)) {
				type = Receipt.ReceiptType.TRANSACTION;
			} else if (type.equals(Receipt.ReceiptType.TRANSACTION)) {
				type = Receipt.ReceiptType.TRANSACTION_CARDHOLDER;
			}
		}
		recentReceipt.setType(type);
		recentReceipt.setReceiptIDNumeric(receiptID);
		sendFrame(Frame.Type.Receipt_request, recentReceipt.getTLVData(), KITDriver.debug);
	}

	/**
	 * Method for requesting a report of specified type
	 * 
	 * @param type
	 *            type of report to request
	 * @throws KITExceptionInvalidOperation
	 *             when called while a report is still being received.
	 */
	public final void requestReport(Report.ReportType type) throws KITExceptionInvalidOperation {
		// Reports arrive in parts. A new request would replace recentReport while parts are still
		// being collected.
		if (receivingReport) {
			throw new KITExceptionInvalidOperation("Cannot request report while still receiving one."); //$NON-NLS-1$
		}

		recentReport = new Report();
		recentReport.setType(type);
		sendFrame(Frame.Type.Report_request, recentReport.getRequestTLVData(), KITDriver.debug);
	}

	/**
	 * Requests an extension of the confirmation time for the last approved
	 * transaction.
	 * 
	 * @param timeoutInSecs
	 *            extension in seconds, between 0 and 30
	 * @throws KITExceptionInvalidArgument
	 *             if the extension is out of range
	 */
	public final void requestConfirmationTimeExtension(int timeoutInSecs) throws KITExceptionInvalidArgument {
		Debug.println(getClass().getName(), "Confirmation time extension request [" + timeoutInSecs + "s]"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!isConnected()) {
			getDeviceCallbacks().onError(new Error(Error.Code.SendAttemptWithClosedSocket, "", //$NON-NLS-1$
					"requestConfirmationTimeExtension", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The range check and the send happen only for an APPROVED last valid transaction.
		// Otherwise the call just logs and returns.
		if (getLastValidTransaction() != null && getLastValidTransaction().getTransactionStatus() == Transaction.Status.APPROVED) {
			// Valid extensions are 0 to 30 seconds inclusive.
			if (timeoutInSecs < 0 || timeoutInSecs > 30) {
				Debug.println(getClass().getName(), "Confirmation time extension must be between 0 and 30 seconds."); //$NON-NLS-1$
				throw new KITExceptionInvalidArgument("Confirmation time extension must be between 0 and 30 seconds."); //$NON-NLS-1$
			}

			try {
				ByteArrayOutputStream tlv = new ByteArrayOutputStream();
				EMVDER.writeElement(Tag.ASN1_TAG_Integer.getCode(), Conversions.uint32ToBinary(timeoutInSecs), tlv);
				sendFrame(Frame.Type.Confirmation_time_extension_request, tlv.toByteArray(), KITDriver.debug);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Debug.println(getClass().getName(),
					"No approved transaction is waiting for confirmation, cannot request confirmation time extension."); //$NON-NLS-1$
		}

	}

	/**
	 * Sets the terminal language. Ignored while a transaction is running or
	 * when the code is not two letters long.
	 * 
	 * @param language
	 *            ISO-639-1 two letter language code
	 * @throws KITExceptionInvalidArgument
	 */
	public final void setTerminalLanguage(String language) throws KITExceptionInvalidArgument {
		// Lower-casing comes first, so a null code throws NullPointerException before any check.
		language = language.toLowerCase();
		Debug.println(getClass().getName(), "Set Terminal Language: [" + language + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!isConnected()) {
			getDeviceCallbacks().onError(new Error(Error.Code.SendAttemptWithClosedSocket, "", //$NON-NLS-1$
					"setTerminalLanguage", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (hasRunningTransaction()) {
			Debug.println(getClass().getName(), "Cannot set terminal language while transactions are being processed"); //$NON-NLS-1$
			return;
		}

		// Only the length is checked, not the letters. Example: "DE" is sent as "de".
		if (language.length() != 2) {
			Debug.println(getClass().getName(), "Invalid language. ISO-639-1 requires two letter code"); //$NON-NLS-1$
			return;
		}

		try {
			ByteArrayOutputStream tlv = new ByteArrayOutputStream();
			EMVDER.writeElement(Tag.TAG_TrmLng.getCode(), language.substring(0, 2), tlv);
			sendFrame(Frame.Type.Set_terminal_language_request, tlv.toByteArray(), KITDriver.debug);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param command
	 * @throws KITExceptionExecutionInCallback
	 */
	protected final void deviceCommand(Command command) throws KITExceptionExecutionInCallback {
		deviceCommand(command, null);
	}

	/**
	 * Method for sending a device command request, optionally followed by
	 * additional TLV data.
	 * 
	 * @param command
	 *            the command to send
	 * @param additionalTLV
	 *            additional TLV data appended after the command code, may be
	 *            <code>null</code>
	 * @throws KITExceptionExecutionInCallback
	 */
	protected final void deviceCommand(Command command, byte[] additionalTLV) throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		try {
			EMVDER.writeElement(Tag.TAG_DeviceCommandCode.getCode(), command.getCode(), true, cmd);
			// The extra TLV bytes are appended after the command code inside the same payload.
			// Null or empty adds nothing.
			if ((additionalTLV != null) && (additionalTLV.length > 0))
				cmd.write(additionalTLV);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		sendFrame(Frame.Type.Device_command_request, cmd.toByteArray(), KITDriver.debug);

		// Reboot and software update get no response timeout. The one just started by sendFrame is
		// cancelled at once, so no DeviceNotResponding error follows.
		switch (command) {
		case REBOOT:
		case SW_UPDATE:
			// no response timeout for reboot and software update
			cancelTimer(Frame.Type.Device_command_response);
			break;

		default:
		}
	}

	/**
	 * Method for requesting Final Balance on the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             if executed from a callback
	 */
	public final void finalBalance()
			throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		sendFrame(Frame.Type.Balance_request, KITDriver.debug);
	}

	/**
	 * Method for requesting Add article To Basket on the device.
	 * 
	 * @param loyaltyProductRecord
	 *            product to add
	 */
	public final void addToBasket(LoyaltyProductRecord loyaltyProductRecord) {
		sendFrame(Frame.Type.AddToBasket_request, loyaltyProductRecord.getTLV(), KITDriver.debug);
	}

	/**
	 * Method for requesting Clear Basket on the device.
	 */
	public final void clearBasket() {
		sendFrame(Frame.Type.ClearBasket_request, KITDriver.debug);
	}
	
	/**
	 * Method for requesting a software update of the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void swUpdate() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.SW_UPDATE);
	}

	/**
	 * Method for requesting a restart of the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void reboot() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.REBOOT);
	}

	/**
	 * Method for requesting the device to forcibly eject a card.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void ejectCardForced() throws KITExceptionExecutionInCallback {
		deviceCommand(Command.EJECT_CARD_FORCED);
	}

	/**
	 * Method for getting ID of cashier.
	 * 
	 * @return ID of cashier or -1 (UNDEFINED) if not set
	 */
	public final int getCashier() {
		return cashier;
	}

	/**
	 * Method for getting the device ID.
	 * 
	 * @return deviceId
	 */
	public final String getDeviceId() {
		return deviceId;
	}

	/**
	 * Method for getting the ECR ID.
	 * 
	 * @return String ecrId
	 */
	public final String getEcrId() {
		return ecrId;
	}
	
	/**
	 * Method for getting Partial Approval Allowed. <br>
	 * <code>true</code> Partial Approval is allowed. <br>
	 * <code>false</code> Partial Approval is not allowed.<br>
	 * Default value is <code>false</code> 
	 * 
	 * @return partialApprovalAllowed
	 */
	public static final boolean getPartialApprovalAllowed() {
		return partialApprovedAllowed;
	}

	/**
	 * Method for getting the device address.
	 * 
	 * @return address of device
	 */

	public final String getHost() {
		return host;
	}

	/**
	 * Method for getting the language reported by the device.
	 * 
	 * @return language id
	 */
	public final String getLanguage() {
		return language;
	}

	/**
	 * Method for getting used port value.
	 * 
	 * @return used port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Method for getting device protocol name.
	 * 
	 * @return protocol name
	 */
	public final String getProtocol() {
		return protocol;
	}

	/**
	 * Method for getting the device serial number.
	 * 
	 * @return serial number
	 */
	public final String getSerialNo() {
		return serialNo;
	}

	/**
	 * Method for getting SW version of the device.
	 * 
	 * @return SW version of the device
	 */
	public final String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Method for getting SW device version as a Version object.
	 * 
	 * @return device version
	 */
	Version getSplittedSWVersion() {
		return splittedSWVersion;
	}

	public Date getNextSWUpdateDate() {
		return nextSWUpdateDate;
	}

	private void setNextSWUpdateDate(Date nextSWUpdateDate) {
		this.nextSWUpdateDate = nextSWUpdateDate;
	}

	/**
	 * Method for comparing the device software version with the first version
	 * supporting transaction initialization.
	 * 
	 * @return <code>true</code> if software version is lower than required
	 * @see Version
	 */
	boolean isPreTrxInitVersion() {
		// This compares against the first version with transaction initialization. The parsed
		// version is replaced on every connect response that carries a software version.
		return splittedSWVersion.smallerThan(FirstInitTrxVersion);
	}

	/**
	 * Method for getting the list of supported currencies reported by the
	 * device.
	 * 
	 * @return Array of Currency
	 */
	public final Transaction.Currency[] getSupportedCurrencies() {
		return supportedCurrencies.toArray(new Transaction.Currency[0]);
	}

	/**
	 * Method for getting the list of supported transaction functions reported
	 * by the device.
	 * 
	 * @return Array of functions
	 */
	public final Transaction.Function[] getSupportedFunctions() {
		return supportedFunctions.toArray(new Transaction.Function[0]);
	}

	/**
	 * Method for getting the list of brands reported by the device.
	 * 
	 * @return Array of Brand
	 */
	public final Brand[] getActivatedBrands() {
		return brands.toArray(new Brand[0]);
	}

	/**
	 * Method returns acquirer information reported by the device.
	 * 
	 * @return acquirer list
	 */
	public final Acquirer[] getAcquirers() {
		return acquirers.toArray(new Acquirer[0]);
	}

	/**
	 * Method sends an initialization request to the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void initialize() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		if (isActivated()) {
			getDeviceCallbacks().onError(new Error(Error.Code.InitializeFailed, "", "initialize", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		sendFrame(Frame.Type.Initialization_request, KITDriver.debug);
	}

	/**
	 * Method for checking Shift state i.e. state Activated/Deactivated.
	 * 
	 * @return <code>true</code> if is activated
	 */
	public final boolean isActivated() {
		return deviceStates.contains(State.ACTIVATED);
	}

	/**
	 * Method for checking if device is in UI exclusive mode.
	 * 
	 * @return <code>true</code> if is in UIExclusive mode
	 */
	public final boolean isUiExclusiveMode() {
		return uiExclusiveMode;
	}

	/**
	 * Method for recently received statuses of device.
	 * 
	 * @return Array of states in which the device is at currently
	 * 
	 */
	public final State[] getRecentDeviceStates() {
		return deviceStates.toArray(new State[0]);
	}

	/**
	 * Method for recently received statuses of device.
	 * 
	 * @return space separated names of the current states
	 * 
	 */
	public final String getRecentDeviceStatesText() {
		String states = ""; //$NON-NLS-1$
		for (State state : deviceStates) {
			states += state + " "; //$NON-NLS-1$
		}
		return states.trim();
	}

	/**
	 * Method for checking whether the bit of the given state is set in the last
	 * received status.
	 * 
	 * @param state
	 *            state whose existence we want to check
	 * @return <code>true</code> if device is in given state
	 */
	final boolean hasState(State state) {
		// This tests the raw bits of the last status, not the deviceStates list. While lastStates
		// is still UNDEFINED (-1, all bits set), every state tests as present.
		return state.isInStates(lastStates);
	}

	/**
	 * Method for getting ATR of the card.
	 * 
	 * @return ATR
	 */
	public final byte[] getATR() {
		return ATR;
	}

	/**
	 * Method for getting IIN of the card.
	 * 
	 * @return IIN
	 */
	public final String getIIN() {
		return IIN;
	}
	
	/**
	 * Method for getting application currency code of the card.
	 * 
	 * @return ACC
	 */
	public final int getAppCurrC() {
		return AppCurrC;
	}

	/**
	 * Method for getting application currency exponent of the card.
	 * 
	 * @return application currency exponent
	 */
	int getAppCurrExp() {
		return AppCurrExp;
	}

	/**
	 * @return activation sequence counter read from the device
	 */
	public final long getActSeqCnt() {
		return actSeqCnt;
	}
	/**
	 * @return period sequence counter read from the device
	 */
	public final long getPeSeqCnt() {
		return peSeqCnt;
	}

	/**
	 * Method for getting AID of the card as hex string.
	 * 
	 * @return AID
	 */
	public final String getAID() {
		// The bytes are rendered as hex with no separator.
		return Conversions.byteArrayToHexString(AID, ""); //$NON-NLS-1$
	}

	/**
	 * Method for getting AIDICC of the card as hex string.
	 * 
	 * @return AIDICC
	 */
	public String getAIDICC() {
		return Conversions.byteArrayToHexString(AIDICC, ""); //$NON-NLS-1$
	}

	/**
	 * 
	 * @return whether eSignature is active on the device
	 */
	public ESignatureActive getESignatureActive() {
		return eSigInd;
	}

	/**
	 * Method for opening shift on device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             When executed from a callback
	 */
	public final void openShift() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		sendFrame(Frame.Type.Activation_request, KITDriver.debug);
	}

	/**
	 * Method for sending a status request to the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 */
	public final void requestDeviceStatus() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();

		sendFrame(Frame.Type.Status_request, KITDriver.debug);
	}

	/**
	 * Method for setting the cashier.
	 * 
	 * @param cashier
	 *            cashier ID
	 */
	public final void setCashier(int cashier) {
		this.cashier = cashier;
	}

	/**
	 * Method for setting device address.
	 */
	public final void setDeviceAddress(String address) {
		this.host = address;
	}

	/**
	 * Method for getting the currently running transaction.
	 * 
	 * @return the last attempted transaction when it is running, otherwise null
	 */
	final Transaction getRunningTransaction() {
		// Returns the last attempted transaction only while hasRunningTransaction() holds,
		// otherwise null.
		if (this.hasRunningTransaction())
			return this.getLastAttemptedTransaction();
		return null;
	}

	/**
	 * Method for setting the ECR ID.
	 * 
	 * @param ecrId
	 *            ECR id
	 */
	public final void setEcrId(String ecrId) {
		this.ecrId = ecrId;
	}

	/**
	 * Method for setting whether partial approval is allowed.
	 * 
	 * @param partialAllowed
	 * */
	public final void setPartialApprovalAllowed(boolean partialAllowed) {
		// This writes the static flag, so the change applies to all devices, not just this one.
		Device.partialApprovedAllowed = partialAllowed;
	}

	/**
	 * Method for aborting a running dialog on the device.
	 * 
	 * @throws KITExceptionUIExclusiveModeError 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback
	 * 
	 */
	public final void abortDialog() throws KITExceptionUIExclusiveModeError, KITExceptionExecutionInCallback {
		KITDriver.testCallback();
		sendFrame(Frame.Type.Cancel_UI_request, KITDriver.debug);
	}

	/**
	 * Method for showing a dialog on the device UI.
	 * 
	 * @param dialog
	 *            dialog to send to the device
	 * @param targetScreen
	 *            Screen passed to the dialog TLV construction
	 * @throws KITExceptionUIExclusiveModeError 
	 * @throws KITExceptionExecutionInCallback
	 * @throws KITExceptionInvalidArgument
	 */
	public final void showDialog(Dialog dialog, Screen targetScreen)
			throws KITExceptionUIExclusiveModeError, KITExceptionExecutionInCallback, KITExceptionInvalidArgument {
		sendFrame(Frame.Type.Dialog_request, dialog.getTLVData(targetScreen), KITDriver.debug);
	}

	/**
	 * Method for starting UI exclusive mode on the device.
	 *
	 * @throws KITExceptionUIExclusiveModeError 
	 *             when UI exclusive mode is already started
	 * @throws KITExceptionExecutionInCallback 
	 */
	public final void startUIExcl() throws KITExceptionExecutionInCallback, KITExceptionUIExclusiveModeError {
		KITDriver.testCallback();
		// The check uses the confirmed mode, so two calls made before the lock response both send
		// a request.
		if (uiExclusiveMode) {
			throw new KITExceptionUIExclusiveModeError("Trying to start UIExclusive mode when already started");
		}
		sendFrame(Frame.Type.Lock_EFT_operations_request, KITDriver.debug);
	}


	/**
	 * Method for stopping UI exclusive mode on the device.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 *             when executed from a callback.
	 */
	public final void stopUIExcl() throws KITExceptionExecutionInCallback {
		KITDriver.testCallback();
		sendFrame(Frame.Type.Unlock_EFT_operations_request, KITDriver.debug);
	}

	/**
	 * Method for parsing the Activation response received from the device.
	 * 
	 * @param data array containing frame data passed into the method
	 */
	private void processActivationResponse(byte[] data) {
		ByteArrayInputStream tlv = new ByteArrayInputStream(data);

		try {
			while (tlv.available() > 0) {
				int tag = EMVDER.readTag(tlv);
				Tag kitTag = Tag.getByCode(tag);
				switch (kitTag) {
				//terminal id
				case EMV_TAG_TrmID:
					deviceId = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					Debug.println("Terminal ID", deviceId, 4); //$NON-NLS-1$
					break;
				//terminal type
				case EMV_TAG_TrmType:
					Debug.println("Terminal type", String.valueOf(EMVDER.readBCD(EMVDER.readLength(tlv), tlv)), //$NON-NLS-1$
							4);
					break;
				//language id
				case TAG_TrmLng:
					language = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					Debug.println("Terminal language", language, 4); //$NON-NLS-1$
					break;
				// terminal transaction counter
				case EMV_TAG_TrxSeqCnt:
					// This sets the transaction sequence counter shared through Transaction, not
					// one held by this device.
					Transaction.setTrxSeqCounterValue((int) EMVDER.readBCD(EMVDER.readLength(tlv), tlv));
					Debug.println("Terminal transaction counter", //$NON-NLS-1$
							String.valueOf(Transaction.getCurrentTrxSeqCounterValue()), 4);
					break;
				case EMV_TAG_TrmCntryC:
					Debug.println("Terminal country code", String.valueOf(EMVDER.readBCD(EMVDER.readLength(tlv), tlv)), //$NON-NLS-1$
							4);
					break;
				// merchant id
				case EMV_TAG_MctID:
					Debug.println("Terminal merchant id", EMVDER.readString(EMVDER.readLength(tlv), tlv), //$NON-NLS-1$
							4);
					break;
				case EMV_TAG_MctNameLoc:
					Debug.println("Terminal merchant name and location", //$NON-NLS-1$
							EMVDER.readString(EMVDER.readLength(tlv), tlv), 4);
					break;
				case TAG_TrxFunctions:
					long functions = 0;
					try {
						functions = EMVDER.readInteger(EMVDER.readLength(tlv), tlv);
					} catch (IOException e) {
						// an unreadable value means no supported functions
					}
					Debug.println("Supported terminal functions", "", 4); //$NON-NLS-1$ //$NON-NLS-2$
					// Functions are replaced only when this tag is present. An unreadable value
					// leaves functions at 0, so the list ends up empty.
					supportedFunctions.clear();
					for (Transaction.Function eFunction : Transaction.Function.values()) {
						// if the function is supported then add it into the list
						if (eFunction != Transaction.Function.UNSUPPORTED && eFunction.hasThisFunction(functions)) {
							supportedFunctions.add(eFunction);
							Debug.println("\t", eFunction.name(), 4); //$NON-NLS-1$
						}
					}
					break;
				case TAG_Currencies:
					Debug.println("Supported currencies", "", 4); //$NON-NLS-1$ //$NON-NLS-2$
					ByteArrayInputStream currs = new ByteArrayInputStream(
							EMVDER.readValue(EMVDER.readLength(tlv), tlv));
					supportedCurrencies.clear();
					// The loop stops at the first element that is not a currency code, and any
					// bytes after it are ignored.
					while (currs.available() > 0) {
						int code = EMVDER.readTag(currs);
						if (code == Tag.EMV_TAG_TrxCurrC.getCode()) {
							code = (int) EMVDER.readBCD(EMVDER.readLength(currs), currs);
							Debug.println("Code", String.valueOf(code), 4); //$NON-NLS-1$
							Transaction.Currency currency = Transaction.Currency.getByCode(code);
							if (currency == null) {
								Debug.println("Name", "unsupported", 4); //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								Debug.println("Name", currency.name(), 4); //$NON-NLS-1$
							}
							// A code with no matching Currency is logged as unsupported and is
							// still added, as Currency.Unsupported.
							supportedCurrencies.add(currency);
						} else
							break;
					}
					break;
				case TAG_Brands:
					Debug.println("Supported brands", "", 4); //$NON-NLS-1$ //$NON-NLS-2$
					ByteArrayInputStream _brands = new ByteArrayInputStream(
							EMVDER.readValue(EMVDER.readLength(tlv), tlv));
					// Brands are not cleared here, so they accumulate over activation responses.
					// Only a Balance_response clears them (clearActivatedStatusData).
					while (_brands.available() > 0) {
						int code = EMVDER.readTag(_brands);
						if (code == Tag.TAG_Brand.getCode()) {
							brands.add(new Brand(EMVDER.readString(EMVDER.readLength(_brands), _brands)));
						} else
							break;
					}
					break;
					
				case EP2TAG_ActSeqCnt:
					actSeqCnt = EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					break;
				case EP2TAG_PeSeqCnt:
					peSeqCnt = EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					break;
				default:
					Debug.println("Unsupported tag:" + kitTag.name(), "(" //$NON-NLS-1$ //$NON-NLS-2$
							+ Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + ") =" //$NON-NLS-1$
							+ Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(tlv), tlv)),
							4);
				}
			}
		} catch (IOException e) {
			// stop parsing on malformed data
		}
		// ACTIVATED is added even when parsing stopped early on malformed data. The contains check
		// keeps the list free of duplicates.
		if (!deviceStates.contains(State.ACTIVATED))
			deviceStates.add(State.ACTIVATED);
	}

	/**
	 * Method for parsing the Connect response received from the device.
	 * 
	 * @param data
	 */
	private void processConnectResponse(byte[] data) {
		ByteArrayInputStream tlv = new ByteArrayInputStream(data);
		try {
			while (tlv.available() > 0) {
				int tag = EMVDER.readTag(tlv);
				Tag kitTag = Tag.getByCode(tag);
				switch (kitTag) {
				case TAG_TrmLng:
					language = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					Debug.println("Language id:", String.valueOf(language), 4); //$NON-NLS-1$
					break;
				case EP2TAG_ActSeqCnt:
					actSeqCnt = EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					Debug.println("Activation sequence counter:", String.valueOf(actSeqCnt), 4); //$NON-NLS-1$
					break;
				case EP2TAG_PeSeqCnt:
					peSeqCnt = EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					Debug.println("Period sequence counter:", String.valueOf(peSeqCnt), 4); //$NON-NLS-1$
					break;
				case TAG_MctPwd:
					Debug.println("Merchant password", EMVDER.readString(EMVDER.readLength(tlv), tlv), //$NON-NLS-1$
							4);
					break;
				case TAG_SoftwareVersion:
					setSoftwareVersion(String.valueOf(EMVDER.readBCD(EMVDER.readLength(tlv), tlv)));
					Debug.println("Software version", softwareVersion, 4); //$NON-NLS-1$
					break;
				case EMV_TAG_IFDSerialNum:
					serialNo = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					Debug.println("Serial number:", serialNo, 4); //$NON-NLS-1$
					break;
				default:
					Debug.println("Unsupported tag", //$NON-NLS-1$
							Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + "=" //$NON-NLS-1$
									+ Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(tlv), tlv)),
							4);
				}
			}
		} catch (IOException e) {
			// stop parsing on malformed data
		}

	}

	/**
	 * Parses a status response. Card related data is cleared before parsing and
	 * the device states are rebuilt from the received status bits.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 * @throws KITExceptionInvalidOperation
	 * 
	 */
	private void processDeviceStates(byte[] data) throws KITExceptionExecutionInCallback, KITExceptionInvalidOperation {
		// The state list and card data are cleared first, so anything the new status omits reads
		// as absent: null AID, IIN "", UNDEFINED currency fields, branch code 0.
		deviceStates.clear(); // before new parsing, remove all parsed
								// information about status
		acquirers.clear();
		ByteArrayInputStream tlv = new ByteArrayInputStream(data);
		AID = null; // clear old content
		AIDICC = null;
		IIN = ""; // clear old content
		track2Data = null;
		appPAN = null;
		appExpDate = null;
		track2Branchencode = 0;
		AppCurrC = UNDEFINED;
		AppCurrExp = UNDEFINED;
		Debug.println("process device states", "", 8); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			while (tlv.available() > 0) {
				int tag = 0;
				try {
					tag = EMVDER.readTag(tlv);
				} catch (IOException e) {
					Debug.println("processDeviceStates", e, 1);
				}
				Tag kitTag = Tag.getByCode(tag);
				switch (kitTag) {
				case TAG_TrmLng:// language
					language = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					Debug.println("terminal language", language, 4); //$NON-NLS-1$
					break;
				case TAG_MctPwd:
					Debug.println("merchant password", EMVDER.readString(EMVDER.readLength(tlv), tlv), //$NON-NLS-1$
							4);
					break;
				// lastStates is never reset here. A status without TAG_TrmStatus rebuilds
				// deviceStates from the previous bits.
				case TAG_TrmStatus:
					lastStates = (int) EMVDER.readInteger(EMVDER.readLength(tlv), tlv);
					
					Debug.println("state", Conversions.byteArrayToHexString(Conversions.uint32ToBinary(lastStates)), //$NON-NLS-1$
							4);
					break;
				case TAG_ATR:
					ATR = EMVDER.readValue(EMVDER.readLength(tlv), tlv);
					Debug.println("ATR:", Conversions.byteArrayToHexString(getATR(), " "), 4); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case EMV_TAG_IIN:
					// The BCD digits go through a long, so leading zero digits do not survive.
					// Example: digits 0412 give "412".
					IIN = String.valueOf(EMVDER.readBCD(EMVDER.readLength(tlv), tlv));
					Debug.println("IIN:", getIIN(), 4); //$NON-NLS-1$
					break;
				case EMV_TAG_AID:
					AID = EMVDER.readValue(EMVDER.readLength(tlv), tlv);
					Debug.println("AID:", getAID(), 4); //$NON-NLS-1$
					break;
				case EMV_TAG_AppCurrC:
					AppCurrC = (int) EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					Debug.println("AppCurrC:", Integer.toString(getAppCurrC()), 4); //$NON-NLS-1$
					break;
				case EMV_TAG_AIDICC:
					AIDICC = EMVDER.readValue(EMVDER.readLength(tlv), tlv);
					Debug.println("AIDICC:", getAIDICC(), 4); //$NON-NLS-1$
					break;
				case EMV_TAG_AppCurrExp:
					AppCurrExp = (int) EMVDER.readBCD(EMVDER.readLength(tlv), tlv);
					Debug.println("AppCurrExp:", Integer.toString(getAppCurrExp()), 4); //$NON-NLS-1$
					break;
				case EMV_TAG_Track2Data:
				{			
						
					// Track 2 arrives as packed nibbles and is turned into hex text, where the 'D'
					// digit is the field separator and becomes '='. Example: bytes 41 11 D2 51 2F
					// give "4111D2512F", then "4111=2512F".
					track2Data = Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(tlv), tlv), "").replace('D', '=');
					
			        //Remove padding after even number of digits

					if(track2Data.length() % 2 == 0 && track2Data.toUpperCase().endsWith("F"))
						track2Data = track2Data.substring(0, track2Data.length() - 1);

					String[] track2DataSplit=track2Data.split("=");

					if(track2DataSplit.length > 0)	{		
						appPAN=track2DataSplit[0];
				
						//parse expire date
						if(track2DataSplit.length > 1 && track2DataSplit[1].length() > 4)
							 appExpDate=track2DataSplit[1].substring(0,4);
									
						//parse branche code												
						if(track2DataSplit.length > 1 && track2DataSplit[1].length() > 15)
						    track2Branchencode=Integer.parseInt((track2DataSplit[1].substring(14,16)));
					
						
					}
				}
				break;
				case TAG_ESigInd:
					// Any nonzero value means ON. The value stays UNKNOWN until this tag has been
					// seen after a cleanup.
					setESignatureActive(EMVDER.readInteger(EMVDER.readLength(tlv), tlv) != 0L 
							? ESignatureActive.ON : ESignatureActive.OFF);
					break;
				case TAG_SetAcqInfo:
					parseACQInfo(EMVDER.readValue(EMVDER.readLength(tlv), tlv));
					break;
				case TAG_LastReaderCleaningDate:
					String dateString = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					// Both dates are read as UTC in "yyyy-MM-dd HH:mm:ss". A string that does not
					// parse leaves the previous value.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
					sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
					
					try {
						lastReaderCleaningDate = sdf.parse(dateString);
					} catch (ParseException e) {
						Debug.println("processDeviceStates", "wrong UTC format for TAG_LastReaderCleaningDate", 1);
					}
					break;
				case TAG_NextSWUpdateDate:
					dateString = EMVDER.readString(EMVDER.readLength(tlv), tlv);
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
					sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
					
					try {
						nextSWUpdateDate = sdf.parse(dateString);
					} catch (ParseException e) {
						Debug.println("processDeviceStates", "wrong UTC format for TAG_LastReaderCleaningDate", 1);
					}
					break;
				case TAG_CardholderLng:
					setCardHolderLanguage(EMVDER.readString(EMVDER.readLength(tlv), tlv));
					break;
				default:
					Debug.println("Unsupported tag:" + kitTag.name(), "(" //$NON-NLS-1$ //$NON-NLS-2$
							+ Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + ") =" //$NON-NLS-1$
							+ EMVDER.readValue(EMVDER.readLength(tlv), tlv), 3);
				}
			}

		} catch (IOException e) {
			// stop parsing on malformed data
		}
		// set writen values after new parsing
		setACC(AppCurrC);
		// convert recieved number representing status of device into List of
		// states (if there is bit = 1 in status then we assume status as set)
		if (lastStates != UNDEFINED) {
			String states = ""; //$NON-NLS-1$
			for (State eState : State.values()) {
				if (eState.isInStates(lastStates)) { // some bit from status
														// is set
					deviceStates.add(eState);
					states += eState.name() + " "; //$NON-NLS-1$
				}
			}
			// The pending transaction initialization sees the new states first. It is dropped here
			// if those states led it to ABORTED.
			if(currentTransactionInit != null){
				currentTransactionInit.setDeviceStates(deviceStates);
				if(currentTransactionInit != null && currentTransactionInit.getStatus() == TransactionInit.Status.ABORTED){
					currentTransactionInit = null;
				}
			}
			
		}
	}

	/**
	 * Method for parsing acq info
	 * 
	 * @param data
	 */
	private void parseACQInfo(byte[] data) {
		ByteArrayInputStream tlv = new ByteArrayInputStream(data);
		while (tlv.available() > 0) {
			try {
				int tag = EMVDER.readTag(tlv);
				Tag kitTag = Tag.getByCode(tag);
				switch (kitTag) {

				case TAG_AcqInfo:
					acquirers.add(new Acquirer(new ByteArrayInputStream(
							EMVDER.readValue(EMVDER.readLength(tlv), tlv))));
					break;
				default:
					Debug.println("parseACQInfo", "Unknown tag:" //$NON-NLS-1$ //$NON-NLS-2$
							+ Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)), 1); //$NON-NLS-1$
					EMVDER.readValue(EMVDER.readLength(tlv), tlv);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setSoftwareVersion(String softwareVersion) {
		String splittedVersion = ""; //$NON-NLS-1$
		// The BCD version is read as a number, so a leading zero digit is lost. An odd digit count
		// is padded back to pairs, then split with dots. Example: 11005 becomes "011005", then
		// "01.10.05".
		if ((softwareVersion.length() % 2) == 1) {
			// we have odd number of digits fill 0 to left
			softwareVersion = "0" + softwareVersion; //$NON-NLS-1$
		}
		for (int i = 0; i < softwareVersion.length(); i += 2) {
			if (i > 0)
				splittedVersion += "."; //$NON-NLS-1$
			splittedVersion += softwareVersion.substring(i, i + 2);
		}
		this.softwareVersion = splittedVersion;
		this.splittedSWVersion = new Version(splittedVersion);
	}

	private void setACC(int acc) {
		AppCurrC = acc;
	}

	private void setESignatureActive(ESignatureActive eSigInd) {
		this.eSigInd = eSigInd;
	}

	/**
	 * dataAccepted processes incoming frames and performs necessary operations
	 * on them.
	 * 
	 * @param data
	 * @throws KITExceptionInvalidOperation
	 * @throws KITExceptionExecutionInCallback
	 */
	@Override
	void dataAccepted(byte[] data) throws KITExceptionInvalidOperation, KITExceptionExecutionInCallback {
		Frame f = null;
		byte[] tlv = null;
		boolean timeoutRunning = false;
		try {
			f = new Frame(data);
			tlv = f.getTlvData();
			Frame.Type requestType = Frame.Type.getCorrespondingRequest(f.frameType);
			if (requestType != Frame.Type.Unknown) {
				// This must be read before cancelTimer below. Afterwards it reports whether the
				// response came while its request's timeout was still running. Several handlers
				// use it to drop responses that arrive after the timeout has already reported
				// DeviceNotResponding.
				timeoutRunning = this.requestTimeouts.isTimeoutRunning(requestType);
			}
		} catch (KITExceptionFrame e) {
			// A frame that cannot be parsed is reported with its raw hex. No timer is cancelled
			// and nothing is dispatched.
			errorOccured(Error.Code.FrameCorrupted, "", Conversions.byteArrayToHexString(data)); //$NON-NLS-1$
			return;
		}

		// Heartbeat frames are kept out of the level 5 log because they arrive every watchdog
		// period.
		if (!(f.frameType == Frame.Type.Heartbeat_response || f.frameType == Frame.Type.Heartbeat_request)) {
			Debug.println("data accepted", "Frame accepted:" + f.frameType.name() //$NON-NLS-1$ //$NON-NLS-2$
					+ "(" + f.getFrameTypeCode() + ") data:", 5); //$NON-NLS-1$ //$NON-NLS-2$
			Debug.println("data accepted", Conversions.byteArrayToHexString(data), 5); //$NON-NLS-1$
			Debug.println("data accepted", "timeout for:" + f.frameType.name() + " running=" + timeoutRunning, //$NON-NLS-1$ //$NON-NLS-2$
					5);
		}
		// This cancels the response timeout before dispatch, so handlers that send a follow-up
		// request (report or receipt parts) start a fresh timeout instead of having it cancelled
		// here.
		cancelTimer(f.frameType);

		switch (f.frameType) {
		case Activation_response:
			processActivationResponse(tlv);
			getDeviceCallbacks().onOpenShiftResponse();
			break;
		case Abort_transaction_response:
			// Any abort response ends a pending transaction initialization, whichever abort caused
			// it.
			this.currentTransactionInit = null;
			if (getLastAttemptedTransaction() != null) {
				getLastAttemptedTransaction().processAbortResponse();
			}
			getDeviceCallbacks().onAbortTransactionResponse();
			break;
		case Balance_response:
			// A final balance clears the brand list that activation responses have been
			// collecting.
			clearActivatedStatusData();
			if (timeoutRunning) {
				getDeviceCallbacks().onFinalBalanceResponse();
			}
			break;
		case Batch_capture_response:
			break;
		case Connect_response:
			processConnectResponse(tlv);
			getDeviceCallbacks().onConnectResponse();
			break;
		case Configuration_response:
			if (timeoutRunning) {
				getDeviceCallbacks().onConfigureResponse();
			}
			break;
		case Deactivation_response:
			if (timeoutRunning) {
				getDeviceCallbacks().onCloseShiftResponse();
			}
			break;
		case Device_command_response:
			Command command = processCommandResponse(tlv);
			// No command tag, or a code with no Command, gives null and no callback.
			if (command != null)
			switch (command) {
			case EJECT_CARD:
				getDeviceCallbacks().onEjectCardResponse();
				break;
			case DISABLE_LANGUAGE_SELECTION:
				getDeviceCallbacks().onChangeLanguageSelection(false);
				break;
			case ENABLE_LANGUAGE_SELECTION:
				getDeviceCallbacks().onChangeLanguageSelection(true);
				break;
			case EJECT_CARD_FORCED:
				getDeviceCallbacks().onEjectCardForceResponse();
				break;
			default:
				break;
			}
			break;
		case Initialization_response:
			if (timeoutRunning) {
				getDeviceCallbacks().onInitializeResponse();
			}
			break;
		case Heartbeat_request:
			this.sendFrame(Frame.Type.Heartbeat_response, false);
			break;
		case Heartbeat_response:
			Debug.println(getClass().getName(), "data accepted, DateUtils.nowInMillis():" + DateUtils.nowInMillis(), 9);
			this.heartBeatResponseWatchdog.myTimerTask.lastHeartbeatArrived = DateUtils.nowInMillis();
			Debug.println(getClass().getName(), "data accepted, heartBeatResponseWatchdog.myTimerTask.lastHeartbeatArrived set:" + this.heartBeatResponseWatchdog.myTimerTask.lastHeartbeatArrived, 9);
			break;
		case Receipt_response:
			Debug.println(getClass().getName(), "receipt response received", 4); //$NON-NLS-1$
			// Text is reset only when no receipt is in progress. Parts of a multi-part receipt
			// keep appending to the same Receipt.
			if (!receivingReceipt) {
				// Reset the receipt if we have a complete receipt
				recentReceipt.setText(""); //$NON-NLS-1$
			}
			processReceiptResponse(tlv);

			// The callback fires once, after the last part has made the receipt complete.
			if (!receivingReceipt) {
				getDeviceCallbacks().onReceiptResponse(recentReceipt);
				Debug.println(getClass().getName(), "complete receipt received", 4); //$NON-NLS-1$
			}
			break;
		case Report_response:
			Debug.println(getClass().getName(), "report response received", 4); //$NON-NLS-1$
			processReportResponse(tlv);
			// The callback fires once, after the last part has made the report complete.
			if (!receivingReport) {
				getDeviceCallbacks().onReportResponse(recentReport);
			}
			break;
		case Set_terminal_language_response:
			Debug.println(getClass().getName(), "set terminal language response received", 4); //$NON-NLS-1$
			break;
		case Status_response:
			processDeviceStates(tlv);
			// This is a one-shot suppression: one status response is swallowed, then callbacks
			// resume.
			if (statusCallbackOff) {
				statusCallbackOff = false;
				break;
			}
			getDeviceCallbacks().onDeviceStatusResponse(deviceStates);
			break;
		case Confirmation_time_extension_response:
			Debug.println(getClass().getName(), "confirmation time extension response received", 4); //$NON-NLS-1$
			break;

		case Transaction_confirmation_response:
			// Confirmation responses belong to the last valid transaction. Without one they are
			// dropped silently.
			if (getLastValidTransaction() != null) {
				if (getLastValidTransaction().getTransactionStatus() != Transaction.Status.ABORTED) {
					getLastValidTransaction().processConfirmationResponse(tlv);
				} else {
					// the last valid transaction was aborted
					errorOccured(new Error(Error.Code.ConfirmationResponseOnNoTransaction, "", //$NON-NLS-1$
							"device.DataAccepted", UNDEFINED, "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			break;
		case Transaction_Datachange_request:
			getDeviceCallbacks().onTransactionDatachangeRequest(TransactionDatachange
					.parseTransacationDatachangeRequest(tlv, this));
			break;
		case Transaction_response:
			this.currentTransactionInit = null;
			this.currentLoyaltyPromotion = null;
			if (getLastAttemptedTransaction() != null) {
				getLastAttemptedTransaction().processTransactionResponse(tlv);
				// Only an APPROVED response replaces the last valid transaction. Declined or
				// aborted ones stay only as the last attempted.
				if (getLastAttemptedTransaction().getTransactionStatus() == Transaction.Status.APPROVED) {
					setLastValidTransaction(getLastAttemptedTransaction());
				}
				getDeviceCallbacks().onDoTransactionResponse(getLastAttemptedTransaction());
			} else {
				errorOccured(new Error(Error.Code.TransactionResponseOnNoTransaction, "", "device.DataAccepted", UNDEFINED, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"")); //$NON-NLS-1$
			}
			break;
		case Loyalty_promotion_notification:
			// Promotions and advices are taken only while a transaction has been attempted.
			// Otherwise they are just logged.
			if (getLastAttemptedTransaction() != null) {
				ByteArrayInputStream tlvStream = new ByteArrayInputStream(tlv);
				currentLoyaltyPromotion = new LoyaltyPromotion();
				try {
					currentLoyaltyPromotion.parseTLVData(tlvStream);
					getDeviceCallbacks().onLoyaltyPromotionNotification(currentLoyaltyPromotion);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Debug.println(getClass().getName(), "No transaction running. Unexpected:" + f.frameType.name(), //$NON-NLS-1$
						2);
			}
			break;
		case Loyalty_advice_notification:
			if (getLastAttemptedTransaction() != null) {
				ByteArrayInputStream tlvStream = new ByteArrayInputStream(tlv);
				currentLoyaltyAdvice = new LoyaltyAdvice();
				try {
					currentLoyaltyAdvice.parseTLVData(tlvStream);
					getDeviceCallbacks().onLoyaltyAdviceNotification(currentLoyaltyAdvice);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Debug.println(getClass().getName(), "No transaction running. Unexpected:" + f.frameType.name(), //$NON-NLS-1$
						2);
			}
			break;
		case Error_notification:
			errorOccured(tlv);
			break;
		case Lock_EFT_operations_response:
			// The mode flag changes only when the device confirms, not when the request is sent.
			uiExclusiveMode = true;
			getDeviceCallbacks().onStartUIExclResponse();
			break;
		case Unlock_EFT_operations_response:
			uiExclusiveMode = false;
			getDeviceCallbacks().onStopUIExclResponse();
			break;
		case Dialog_response:
			DialogResponse dialogResponse = new DialogResponse(tlv);
			getDeviceCallbacks().onDialogResponse(dialogResponse);
			break;
			

		case AddToBasket_response:
				getDeviceCallbacks().onAddToBasketResponse();
				break;
				
		case ClearBasket_response:
				getDeviceCallbacks().onClearBasketResponse();
				break;
						
		default:
			Debug.println("Unknown response arrived", //$NON-NLS-1$
					"Unknown response arrived from the device with code:" + f.getFrameTypeCode(), 1); //$NON-NLS-1$
		}

	}

	private void clearActivatedStatusData() {
		brands.clear();
	}

	/**
	 * Parses a report response and requests the next part while the report is
	 * incomplete.
	 * 
	 * @param tlv
	 */
	private void processReportResponse(byte[] tlv) {
		ByteArrayInputStream tlvInuputStream = new ByteArrayInputStream(tlv);
		// The flag is raised before parsing and lowered again if parsing throws.
		receivingReport = true;
		try {
			Report.parseReportResponseTLVData(recentReport, tlvInuputStream);
			receivingReport = !recentReport.isReportComplete();
			if (receivingReport) {
				// Each incomplete part triggers the request for the next one, and that request
				// starts its own response timeout.
				sendFrame(Frame.Type.Report_request, Report.getTLVData(recentReport.getType()), KITDriver.debug);
			}
		} catch (IOException e) {
			receivingReport = false;
			Debug.println("processReportResponse", e, 1); //$NON-NLS-1$
		}
	}

	/**
	 * Parses a receipt response and requests the next part while the receipt is
	 * incomplete.
	 * 
	 * @param tlv
	 */
	private void processReceiptResponse(byte[] tlv) {
		ByteArrayInputStream tlvInuputStream = new ByteArrayInputStream(tlv);
		// The flag is raised before parsing and lowered again if parsing throws.
		receivingReceipt = true;
		try {
			Receipt.parseResponseTLVData(recentReceipt, tlvInuputStream);
			receivingReceipt = !recentReceipt.isReceiptComplete();
			if (receivingReceipt) {
				// Follow-up requests send no receipt ID, as receiptIDLastAvailable. Only the type from
				// the first request is kept.
				sendFrame(Frame.Type.Receipt_request, Receipt.getRequestTLVData(recentReceipt.getType(), Receipt.receiptIDLastAvailable), KITDriver.debug);
			}
		} catch (IOException e) {
			receivingReceipt = false;
			Debug.println("processReceiptResponse", e, 1); //$NON-NLS-1$
		}
	}

	/**
	 * 
	 * @param tlv
	 * @return the command of the response or null if none was found
	 */
	private Command processCommandResponse(byte[] tlv) {
		if (tlv == null) {
			return null;
		}
		Command command = null;
		ByteArrayInputStream tlvInputStream = new ByteArrayInputStream(tlv);
		try {
			while (tlvInputStream.available() > 0) {
				int tag = EMVDER.readTag(tlvInputStream);
				Tag kitTag = Tag.getByCode(tag);
				switch (kitTag) {
				case TAG_DeviceCommandCode:
					// A code with no matching Command leaves null, and null is also returned when
					// the tag is absent.
					command = Command.getByCode(EMVDER.readBCD(EMVDER.readLength(tlvInputStream), tlvInputStream));
					break;
				default:
					Debug.println("Unsupported tag", //$NON-NLS-1$
							Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + "=" //$NON-NLS-1$
									+ Conversions.byteArrayToHexString(
											EMVDER.readValue(EMVDER.readLength(tlvInputStream), tlvInputStream)),
							3);
				}
			}
		} catch (IOException e) {
			// stop parsing on malformed data
		}
		return command;
	}

	/**
	 * a general error info received
	 * 
	 * @param data
	 */
	@Override
	void errorOccured(byte[] data) {
		Trace.writeTrace("Error occured:"); //$NON-NLS-1$
		Trace.writeTrace("Data dump:" + Conversions.byteArrayToHexString(data)); //$NON-NLS-1$
		getDeviceCallbacks().onError(new Error(data));
	}

	/**
	 * an error already parsed
	 * 
	 * @param error
	 */
	void errorOccured(Error error) {
		Trace.writeTrace("Error occured:"); //$NON-NLS-1$
		Trace.writeTrace("Data dump:" + error.toString()); //$NON-NLS-1$
		getDeviceCallbacks().onError(error);
	}

	/**
	 * Creates an error with the given code and passes it to the error callback.
	 * 
	 * @param code
	 * @param hexData
	 * @param command
	 */
	@Override
	void errorOccured(Error.Code code, String hexData, String command) {
		Trace.writeTrace("Error occured:"); //$NON-NLS-1$
		Trace.writeTrace("Data dump:" + command); //$NON-NLS-1$
		getDeviceCallbacks().onError(new Error(code, command, hexData, UNDEFINED, "")); //$NON-NLS-1$
	}

	/**
	 * The callbacks given to the constructor are stored in SocketClient and come back here as
	 * DeviceCallbacks.
	 */
	DeviceCallbacks getDeviceCallbacks() {
		return (DeviceCallbacks) super.getSocketClientCallbacks();
	}

	TransactionCallbacks getTransactionCallbacks() {
		return tCallBacks;
	}

	final KITDriver getDriver() {
		return driver;
	}

	/**
	 * Requests device to perform rollback on lastValid transaction.
	 * 
	 * @throws KITExceptionExecutionInCallback
	 * @throws KITExceptionInvalidArgument
	 */
	void reverseLastTransaction() throws KITExceptionExecutionInCallback, KITExceptionInvalidArgument {
		// Requires a last valid transaction, which is set only by an APPROVED transaction
		// response.
		getLastValidTransaction().rollback();
	}

	/**
	 * 
	 * @param data
	 * @return <code>true</code> if the data was sent
	 */
	private boolean sendFrame(byte[] data, boolean log) {
		try {
			sendData(data, log);
			return true;
		} catch (IOException e) {
			// A failed send is reported with the frame as hex. The caller gets false, and the
			// response timeout already started keeps running.
			socketClientCallbacks.onError(new Error(Error.Code.SendFailed,
					Conversions.byteArrayToHexString(data), "", UNDEFINED, e.getMessage())); //$NON-NLS-1$
		}
		return false;
	}

	/**
	 * This one cancel already running a timer start via startTimeout.
	 * 
	 * @param type
	 *            the type of the timer measuring a response
	 */
	private void cancelTimer(Frame.Type type) {

		// Responses map back to their request type through Frame.Type.getCorrespondingRequest, and
		// that request's timeout is cancelled.
		switch (type) {
		case Activation_response:
		case Abort_transaction_response:
		case Balance_response:
		case Connect_response:
		case Configuration_response:
		case Deactivation_response:
		case Device_command_response:
		case Initialization_response:
		case Receipt_response:
		case Report_response:
		case Status_response:
		case Transaction_confirmation_response:
		case Transaction_response:
		case Lock_EFT_operations_response:
		case Unlock_EFT_operations_response:
			this.requestTimeouts.cancelTimeout(Frame.Type.getCorrespondingRequest(type));
			break;
		case Error_notification:
			// Cancel all timeout when Error_notification arrives
			this.requestTimeouts.cancelAll();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the response timeout that belongs to the request type.
	 * 
	 * @param type
	 *            type of the request sent
	 */
	private void setTimeout(Frame.Type type) {
		// start measuring a response
		switch (type) {
		// These requests share the general timeout of 10 s. Requests not listed here (heartbeat,
		// dialog, basket, language, confirmation time extension) start no timeout.
		case Connect_request:
		case Deactivation_request:
		case Activation_request:
		case Abort_transaction_request:
		case Lock_EFT_operations_request:
		case Unlock_EFT_operations_request:
		case Status_request:
		case Device_command_request:
		case Receipt_request:
		case Report_request:
			requestTimeouts.startTimeout(Timeout.GEN_APP, type);
			break;
		case Balance_request:
			// Final balance and initialization allow 180 s. A transaction allows 90 s, its
			// confirmation 45 s, and configuration 30 s.
			requestTimeouts.startTimeout(Timeout.FINBAL_RSP, type);
			break;
		case Configuration_request:
			requestTimeouts.startTimeout(Timeout.CONFIG_RSP, type);
			break;
		case Initialization_request:
			requestTimeouts.startTimeout(Timeout.INIT_RSP, type);
			break;
		case Transaction_request:
			requestTimeouts.startTimeout(Timeout.TRX_RSP, type);
			break;
		case Transaction_confirmation_request:
			requestTimeouts.startTimeout(Timeout.TRXCONFIRM_RSP, type);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a frame without TLV data.
	 * 
	 * @param type
	 *            type of frame to be sent
	 * @param log
	 *            passed to sendData
	 */
	void sendFrame(Frame.Type type, boolean log) {
		sendFrame(type, null, log);
	}

	/**
	 * Wraps the TLV data into a parent set tag, builds the frame, starts the
	 * response timeout and sends it.
	 * 
	 * @param type
	 *            type of frame to be sent
	 * @param tlv
	 *            TLV record which should be wrapped into parent tlv and sent
	 * @param log
	 *            passed to sendData
	 */
	void sendFrame(Frame.Type type, byte[] tlv, boolean log) {
		byte[] data = null;
		if (tlv == null) {
			data = new Frame(type).getBuffer();
		} else {
			ByteArrayOutputStream toParentTagBuffer = new ByteArrayOutputStream();

			try {
				// Every TLV payload is wrapped in one outer set element (tag 0x31). Frames without
				// TLV data carry no payload at all.
				EMVDER.writeElement(Tag.ASN1_TAG_Set.getCode(), tlv, toParentTagBuffer);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			Frame frameToSend = new Frame(type, toParentTagBuffer.toByteArray());
			data = frameToSend.getBuffer();
		}
		int logVerbosity = 5;
		if ((type == Frame.Type.Heartbeat_request) || (type == Frame.Type.Heartbeat_response)) {
			logVerbosity = 9;
		}
		Debug.println("Frame:", type.name(), logVerbosity); //$NON-NLS-1$
		// The timeout is started before the bytes go out, so a fast response finds it running and
		// can cancel it. The timeout also runs when the send fails.
		setTimeout(type);
		sendFrame(data, log);
	}

	final void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * 
	 * @return names and codes of the supported currencies
	 */
	public String getSupportedCurrenciesText() {
		String text = ""; //$NON-NLS-1$
		for (Transaction.Currency currency : supportedCurrencies) {
			text += currency.name() + "(" + currency.getCode() + ")";
		}
		return text.trim();
	}

	/**
	 * 
	 * @return names and codes of the supported functions
	 */
	public String getSupportedFunctionsText() {
		String text = ""; //$NON-NLS-1$
		for (Transaction.Function function : supportedFunctions) {
			text += function.name() + "(" + function.getCode() + ")";
		}
		return text.trim();
	}

	public final int getHeartBeatWatchDogPeriod() {
		return heartBeatWatchDogPeriod;
	}

	public final void setHeartBeatWatchDogPeriod(int heartBeatWatchDogPeriod) {
		this.heartBeatWatchDogPeriod = heartBeatWatchDogPeriod;
	}

	@Override
	public String toString() {
		String text = ""; //$NON-NLS-1$
		text += "deviceID:" + deviceId + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "deviceStates:" + getRecentDeviceStatesText() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "driver:" + driver + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "ecrId:" + ecrId + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "language:" + language + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "protocol:" + protocol + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "serialNo:" + serialNo + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "softwareVersion:" + softwareVersion + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "nextSWUpdate:" + getNextSWUpdateDate() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "supported currencies:" + getSupportedCurrenciesText() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "supported functions:" + getSupportedFunctionsText() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "initialized brands:" + getBrandsText() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "configured acqs:" + getAcqsText() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "uiExclusiveMode:" + uiExclusiveMode + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "Act Seq Cnt:" + actSeqCnt + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "Period Act Seq Cnt:" + peSeqCnt + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "IIN:" + getIIN() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "ATR:" + Conversions.byteArrayToHexString(getATR(), " ") + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		text += "AID:" + (getAID() == null ? "null" : getAID()) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		text += "AppCurrC:" + getAppCurrC() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "AIDICC:" + (getAIDICC() == null ? "null" : getAIDICC()) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		text += "AppCurrExp:" + getAppCurrExp() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "ESignature:" + getESignatureActive() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "LastCleaningDate:" + getLastReaderCleaningDate() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "TDCs:"; //$NON-NLS-1$
		if (getTransactionDataChangeReasons().length > 0) {
			for (TransactionDatachange.Reason tdr : getTransactionDataChangeReasons()) {
				text += " " + tdr.name();
			}
		}
		text += "\n"; //$NON-NLS-1$
		text += "reportIINZeroCards:" + hasReportIINZeroCards() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "Track2Data:" + getTrack2Data() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		
		text += "AppPAN:" + getAppPAN() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "MyOneBranchenCode:" + getMyOneBranchenCode() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "AppExpDate:" + getAppExpDate() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "PartialApprovalAllowed:" + getPartialApprovalAllowed() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		text += "CardHolderLanguage:" + getCardHolderLanguage() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		return text;
	}

	/**
	 * @return the lastReaderCleaningDate or null if not sent by the device
	 */
	public Date getLastReaderCleaningDate() {
		return lastReaderCleaningDate;
	}

	/**
	 * 
	 * @return space separated acquirers
	 */
	private String getAcqsText() {
		String text = ""; //$NON-NLS-1$
		for (Iterator iterator = acquirers.iterator(); iterator.hasNext();) {
			Acquirer eAcquirer = (Acquirer)iterator.next();
			text += eAcquirer + " "; //$NON-NLS-1$
		}
		return text.trim();
	}

	/**
	 * 
	 * @return space separated brands
	 */
	protected String getBrandsText() {
		String text = ""; //$NON-NLS-1$
		for (Iterator iterator = brands.iterator(); iterator.hasNext();) {
			Brand eBrand = (Brand)iterator.next();
			text += eBrand + " "; //$NON-NLS-1$
		}
		return text.trim();
	}

	/**
	 * @return <code>true</code> if the last attempted transaction is NEW or
	 *         PENDING
	 */
	boolean hasRunningTransaction() {
		// NEW and PENDING count as running. Any other status, or no attempted transaction, does
		// not.
		if (getLastAttemptedTransaction() != null) {
			switch (getLastAttemptedTransaction().getTransactionStatus()) {
			case NEW:
			case PENDING:
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	/**
	 * @return reportIINZeroCards flag of device
	 */
	public boolean hasReportIINZeroCards() {
		return reportIINZeroCards;
	}

	/**
	 * @param reportIINZeroCards flag sent to the device with the connect
	 *            request
	 */
	public void setReportIINZeroCards(boolean reportIINZeroCards) {
		this.reportIINZeroCards = reportIINZeroCards;
	}
	
	/**
	 * @return the Track2Data
	 */
	public String getTrack2Data() {
		return track2Data;
	}

	protected Transaction getLastValidTransaction() {
		return lastValidTransaction;
	}

	protected void setLastValidTransaction(Transaction lastValidTransaction) {
		this.lastValidTransaction = lastValidTransaction;
	}

	/**
	 * @return the last transaction attempted - that is the one that has been
	 *         used for the transaction request
	 */
	protected Transaction getLastAttemptedTransaction() {
		return lastAttemptedTransaction;
	}

	protected void setLastAttemptedTransaction(Transaction lastTransaction) {
		this.lastAttemptedTransaction = lastTransaction;
	}

	/**
	 * Timer task that sends a heartbeat request every period and disconnects when responses are
	 * judged missing. dataAccepted updates lastHeartbeatArrived.
	 */
	class HeartbeatResponseWatchdogTask extends TimerTask {
		private int failedHeartbeatResponses = 0;
		long lastHeartbeatArrived;
		long lastHeartbeatRequested;
		private static final int failedHeartBeatResponsesThreshold = 1;

		HeartbeatResponseWatchdogTask() {
			// Both timestamps start equal, so the first run, which comes immediately, counts no
			// miss.
			lastHeartbeatArrived = DateUtils.nowInMillis();
			lastHeartbeatRequested = DateUtils.nowInMillis();
		}

		@Override
		public void run() {
			String messages = ""; //$NON-NLS-1$
			Debug.println(getClass().getName(), "last heartbeat requested sec:" + (lastHeartbeatRequested / 1000) + " arrived sec:" + (lastHeartbeatArrived / 1000), 9);
			// A miss is counted when the last request is more than getToNetwork() seconds after
			// the last arrival. Example: 10 gives a 10 000 ms limit.
			if (lastHeartbeatRequested - lastHeartbeatArrived > Device.this.getToNetwork() * 1000) {
				this.failedHeartbeatResponses++;
				messages += this.failedHeartbeatResponses + " response(s) missing"; //$NON-NLS-1$
			}

			try {
				Device.this.sendData(new Frame(Frame.Type.Heartbeat_request).getBuffer(), false);
				this.lastHeartbeatRequested = DateUtils.nowInMillis();
			} catch (IOException e) {
				messages = "Sending of heartbeat request failed"; //$NON-NLS-1$
				Debug.println(getClass().getName(), messages, 2);
				Device.this.disconnect();
				Device.this.errorOccured(Error.Code.SocketIOError, "heartbeat handler", messages); //$NON-NLS-1$
			}

			// With a threshold of 1, the first counted miss disconnects and reports a
			// SocketIOError.
			if (failedHeartbeatResponses >= failedHeartBeatResponsesThreshold) {
				messages = "Heartbeat response NOK!"; //$NON-NLS-1$
				Debug.println(getClass().getName(), messages, 2);
				Device.this.disconnect();
				Device.this.errorOccured(Error.Code.SocketIOError, "heartbeat handler", messages); //$NON-NLS-1$
			}

		}
	}

	class HeartBeatResponseWatchdog extends Timer {
		private long period;
		HeartbeatResponseWatchdogTask myTimerTask;

		protected void schedule(long newperiod) {
			this.myTimerTask = new HeartbeatResponseWatchdogTask();
			// A period of zero or less falls back to 500 ms. The first run comes with no delay.
			if (newperiod <= 0)
				period = 500;
			else
				period = newperiod;
			schedule(myTimerTask, 0, period);
		}
	}

	/**
	 * Indicates whether eSignature is active.
	 * 
	 */
	public enum ESignatureActive {
		/**
		 * UNKNOWN is set by the connection cleanup until a status carries the eSignature flag.
		 */
		ON, OFF, UNKNOWN
	}

	protected enum Command {

		/**
		 * Codes are compared with the BCD value of the command code in the device command
		 * response.
		 */
		EJECT_CARD(0x0001),
		EJECT_CARD_FORCED(0x0002),
		REBOOT(0x01F5), 
		SW_UPDATE(0x01F6),
		ENABLE_LANGUAGE_SELECTION(0x03E9),
		DISABLE_LANGUAGE_SELECTION(0x03EA),
		SHOW_IDLE(0x07D1),
		SHOW_CARD_INSERTION(0x07D2);

		private long code;

		public static Command getByCode(long code) {
			for (int n = 0; n < values().length; n++) {
				if (values()[n].code == code) {
					return values()[n];
				}
			}
			return null;
		}

		Command(long c) {
			code = c;
		}

		public long getCode() {
			return code;
		}
	}

	/**
	 * Enum containing values to be set to TLV tag TAG_TrxAbortFlags.
	 */
	public enum AbortType {
		/**
		 * The byte code is written as the TrxAbortFlags value in the abort request.
		 */
		SILENT(0x01);

		private byte code;

		AbortType(int c) {
			code = (byte) c;
		}

		public byte getCode() {
			return code;
		}
	}

	/**
	 * Device states, each represented by a bit in the status reported by the
	 * device.
	 */
	public enum State {
		/**
		 * The device is activated (shift open).
		 */
		ACTIVATED(0x0001),
		/**
		 * A valid card is inserted.
		 */
		VALID_CARD_INSERTED(0x0002),

		/**
		 * The device is busy.
		 */
		BUSY(0x0004),

		/**
		 * The reader slot is occupied.
		 */
		READER_SLOT_OCCUPIED(0x0008),

		/**
		 * The device is locked.
		 */
		LOCKED(0x0010),

		/**
		 * A card application is selected.
		 */
		APPLICATION_SELECTED(0x0020),

		/**
		 * The device waits for a transaction request.
		 */
		WAITING_FOR_TRANSACTION_REQUEST(0x0040),

		/**
		 * The device waits for application selection.
		 */
		WAITING_FOR_APPLICATION_SELECTION(0x0080);

		private long code;

		public static State getByCode(long code) {
			for (int n = 0; n < values().length; n++) {
				if (values()[n].code == code) {
					return values()[n];
				}
			}
			return null;
		}

		State(long c) {
			code = c;
		}

		public long getCode() {
			return code;
		}

		/**
		 * 
		 * @param mask to test where the bits are set
		 * @return <code>true</code> if the bit of this state is set in mask
		 */
		public boolean isInStates(int mask) {
			// Every bit of this state's code must be set in the mask. Example: mask 0x0041 holds
			// ACTIVATED and WAITING_FOR_TRANSACTION_REQUEST.
			return (((mask) & code) == code);
		}
	}

	/**
	 * Response timeouts of requests.
	 * 
	 */
	public enum Timeout implements AbstractTimeout {
		/**
		 * Each value keys one entry registered in the constructor. setTimeout selects the entry
		 * for each request type.
		 */
		GEN_APP, TRX_RSP, INIT_RSP, CONFIG_RSP, TRXCONFIRM_RSP, FINBAL_RSP
	}
}
