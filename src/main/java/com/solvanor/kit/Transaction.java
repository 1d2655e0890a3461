/*
 * Holds one card-terminal transaction from request to confirmation. Static factories set the
 * function, amounts, currency and references; getRequestTLVData turns them into a tag-length-value
 * request; processTransactionResponse parses the terminal's TLV reply back into the same fields
 * and the status. The status then gates what follows: several setters refuse changes once it
 * leaves NEW, and commit and rollback only send a confirmation frame from APPROVED. Response
 * frames and abort-response frames leave APPLICATION_ABORTED in place. The confirmed field pairs a
 * sent confirmation with processConfirmationResponse, which fires the commit or rollback callback
 * and clears the field. Nested enums map wire codes to statuses, functions, currencies, entry
 * modes, extended results and CVM results.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serializable, but the fields marked transient (device, CVM results, loyalty data, request flags)
 * are not written. Deserialization does not rerun field initializers, so they come back as null or
 * 0, not UNDEFINED or empty lists. setDevice has to be called again before anything sends frames
 * or reports errors.
 */
public class Transaction implements Serializable {
	private static final long serialVersionUID = 1L;
	// Transaction Response values
	private static final int EMV_DECLINED = 100;
	private static final int EMV_ABORTED = 200;

	/**
	 * The declined codes line up with ExtendedTransactionResult by numbers alone: 2000 plus (code
	 * minus 100) gives the code of the constant with the matching name. For example,
	 * EMV_DECLINED_CDA_FAILED_FIRST_CAA_TC is 106 and corresponds to 2006.
	 */
	private static final int TRX_RESULT_RANGE_BEGIN_DECLINED_EMV = 2000;
	private static final int EMV_DECLINED_FIRST_TAA = 100;
	private static final int EMV_DECLINED_FIRST_CAA = 101;
	private static final int EMV_DECLINED_SECOND_TAA = 102;
	private static final int EMV_DECLINED_SECOND_CAA = 103;
	private static final int EMV_DECLINED_CDA_FAILED_FIRST_CAA_TC = 106;
	private static final int EMV_DECLINED_CDA_FAILED_FIRST_CAA_ARQC = 107;
	private static final int EMV_DECLINED_CDA_FAILED_SECOND_CAA = 108;
	private static final int EMV_DECLINED_HIGHER_CRYPTOGRAM_TYPE_SECOND_CAA = 110;
	private static final int EMV_DECLINED_ARQC_SECOND_CAA = 111;
	private static final int EMV_DECLINED_AAR_SECOND_CAA = 112;

	private static final int EMV_ABORTED_APP_CONFIRMATION_NOT_SUPPORTED = 200;
	private static final int EMV_ABORTED_APP_CONFIRMATION = 201;
	private static final int EMV_ABORTED_PIN_ENTRY = 202;
	private static final int EMV_ABORTED_AMOUNT_CONFIRMATION = 203;
	private static final int EMV_ABORTED_CARDHOLDER_NOT_READY = 204;
	private static final int EMV_ABORTED_EXTERNAL = 205;
	private static final int EMV_ABORTED_INVALID_TRX_REQ = 206;

	/**
	 * The aborted codes follow the same scheme from 11000: 11000 plus (code minus 200).
	 * EMV_ABORTED_INVALID_SW1SW2_FINAL_SELECT is 215 and matches 11015;
	 * EMV_ABORTED_UNEXPECTED_ERROR is 299 and matches 11099.
	 */
	private static final int TRX_RESULT_RANGE_BEGIN_ABORTED_EMV = 11000;
	private static final int EMV_ABORTED_INVALID_APP_CONFIG_DATA = 207;
	private static final int EMV_ABORTED_CARD_BLOCKED = 208;
	private static final int EMV_ABORTED_APP_BLOCKED = 209;
	private static final int EMV_ABORTED_APP_NOT_SUPPORTED = 210;
	private static final int EMV_ABORTED_CONDITIONS_OF_USE_NOT_SATISFIED = 211;
	private static final int EMV_ABORTED_SERVICE_NOT_ALLOWED_FIRST_CAA = 212;
	private static final int EMV_ABORTED_SERVICE_NOT_ALLOWED_SECOND_CAA = 213;
	private static final int EMV_ABORTED_IO_ERROR = 214;
	private static final int EMV_ABORTED_INVALID_SW1SW2_FINAL_SELECT = 215;
	private static final int EMV_ABORTED_INVALID_SW1SW2_GPO = 216;
	private static final int EMV_ABORTED_INVALID_SW1SW2_READ_APP_DATA = 217;
	private static final int EMV_ABORTED_INVALID_SW1SW2_CAA = 218;
	private static final int EMV_ABORTED_INVALID_SW1SW2_INT_AUTH = 219;
	private static final int EMV_ABORTED_INVALID_SW1SW2_VERIFY = 220;
	private static final int EMV_ABORTED_MANDATORY_DATA_MISSING = 230;
	private static final int EMV_ABORTED_REDUNDANT_PRIMITIVE_OBJECT = 231;
	private static final int EMV_ABORTED_MALFORMED_ICC_DATA = 232;
	private static final int EMV_ABORTED_HIGHER_CRYPTOGRAM_TYPE = 233;
	private static final int EMV_ABORTED_SECURITY_ERROR = 236;
	private static final int EMV_ABORTED_AAR_FIRST_CAA = 237;
	private static final int EMV_ABORTED_MANDATORY_DATA_MISSING_SECOND_CAA = 238;
	private static final int EMV_ABORTED_MALFORMED_ICC_DATA_SECOND_CAA = 239;
	private static final int EMV_ABORTED_INVALID_SW1SW2_SECOND_CAA = 240;
	private static final int EMV_ABORTED_UNEXPECTED_ERROR = 299;

	/**
	 * The contactless codes use the same offset, so 301 matches 11101 and 306 matches 11106.
	 */
	private static final int EMV_ABORTED_CONTACTLESS_NOT_ALLOWED = 301;
	private static final int EMV_ABORTED_CONTACTLESS_ERROR = 302;
	private static final int EMV_ABORTED_CURRENCY_NOT_SUPPORTED = 303;
	private static final int EMV_ABORTED_CONTACTLESS_FATAL_ERROR = 304;
	private static final int EMV_ABORTED_CONTACTLESS_CARDINSERT = 305;
	private static final int EMV_ABORTED_AAC_FIRST_CAA = 306;

	/**
	 * Fixed by the constructor, since no setter here changes it. Its code is the first element
	 * written into every request.
	 */
	private Function transactionFunction;
	/**
	 * Starts as NEW. It is moved by responses, abort, processConfirmationResponse and
	 * setTransactionStatus. A TrxResult code that Status.getByCode cannot map leaves it null.
	 */
	private Status transactionStatus;
	private byte[] aid;
	/**
	 * Only ever set to true, when a response AID starts with the prefix checked in
	 * processTransactionResponse. Nothing resets it, so it outlives later responses on the same
	 * object.
	 */
	private boolean CUPTrx = false;
	private String accountNumber;
	private long amountAuth;
	private long amountOther;
	private long amountAvail; // Available amount in Center currency.
	private long amountRemaining; // Remaining Available amount in center currency for partial approval
	/**
	 * Stays UNDEFINED until setAmountFinal is called. For AUTHORIZATIONPURCHASE, confirm rejects a
	 * negative value.
	 */
	private long amountFinal = UNDEFINED; // Final amount that merchant would like to charge, to be used in Confirmation TRX
	/**
	 * Taken from Device.getPartialApprovalAllowed() in the constructor, so later changes to what
	 * that method returns do not reach existing transactions. It is sent as a single byte, 1 or 0.
	 */
	private boolean partialApprovalCap = false;
	private boolean isPartiallyApproved = false;
	private Currency amountAvailCurrC; // Available amount currency
	/**
	 * Filled only from the TAG_TipAmt response tag and never sent in a request.
	 */
	private long timpAmt;
	private String appExpDate;
	private String appPAN;
	private String appPANEnc;
	private byte[] surrogatePAN;
	/**
	 * A copy-on-write list, so constructRequestTLV iterates a snapshot and another thread can add
	 * entries meanwhile without a ConcurrentModificationException. Each entry becomes one
	 * TAG_SurrogatePAN inside a single container element.
	 */
	private CopyOnWriteArrayList<byte[]> listOfSurrogatePANs = new CopyOnWriteArrayList<byte[]>();
	private String CVC2;
	private String attendantText;
	private String authCode;
	private String brand;
	private String cardholderText;
	private Currency currency;
	private String clientIdentifier;
	private String displayName;
	/**
	 * Static and package-visible, so there is one counter for all Transaction objects.
	 * getEcrSequence returns this shared value, not a per-transaction number. Within this class it
	 * only grows, in setTransactionStatus.
	 */
	static int ecrSequence;
	private byte[] esign;
	private boolean idFlag;
	private boolean multiCurrencyFlag;
	private PosEntryMode posEntryMode;
	private String[] recPostalBanking;
	private String track2;
	private String track3;
	/**
	 * Starts as the creation time. The response date and time tags each replace only their own
	 * calendar fields, so a missing tag leaves the creation-time part in place.
	 */
	private Date trxTime = new Date();
	private String trxRefNum;
	/**
	 * A static counter shared by every transaction, written by setTrxSeqCounterValue and by the
	 * deprecated createTip overload. toString prints this shared value, while trxSeqCnt holds the
	 * per-response sequence number.
	 */
	private static int trxSeqCounter = 0;
	private int trxSeqCnt;
	private String voicePhone;
	private String authRespCode;
	private int authResult;
	private TransactionCallbacks transactionCallbacks;
	private ExtendedTransactionResult trxExtResult;
	private transient Device device;
	/**
	 * Three-state link between a confirmation request and its response. commit sets it to true and
	 * rollback to false; processConfirmationResponse reads it and sets it back to null. When a
	 * response arrives while it is null, no request was sent and the response is reported as an
	 * error.
	 */
	private Boolean confirmed = null;

	/**
	 * Set by abort before it rolls back an approved transaction. The resulting confirmation
	 * response then updates the texts and status without calling onRollbackResponse.
	 * processConfirmationResponse clears the flag after using it.
	 */
	private boolean rollbackCallbackOff = false;

	private String appPANPrtAttendant;
	private String appPANPrtCardholder;

	/**
	 * Original sequence number from EP2TAG_TrxSeqCntOri, reset to 0 at the start of every
	 * response.
	 */
	private int trxSeqCntOri;

	private transient CVMResults cvmResults;
	private String cardNo;
	private String cardId;
	/**
	 * Most loyalty fields are reset by processTransactionResponse to UNDEFINED, null, empty string
	 * or an empty list before parsing, then filled from the loyalty tags that follow.
	 * pointsDebited is the exception: it keeps its value across responses that omit it.
	 */
	private transient long loyaltyAcquirerID = UNDEFINED;
	private transient LoyaltyResult loyaltyResult = LoyaltyResult.UNDEFINED;
	private transient String loyaltyResultType;
	private transient String loyaltyResultMessage;
	private transient long pointsAvailable = UNDEFINED;
	private transient long pointsDebited = UNDEFINED;
	private transient long pointsEarned = UNDEFINED;
	private transient long pointsRedeemed = UNDEFINED;
	private transient long pointsPrevious = UNDEFINED;
	/**
	 * Filled from nested TAG_LoyCampaign entries. getCampaigns hands out this same list, which the
	 * next response clears in place.
	 */
	private transient ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
	private transient String loyaltyRefNum;
	private transient ArrayList<RedemptionItem> redemptionItems = new ArrayList<RedemptionItem>();
	/**
	 * Holds at most one flag. When it is not null, its code is written as TAG_TrxReqFlags in the
	 * request.
	 */
	private transient TransactionRequestFlags trxReqFlags;
	/**
	 * Marks numeric fields that have no value yet. It is also passed as the numeric argument of
	 * Error objects and returned by the deprecated getters.
	 */
	public static final int UNDEFINED = -1;

	/**
	 * setDevice overwrites this with the device's callbacks, so a value set here only lasts until
	 * the next setDevice call.
	 */
	void setTransactionCallbacks(TransactionCallbacks transactionCallbacks) {
		this.transactionCallbacks = transactionCallbacks;
	}

	/**
	 * Overwrites the static counter shared by every Transaction, not a value of one object.
	 */
	static final void setTrxSeqCounterValue(int aValue) {
		trxSeqCounter = aValue;
	}

	static final int getCurrentTrxSeqCounterValue() {
		return trxSeqCounter;
	}

	/**
	 * The purchase, cash advance and purchase reservation factories also seed amountRemaining with
	 * the requested amount. An EP2TAG_AmtRemaining tag in the response replaces it. This overload
	 * leaves multiCurrencyFlag false.
	 */
	public static Transaction createPurchase(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.PURCHASE);
		aTrx.currency = currency;
		aTrx.amountAuth = amount;
		aTrx.amountRemaining = amount;
		return aTrx;
	}

	/**
	 * Same as the two-argument form, but also sets multiCurrencyFlag, which every request carries
	 * as a 1 or 0 byte.
	 */
	public static Transaction createPurchase(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		Transaction aTrx = new Transaction(Function.PURCHASE);
		aTrx.currency = currency;
		aTrx.amountAuth = amount;
		aTrx.amountRemaining = amount;
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		return aTrx;
	}

	@Deprecated
	public static Transaction createTip(Currency currency, long amount) {
		// Unlike the purchase factories, this does not seed amountRemaining, so it stays 0 until a
		// response sets it.
		Transaction aTrx = new Transaction(Function.TIP);
		aTrx.currency = currency;
		aTrx.amountAuth = amount;
		return aTrx;
	}

	@Deprecated
	public static Transaction createTip(Currency currency, long amount, int trxSeqCounter) {
		// Besides building the tip, this overwrites the static sequence counter shared by all
		// transactions, which changes what toString shows on every instance.
		Transaction aTrx = new Transaction(Function.TIP);
		aTrx.currency = currency;
		aTrx.amountAuth = amount;
		Transaction.setTrxSeqCounterValue(trxSeqCounter);
		return aTrx;
	}

	public static Transaction createCashAdvance(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		// Sets amountRemaining as well as amountAuth, like createPurchase, so the remaining amount
		// starts equal to the request.
		Transaction aTrx = new Transaction(Function.CASHADVANCE);
		aTrx.amountAuth = amount;
		aTrx.amountRemaining = amount;
		aTrx.currency = currency;
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		return aTrx;
	}

	public static Transaction createCashAdvance(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.CASHADVANCE);
		aTrx.amountAuth = amount;
		aTrx.amountRemaining = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createCredit(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		// Credit factories do not touch amountRemaining, so it stays 0 until a response provides
		// EP2TAG_AmtRemaining.
		Transaction aTrx = new Transaction(Function.CREDIT);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		return aTrx;
	}

	public static Transaction createCredit(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.CREDIT);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createReversal() {
		// Uses fixed values, CHF and an amountAuth of 5. The factory takes no parameters, so
		// nothing from the caller reaches the amount or currency.
		Transaction aTrx = new Transaction(Function.REVERSAL);
		aTrx.currency = Currency.CHF;
		aTrx.amountAuth = 5;
		return aTrx;
	}

	public static Transaction createPurchaseReservation(Currency currency, long amount, String trxRefNum) {
		// The reference number is only sent when it is non-empty, so null or "" produces a request
		// without TAG_TrxRefNum.
		Transaction aTrx = new Transaction(Function.PURCHASERESERVATION);
		aTrx.amountAuth = amount;
		aTrx.amountRemaining = amount;
		aTrx.currency = currency;
		aTrx.trxRefNum = trxRefNum;
		return aTrx;
	}

	public static Transaction createPurchasePhoneAuthorized(Currency currency, long amount, String authCode) {
		// authCode is written as EMV_TAG_AuthC whenever it is not null, whatever the function.
		Transaction aTrx = new Transaction(Function.PURCHASEPHONEAUTHORIZED);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.authCode = authCode;
		return aTrx;
	}

	public static Transaction createPurchaseForcedAcceptance(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.PURCHASEFORCEDACCEPTANCE);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createPurchasePhoneOrdered(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.PURCHASEPHONEORDERED);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createAuthorizationPurchase(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.AUTHORIZATIONPURCHASE);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createPurchaseMailOrdered(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.PURCHASEMAILORDERED);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createReservation(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.RESERVATION);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	/**
	 * @param currency
	 * @param amount
	 * @deprecated use createReservationAdjustment with TrxRefNum
	 */
	@Deprecated
	public static Transaction createReservationAdjustment(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.RESERVATIONADJUSTMENT);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createReservationAdjustment(Currency currency, long amount, String trxRefNum) {
		Transaction aTrx = new Transaction(Function.RESERVATIONADJUSTMENT);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.trxRefNum = trxRefNum;
		return aTrx;
	}

	public static Transaction createConfirmPhoneAuthorizedReservation(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.CONFIRMPHONEAUTHORIZEDRESERVATION);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createPurchaseWithCashback(Currency currency, long amount, long cashBackAmount) {
		// amountAuth carries the total and amountOther the cashback share. An amount of 10000 with
		// cashBackAmount 2000 gives amountAuth 12000 and amountOther 2000. The sum is a plain long
		// addition with no range check.
		Transaction aTrx = new Transaction(Function.PURCHASEWITHCASHBACK);
		aTrx.currency = currency;
		aTrx.amountAuth = amount + cashBackAmount;
		aTrx.amountOther = cashBackAmount;
		return aTrx;
	}

	public static Transaction createGiro(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		Transaction aTrx = new Transaction(Function.GIRO);
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createDeposit(Currency currency, long amount, String[] recPostalBanking,
			boolean multiCurrencyTrxAccepted) {
		// The postal banking array is stored as passed. constructRequestTLV sends its first three
		// rows and pads missing or null rows with empty strings.
		Transaction aTrx = new Transaction(Function.DEPOSIT);
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.recPostalBanking = recPostalBanking;
		return aTrx;
	}

	public static Transaction createCombinedTransaction(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		Transaction aTrx = new Transaction(Function.COMBINEDTRANSACTION);
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	public static Transaction createAccountInquiry() {
		// Sets no currency or amount, so the request leaves out the currency tag and sends an
		// amountAuth of 0.
		return new Transaction(Function.ACCOUNTINQUIRY);
	}

	public static Transaction createClientIdRequest() {
		return new Transaction(Function.CLIENTIDREQUEST);
	}

	public static Transaction createAuthorizationCredit(Currency currency, long amount, boolean multiCurrencyTrxAccepted) {
		Transaction aTrx = new Transaction(Function.AUTHORIZATIONCREDIT);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		return aTrx;
	}

	public static Transaction createAuthorizationDeposit(Currency currency, long amount, String recPostalBanking[],
			boolean multiCurrencyTrxAccepted) {
		Transaction aTrx = new Transaction(Function.AUTHORIZATIONDEPOSIT);
		aTrx.multiCurrencyFlag = multiCurrencyTrxAccepted;
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		aTrx.recPostalBanking = recPostalBanking;
		return aTrx;
	}

	public static Transaction createActivateCard() {
		// Like the other amount-less factories, the request carries the function code and the
		// default flags only.
		return new Transaction(Function.ACTIVATECARD);
	}

	public static Transaction createLoadCard(Currency currency, long amount) {
		Transaction aTrx = new Transaction(Function.LOAD);
		aTrx.amountAuth = amount;
		aTrx.currency = currency;
		return aTrx;
	}

	/**
	 * Package-private, so callers outside the package go through the static factories. The status
	 * starts at NEW, which is the state the guarded setters check for.
	 */
	Transaction(Function trxFunc) {
		transactionFunction = trxFunc;
		partialApprovalCap = Device.getPartialApprovalAllowed();
		this.transactionStatus = Status.NEW;
	}

	Transaction() {
		// Defaults to PURCHASE with no amount or currency, the same state createPurchase starts
		// from before it assigns those.
		transactionFunction = Function.PURCHASE;
		partialApprovalCap = Device.getPartialApprovalAllowed();
		this.transactionStatus = Status.NEW;
	}

	@Override
	public String toString() {
		// Builds one "name:value" line per field for debug output. ecrSequence and trxSeqCounter
		// show the values shared by all instances. The request-flag line appears only when a flag
		// is set.
		String ret = "";
		ret += "functionCode:" + transactionFunction.name();
		ret += "\n";
		ret += "transactionStatus:" + transactionStatus.name();
		ret += "\n";
		ret += "aid:" + Conversions.byteArrayToHexString(aid);
		ret += "\n";
		ret += "account number:" + accountNumber;
		ret += "\n";
		ret += "amountAuth:" + amountAuth;
		ret += "\n";
		ret += "amountOther:" + amountOther;
		ret += "\n";
		ret += "amountFinal:" + amountFinal;
		ret += "\n";
		ret += "tipAmt:" + getTimpAmt();
		ret += "\n";
		ret += "amountAvail:" + amountAvail;
		ret += "\n";
		ret += "amountAvailCurrC:" + amountAvailCurrC;
		ret += "\n";
		ret += "appExpDate:" + appExpDate;
		ret += "\n";
		ret += "appPAN:" + appPAN;
		ret += "\n";
		ret += "appPanEnc:" + appPANEnc;
		ret += "\n";
		ret += "attendantText:" + attendantText;
		ret += "\n";
		ret += "authCode:" + authCode;
		ret += "\n";
		ret += "brand:" + brand;
		ret += "\n";
		ret += "cardholderText:" + cardholderText;
		ret += "\n";
		ret += "currency:" + currency;
		ret += "\n";
		ret += "clientIdentifier:" + clientIdentifier;
		ret += "\n";
		ret += "ecrSequence:" + ecrSequence;
		ret += "\n";
		ret += "eSign:" + esign;
		ret += "\n";
		ret += "idFlag:" + idFlag;
		ret += "\n";
		ret += "multiCurrencyFlag:" + multiCurrencyFlag;
		ret += "\n";
		ret += "posEntryMode:" + posEntryMode;
		ret += "\n";
		ret += "track2:" + track2;
		ret += "\n";
		ret += "track3:" + track3;
		ret += "\n";
		ret += "trxTime:" + trxTime;
		ret += "\n";
		ret += "trxRefNum:" + trxRefNum;
		ret += "\n";
		ret += "trxSeqCounter:" + trxSeqCounter;
		ret += "\n";
		ret += "trxSeqNr:" + trxSeqCnt;
		ret += "\n";
		ret += "voicePhone:" + voicePhone;
		ret += "\n";
		ret += "authRespCode:" + authRespCode;
		ret += "\n";
		ret += "authResult:" + authResult;
		ret += "\n";
		// getCVMResults() is null until a response carries CVM results, and then prints through
		// CVMResults.toString.
		ret += "CVM:" + getCVMResults();
		ret += "\n";
		ret += "isCUPTransaction:" + isCUPTransaction();
		ret += "\n";
		ret += "extendedResult:" + getExtendedTransactionResult();
		ret += "\n";
		ret += "partiallyApproved: " + isPartiallyApproved;
		ret += "\n";
		ret += "amountRemaining: " + amountRemaining;
		ret += "\n";
		ret += "surrogate PAN: " + Conversions.byteArrayToHexString(surrogatePAN, " ");
		ret += "\n";

		if (trxReqFlags != null) {
			ret += "transaction request flag: " + trxReqFlags.getCode();
			ret += "\n";
		}

		if (confirmed == null) {
			ret += "internal confirmed status: " + "NULL";
		} else {
			ret += "internal confirmed status: " + confirmed;
		}
		ret += "\n";

		return ret.toString();
	}

	// ************************ Public interface ***********************/

	public final Status getTransactionStatus() {
		return transactionStatus;
	}

	/**
	 * Status of a Transaction
	 *
	 */
	final void setTransactionStatus(Status value) {
		// ecrSequence only grows when moving from a null status to NEW. The constructors already
		// set NEW, so this happens only after a response carried a TrxResult code that
		// Status.getByCode could not map.
		if(this.transactionStatus == null && value == Status.NEW)
			ecrSequence++;
		this.transactionStatus = value;
	}

	/** Application Identifier */
	public final String getAid() {
		// The AID bytes from the last response as one hex string with no separator. aid is set
		// back to null at the start of every response.
		return Conversions.byteArrayToHexString(aid, "");
	}

	/** Account number */
	public final String getAccountNumber() {
		return accountNumber;
	}

	/** Transaction amount */
	public final long getAmountAuth() {
		return amountAuth;
	}

	public final void setAmountAuth(long value) {
		amountAuth = value;
	}

	/** Amount, Other */
	public final long getAmountOther() {
		return amountOther;
	}

	public final void setAmountOther(long value) {
		amountOther = value;
	}

	/**
	 * Actual available amount on the card account; expressed in center currency
	 */
	public final long getAmountAvail() {
		return amountAvail;
	}

	/** CVC2 */
	public final void setCVC2(String value) throws KITExceptionInvalidArgument {
		// CVC2 has no getter. It only reaches the request for a manually entered PAN when
		// appExpDate is also set.
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot change CVC2 when transaction not in NEW Status");
		CVC2 = value;
	}

	/** TrxSeqNr */
	public final int getTrxSeqCnt() {
		return trxSeqCnt;
	}

	/** TrxSeqNr */
	public final void setTrxSeqCnt(int value) throws KITExceptionInvalidArgument {
		// Refuses exactly one case: status APPROVED with a function other than
		// AUTHORIZATIONPURCHASE. In every other combination the value is taken. For an approved
		// AUTHORIZATIONPURCHASE, this number is what confirm sends back. It has to be set after
		// the response, because a response resets trxSeqCnt to 0 before parsing.
		if (transactionStatus == (Status.APPROVED) && (transactionFunction != Function.AUTHORIZATIONPURCHASE))
			throw new KITExceptionInvalidArgument("TrxSeqCnt can only be set when confirming authorization purchase transaction");
		trxSeqCnt = value;
	}

	/**
	 * Currency in which actual available amount is expressed
	 */
	public final Currency getAmountAvailCurrC() {
		return amountAvailCurrC;
	}

	/**
	 * Card expiration date if card, shortly after completion of Final Select.
	 * Format: YYMMDD
	 */
	public final String getAppExpDate() {
		return appExpDate;
	}

	public final void setAppExpDate(Date value) throws KITExceptionInvalidArgument {
		// The Date overload formats instead of parsing, so any Date is accepted and becomes six
		// digits in yyMMdd form.
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot change appExpDate when transaction not in NEW Status");
		_setAppExpDate(value);
	}

	protected final void _setAppExpDate(Date value) {
		// A fresh SimpleDateFormat per call keeps no state shared between calls, since that class
		// is not thread-safe.
		DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		this.appExpDate = dateFormat.format(value);
	}

	/**
	 * User Primary Account Number
	 */
	public final String getAppPAN() {
		return appPAN;
	}

	public final void setAppPAN(String value) throws KITExceptionInvalidArgument {
		// The length check runs before the status check, so a PAN of the wrong length is reported
		// as a length error even when the status is no longer NEW. A 20-character value is
		// rejected; 16 characters pass.
		if (value.length() < 4 || value.length() > 19)
			throw new KITExceptionInvalidArgument("appPAN must be between 4 and 19 characters long");
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot change appPAN when transaction not in NEW Status");
		appPAN = value;
	}

	/**
	 * User Primary Account Number Encrypted
	 */
	public final String getAppPANEnc() {
		return appPANEnc;
	}

	final void setAppPANEnc(String b) {
		appPANEnc = b;
	}

	/**
	 * Surrogate PAN from the transaction response.
	 *
	 */
	public final byte[] getSurrogatePAN() {
		// Returns the array held by this object, which is null until a response carries
		// TAG_SurrogatePAN.
		return surrogatePAN;
	}

	final void setSurrogatePAN(byte[] b) {
		surrogatePAN = b;
	}

	/**
	 * List of Active Surrogate PANs
	 */
	public final CopyOnWriteArrayList<byte[]> getListSurrogatePANs() {
		// Returns the list that constructRequestTLV reads. Adding to it changes what the next
		// request sends, with no status check.
		return listOfSurrogatePANs;
	}

	public final void setListOfSurrogatePANs(CopyOnWriteArrayList<byte[]> value) throws KITExceptionInvalidArgument {
		// Replaces the list reference as a whole; the given list is stored, not copied.
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot set list of Surrogate PANs when Transaction is not in status NEW");
		listOfSurrogatePANs = value;
	}

	/** Application PAN for Printing Attendant Receipt(Truncated or Masked). */
	public final String getAppPANPrtAttendant() {
		return appPANPrtAttendant;
	}

	/** Application PAN for Printing Cardholder Receipt(Truncated or Masked). */
	public final String getAppPANPrtCardholder() {
		return appPANPrtCardholder;
	}

	/** Message to the attendant */
	public final String getAttendantText() {
		return attendantText;
	}

	/** Authorization code */
	public final String getAuthCode() {
		return authCode;
	}

	/** Card Number */
	public final String getCardNumber() {
		return cardNo;
	}

	/** Identifier for the card loyalty program */
	public final String getCardId() {
		return cardId;
	}

	/** Message to the cardholder */
	public final String getCardholderText() {
		return cardholderText;
	}

	/**
	 * Currency in which most transaction amounts shall be expressed, also
	 * amountAuth
	 */
	public final Currency getCurrency() {
		return currency;
	}

	/** Client identifier */
	public final String getClientIdentifier() {
		return clientIdentifier;
	}

	/** System trace audit number */
	public final int getEcrSequence() {
		// Every instance returns the same static value.
		return ecrSequence;
	}

	/** Transaction electronic signature */
	public final byte[] getESign() {
		return esign;
	}

	/** enumeration of Transaction Function Codes */
	public final Function getTransactionFunction() {
		return transactionFunction;
	}

	/**
	 * True: ID required; False: ID not required (Use requires to check if
	 * response (transaction result) exist)
	 */
	public final boolean isIdFlag() {
		return idFlag;
	}

	/** Multi-currency transactions accepted */
	public final boolean isMultiCurrencyFlag() {
		return multiCurrencyFlag;
	}

	/** Is transaction CUP? */
	public final boolean isCUPTransaction() {
		return CUPTrx;
	}

	/** Code indicating how the primary account number was entered */
	public final void setPosEntryMode(PosEntryMode value) throws KITExceptionInvalidArgument {
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot change PosEntryMode when transaction not in NEW Status");
		posEntryMode = value;
	}
	
	/** Code indicating how the primary account number was entered */
	public final PosEntryMode getPosEntryModeEnum() {
		return posEntryMode;
	}

	@Deprecated
	public final int getPosEntryMode() {
		// Returns UNDEFINED when no entry mode is set, otherwise the numeric code, for example 90
		// for POS_ENTRY_MAGSTRIPE.
		if(posEntryMode == null) {
			return UNDEFINED;
		}
		return posEntryMode.getCode();
	}

	/**
	 * @deprecated always returns -1
	 */
	@Deprecated
	public final long getRefNum() {
		return UNDEFINED;
	}

	/**
	 * Track 2 data. SStartSentinel, track2 (PAN, Separator, Additional
	 * Data), SEndSentinel, LRC
	 */
	public final String getTrack2() {
		return track2;
	}

	/** Track 3 data */
	public final String getTrack3() {
		return track3;
	}

	/** Transaction time */
	public final Date getTrxTime() {
		return trxTime;
	}

	/** Original transaction sequence counter/number */
	public final int getTrxSeqCntOri() {
		return trxSeqCntOri;
	}

	/** Unique reference number for reservation initialization/completion */
	public final String getTrxRefNum() {
		return trxRefNum;
	}

	/**
	 * Destination phone number for access code when the function shall not be
	 * performed online
	 */
	public final String getVoicePhone() {
		return voicePhone;
	}

	/** ISO host authorization code (ASCII) */
	public final String getAuthRespCode() {
		return authRespCode;
	}

	/**
	 * Authorization result
	 */
	public final int getAuthResult() {
		return authResult;
	}

	/**
	 * Card brand like VISA, MASTERCARD, AMEX, MAESTRO etc.
	 */
	public final String getBrand() {
		return brand;
	}

	/**
	 * Display name (Application Preferred Name / Customer Ex ID) of a card,
	 * which may be converted to UPPER CASE.
	 */
	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * Reception Postal Banking Credit/Debt Identifier (standard ASCII). These
	 * lines MUST be provided in case of Banking types of GIRO/DEPOSIT/AUTHGIRO
	 * & AUTHORIZATION DEPOSIT .index 0: first row, index 1: second row
	 * respective.
	 */
	public final String[] getRecPostalBanking() {
		return recPostalBanking;
	}

	/**
	 * Reception Postal Banking Credit/Debt Identifier (standard ASCII). These
	 * lines MUST be set for the Banking types of GIRO/DEPOSIT/AUTHGIRO &
	 * AUTHORIZATION DEPOSIT (index 0: first row, index 1: second row
	 * respective)
	 */
	public final void setRecPostalBanking(String[] value) {
		// Has no status check and stores the array as given. Rows past index 2 are never sent.
		recPostalBanking = value;
	}

	/**
	 * Multi-currency transactions accepted. Must be set prior starting a
	 * transaction
	 * 
	 * @deprecated, rather use constructors of Transaction
	 */
	@Deprecated
	public final void setMultiCurrencyFlag(boolean value) {
		// Changes only the byte written into the next request; it has no effect on a transaction
		// already sent.
		multiCurrencyFlag = value;
	}

	/**
	 * @see ExtendedTransactionResult
	 */
	public final ExtendedTransactionResult getExtendedTransactionResult() {
		return trxExtResult;
	}

	/**
	 * returns CVMResults if transaction was EMV transaction
	 * 
	 * @return CVM results or null if card was not chipcard
	 */

	public CVMResults getCVMResults() {
		return cvmResults;
	}

	// ************************ Device interface ***********************/
	final void processTransactionResponse(byte[] data) {
		// Parses one transaction response, a flat sequence of tag-length-value elements read until
		// the data is exhausted. Every case has to consume its element's length and value,
		// including the ones that only log or drop it, because the next readTag starts wherever
		// the previous case stopped. Only the fields reset below are cleared; others, such as
		// brand, authCode or appPAN, keep their earlier value when a response leaves out their
		// tag.
		ByteArrayInputStream myByteArrayInputStream = new ByteArrayInputStream(data);
		int rawTag = -1;
		// Response-derived fields are reset first, so a second response on the same object does
		// not show values from the first when its tags are absent. trxSeqCnt is reset here too, so
		// a number set through setTrxSeqCnt before the response is replaced.
		setAmountAvail(0);
		setIsPartiallyApproved(false);
		setClientIdentifier("");
		setAccountNumber("");
		setAmountAvailCurrC(Currency.Unsupported);
		setIdFlag(false);
		
		loyaltyAcquirerID = UNDEFINED;
		loyaltyResult = LoyaltyResult.UNDEFINED;
		loyaltyResultType = null;
		loyaltyResultMessage = null;
		loyaltyRefNum = "";
		pointsAvailable = UNDEFINED;
		pointsEarned = UNDEFINED;
		pointsRedeemed = UNDEFINED;
		pointsPrevious = UNDEFINED;
		campaigns.clear();
		redemptionItems.clear();
		aid = null;
		trxSeqCnt = 0;
		trxSeqCntOri = 0;

		Tag tag;
		try {
			// On a ByteArrayInputStream, available() is the exact count of unread bytes, so the
			// loop ends exactly at the end of the data.
			while (myByteArrayInputStream.available() > 0) {
				rawTag = EMVDER.readTag(myByteArrayInputStream);
				tag = Tag.getByCode(rawTag);
				switch (tag) {
				case TAG_TrxResult:
					// Status.getByCode maps the value: 0 is APPROVED, 1 DECLINED, 2 REFERRED and 3
					// ABORTED. Any other value yields null.
					long result = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					if(transactionStatus != Status.APPLICATION_ABORTED) // APPLICATION_ABORTED has precedence over values from ECR 
						transactionStatus = Status.getByCode(result);
					break;

				case EMV_TAG_IIN:
					// The IIN value is only read to move past it and is then dropped. The debug
					// line prints device.getIIN() instead.
					EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					Debug.println("IIN:", device.getIIN());
					break;

				case EMV_TAG_TrxDate:
					// The value is treated as decimal digits YYMMDD and taken apart two digits at
					// a time. For 991231: 31 becomes the day, 12 becomes Calendar month 11 because
					// months count from 0, and 99 becomes the year 1999.
					long dateMy = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);

					Calendar myCalendar = Calendar.getInstance();
					myCalendar.setTime(trxTime); // Keep previously read time
					myCalendar.set(Calendar.DAY_OF_MONTH, (int) (dateMy % 100));
					dateMy /= 100;
					myCalendar.set(Calendar.MONTH, (int) (dateMy % 100) - 1);
					dateMy /= 100;
					// two-digit year: up to 70 is 20xx, above is 19xx
					long tmpYY;
					if (dateMy <= 70)
						tmpYY = dateMy + 2000;
					else
						tmpYY = dateMy + 1900;
					myCalendar.set(Calendar.YEAR, (int) (tmpYY));
					trxTime = myCalendar.getTime();
					break;

				case EMV_TAG_TrmID:
					// Read and logged only; the terminal ID is not stored on the transaction.
					Debug.println("Terminal ID", EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream),
							4);
					break;

				case TAG_Brand:
					brand = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					Debug.println("Brand", brand);
					break;

				case TAG_DisplayName:
					displayName = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					Debug.println("Display name", displayName);
					break;

				case EMV_TAG_AcqID:
					// The acquirer ID is read only for the debug log.
					Debug.println("AcqId", String.valueOf(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
					break;

				case EMV_TAG_AID:
					// The AID bytes are kept raw. Their hex form is compared with a fixed prefix,
					// and a match sets CUPTrx. CVM results that appear before the AID tag in the
					// same response are built without the CUP flag.
					aid = EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					String aidCheckCUP = Conversions.byteArrayToHexString(aid, ""); // Check if Transaction is CUP Credit
					if (aidCheckCUP.startsWith("A0000001574460")) {
						this.CUPTrx = true;
					}
					break;

				case EMV_TAG_IssCntryC:
					// The issuer country, account type and transaction type below are likewise
					// read only for the debug log.
					Debug.println("IssCntryC", String.valueOf(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
					break;

				case EMV_TAG_AccountType:
					Debug.println("Account Type", String.valueOf(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
					break;

				case EMV_TAG_TrxType:
					Debug.println("TrxType", String.valueOf(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
					break;

				case EMV_TAG_TrxCurrC:
					// The response currency replaces the request currency. An unknown code becomes
					// Currency.Unsupported.
					currency = Currency.getByCode((int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EMV_TAG_AppExpDate:
					// The number is turned into its decimal string and checked against yyMMdd by
					// the String overload. A parse failure is reported to the device as
					// InvalidValue, and the loop goes on with the next tag.
					String tmpExpDate = String.valueOf(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					try {
						_setAppExpDate(tmpExpDate);
					} catch (KITExceptionInvalidArgument e) {
						device.errorOccured(new Error(Error.Code.InvalidValue, tmpExpDate,
								"transaction.processTransactionResponse.AppExpDate!" + e.getMessage(), UNDEFINED, ""));
					}
					break;

				case EMV_TAG_AppPAN:
					// The PAN bytes are rendered as hex digits. For example, 1234567890123456789F
					// keeps the 19 digits before the F; only a single trailing F is removed.
					appPAN = String.valueOf(Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream),
							myByteArrayInputStream), ""));
					// removing ending 'F' for PAN validation
					if (appPAN.endsWith("F"))
						appPAN = appPAN.substring(0, (appPAN.length() - 1));
					break;

				case EMV_TAG_AmtAuth:
					amountAuth = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EMV_TAG_AmtOther:
					// The Amount, Other value in the response is consumed and dropped, so
					// amountOther keeps the value from the request.
					EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case TAG_TipAmt:
					setTimpAmt(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EMV_TAG_AuthC:
					authCode = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EMV_TAG_POSEntryMode:
					// An unknown entry-mode code becomes POS_ENTRY_UNSPECIFIED.
					posEntryMode = PosEntryMode.getByCode((int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EMV_TAG_TrxSeqCnt:
					// The terminal's sequence number replaces the reset value. For
					// AUTHORIZATIONPURCHASE, confirm echoes this back unless setTrxSeqCnt changes
					// it first.
					trxSeqCnt = (int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EMV_TAG_ARC:
					setAuthRespCode(EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case TAG_VoicePhone:
					voicePhone = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case TAG_TrxRefNum:
					trxRefNum = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case TAG_AttendantText:
					// Line breaks become spaces and the ends are trimmed, so each text reaches the
					// display as one line.
					attendantText = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream).replaceAll("\n", " ").trim();
					break;

				case TAG_CardholderText:
					cardholderText = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream).replaceAll("\n", " ").trim();
					break;

				case TAG_ESignature:
					esign = EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EP2TAG_AuthReslt:
					setAuthResult((int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EP2TAG_TrxSeqCntOri:
					trxSeqCntOri = (int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EP2TAG_AmtAvail:
					setAmountAvail(EMVDER.readInteger(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EP2TAG_AmtRemaining:
					// Overrides the amountRemaining seeded by the purchase, cash advance and
					// reservation factories.
					setAmountRemaining(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EP2TAG_AmtAvailCurrC:
					// An unknown currency code gives Currency.Unsupported, which is also the value
					// set by the reset above.
					setAmountAvailCurrC(Currency.getByCode((int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
					break;

				case EP2TAG_AppPANEnc:
					appPANEnc = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case TAG_SurrogatePAN:
					surrogatePAN = EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_AppPANPrtAttendant:
					this.appPANPrtAttendant = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_AppPANPrtCardholder:
					this.appPANPrtCardholder = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EP2TAG_ClientID:
					setClientIdentifier(EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EP2TAG_AccountNumber:
					setAccountNumber(EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;

				case EP2TAG_IDFlag:
					// Any non-zero value counts as true.
					setIdFlag(EMVDER.readInteger(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream) != 0);
					break;

				case EP2TAG_CardNumber:
					cardNo = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EP2TAG_CardId:
					cardId = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;

				case EMV_TAG_TrxTime:
					// The value is read as HHMMSS. For 143005, 5 becomes the second, 30 the minute
					// and 14 the hour. The date part of trxTime stays as set by the creation time
					// or by a date tag, so the date and time tags can arrive in either order.
					long timeMy = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					Calendar calTime = Calendar.getInstance();
					calTime.setTime(trxTime); // Keep previously read date
					calTime.set(Calendar.SECOND, (int) (timeMy % 100));
					timeMy /= 100;
					calTime.set(Calendar.MINUTE, (int) (timeMy % 100));
					timeMy /= 100;
					calTime.set(Calendar.HOUR_OF_DAY, (int) (timeMy));
					trxTime = calTime.getTime();

					break;

				case EMV_TAG_CVMResults:
					// The CVMResults constructor throws when the value is shorter than three
					// bytes.
					cvmResults = new CVMResults(EMVDER.readValue(
							EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					if (isCUPTransaction()) {
						cvmResults.isCUPTransaction = true;
					}
					break;

				case TAG_TrxResultExtended:
					// A code missing from ExtendedTransactionResult maps to UNSPECIFIED and is
					// logged with its number.
					int extTrxResult = (int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					trxExtResult = ExtendedTransactionResult.getByCode(extTrxResult);
					if (trxExtResult == ExtendedTransactionResult.UNSPECIFIED) {
						Debug.println("UNSPECIFIED Extended TRX result:", String.valueOf(extTrxResult));
					}
					break;

				case TAG_LoyAcqID:
					this.loyaltyAcquirerID = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyReslt:
					this.loyaltyResult = LoyaltyResult.getByCode(EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					break;
				case TAG_LoyRefNum:
					this.loyaltyRefNum = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyResltType:
					this.loyaltyResultType = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyResltMsg:
					this.loyaltyResultMessage = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyPtAvail:
					this.pointsAvailable = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyPtDebit:
					this.pointsDebited = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyPtEarn:
					this.pointsEarned = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyPtRedeem:
					this.pointsRedeemed = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoyPtPrev:
					this.pointsPrevious = EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream);
					break;
				case TAG_LoySetCampaign:
					// The campaign set is a constructed element. Its whole value is read out first
					// and then walked as a separate TLV stream, so the inner reads cannot go past
					// the set into the outer data. Each TAG_LoyCampaign value goes to
					// Campaign.parseTLVData; other inner tags are logged and skipped.
					ByteArrayInputStream ba = new ByteArrayInputStream(EMVDER.readValue(
							EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					while (ba.available() > 0) {
						// rawTag is reused here, so an error reported after this point names the
						// inner tag rather than the set tag.
						rawTag = EMVDER.readTag(ba);
						switch (Tag.getByCode(rawTag)) {
						case TAG_LoyCampaign:
							Campaign campaign = new Campaign();
							campaign.parseTLVData(new ByteArrayInputStream(EMVDER.readValue(EMVDER.readLength(ba), ba)));
							campaigns.add(campaign);
							break;
						default:
							Debug.println(
									"Unsupported tag",
									Conversions.byteArrayToHexString(Conversions.uint32ToBinary(rawTag)) + "="
											+ Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(ba), ba)));
						}
					}
					break;
				case TAG_LoySetRedmpItem:
					// Same nesting as the campaign set, built into RedemptionItem objects.
					ByteArrayInputStream ba2 = new ByteArrayInputStream(EMVDER.readValue(
							EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
					while (ba2.available() > 0) {
						rawTag = EMVDER.readTag(ba2);
						switch (Tag.getByCode(rawTag)) {
						case TAG_LoyRedmpItem:
							RedemptionItem item = new RedemptionItem();
							item.parseTLVData(new ByteArrayInputStream(EMVDER.readValue(EMVDER.readLength(ba2), ba2)));
							this.redemptionItems.add(item);
							break;
						default:
							Debug.println(
									"Unsupported tag",
									Conversions.byteArrayToHexString(Conversions.uint32ToBinary(rawTag)) + "="
											+ Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(ba2), ba2)));
						}
					}
					break;
				default:
					// An unknown tag is still consumed along with its length and value, and logged
					// as hex, so parsing stays aligned with the next element.
					Debug.println("Unsupported tag:",
							Conversions.byteArrayToHexString(Conversions.uint32ToBinary(rawTag)) + ": Value="
									+ Conversions.byteArrayToHexString(EMVDER.readValue(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream)));
				}
			}
		} catch (IOException e) {
			// Either exception stops parsing at the tag held in rawTag. Fields parsed before that
			// tag keep their new values, and the status may already have changed.
			device.errorOccured(Error.Code.FrameCorrupted, "transaction response", "Tag:" + String.valueOf(rawTag));
		}catch (KITException e) {
			device.errorOccured(Error.Code.FrameCorrupted, e.getMessage(), "Tag:" + String.valueOf(rawTag));
		}
	}

	/**
	 * Unlike the Date overload, the String overload checks the text by parsing it, then stores the
	 * original string rather than a reformatted one.
	 */
	public void setAppExpDate(String value) throws KITExceptionInvalidArgument {
		if (transactionStatus != Status.NEW)
			throw new KITExceptionInvalidArgument("Cannot change appExpDate when transaction not in NEW Status");
		_setAppExpDate(value);
	}

	protected void _setAppExpDate(String value) throws KITExceptionInvalidArgument {
		DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		try {
			// parse only needs the text to begin with something it can read as yyMMdd. DateFormat
			// is lenient by default, so out-of-range parts such as month 13 are accepted and roll
			// over.
			dateFormat.parse(value);
		} catch (ParseException e) {
			throw new KITExceptionInvalidArgument(e.getMessage());
		}
		this.appExpDate = value;
	}

	final void processAbortResponse() {
		// An abort response marks the transaction ABORTED unless abort() already set
		// APPLICATION_ABORTED, which takes precedence.
		if(transactionStatus != Status.APPLICATION_ABORTED)
			transactionStatus = Status.ABORTED;
	}

	final void abort() throws KITExceptionInvalidOperation, KITExceptionInvalidArgument {
		// Same as abort(null): a pending transaction is aborted with a plain abort frame that has
		// no TLV body.
		abort(null);
	}

	final void abort(Device.AbortType abortType) throws KITExceptionInvalidOperation, KITExceptionInvalidArgument {

		// An approved transaction is rolled back, a pending one is aborted at the terminal.
		switch (transactionStatus) {
			case APPROVED :
				try {
					// This flag makes the confirmation response caused by this rollback skip
					// onRollbackResponse.
					rollbackCallbackOff = true;
					this.rollback();
				} catch (KITExceptionExecutionInCallback e) {
					//Exception does not matter
				}
				break;
			case PENDING :
				// Without an abort type, the frame goes out with no body. With a type,
				// TAG_TrxAbortFlags is nested inside an ASN1_TAG_Set element.
				if (abortType == null) {
					device.sendFrame(Frame.Type.Abort_transaction_request, true);
				} else {

					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Create TLV Structure
					// Write Type + Length + Value for
					// TrxAbortFlags
					ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
					try {
						// The flags element is written first into its own buffer, so the Set
						// element can be written afterwards with its final length.
						EMVDER.writeElement(Tag.TAG_TrxAbortFlags.getCode(), abortType.getCode(), false, writeBuffer);
						EMVDER.writeElement(Tag.ASN1_TAG_Set.getCode(), writeBuffer.toByteArray(), os);
					} catch (IOException e) {
						throw new KITExceptionInvalidOperation(e.getMessage());
					}
					device.sendFrame(Frame.Type.Abort_transaction_request, os.toByteArray(), true);
				}
				break;
			// Transactions already aborted, declined, referred or new send nothing here; abort
			// only changes their status below.
			case APPLICATION_ABORTED :
			case ABORTED :
				break;
			case DECLINED :
				break;
			case NEW : // Transactions in NEW state can be aborted
				break;
			case REFERRED :
				break;
			default:
				break;
		}

		// Reached for every status unless the rollback above throws KITExceptionInvalidArgument. A
		// swallowed KITExceptionExecutionInCallback still ends here. After abort, even an approved
		// transaction that was rolled back reads APPLICATION_ABORTED, until a confirmation
		// response sets it to ABORTED.
		transactionStatus = Status.APPLICATION_ABORTED;
	}

	public final void commit() throws KITExceptionExecutionInCallback, KITExceptionInvalidArgument {
		// testCallback runs before this method changes any state, and its
		// KITExceptionExecutionInCallback reaches the caller.
		KITDriver.testCallback();
		switch (transactionStatus) {
		case APPROVED:
			// confirmed is set before confirm runs, so processConfirmationResponse knows which
			// callback to fire. Only APPROVED sends anything; every other listed status is only
			// reported through device.errorOccured.
			confirmed = true;
			confirm(confirmed);
			break;
		case PENDING:
		case NEW:
			device.errorOccured(new Error(Error.Code.CommitOnUnrespondedTransaction, getTransactionStatus().name(), "Transaction.commit", UNDEFINED, ""));
			break;
		case ABORTED:
		case APPLICATION_ABORTED:
			device.errorOccured(new Error(Error.Code.CommitOnAbortedTransaction, getTransactionStatus().name(), "Transaction.commit", UNDEFINED, ""));
			break;
		case DECLINED:
			device.errorOccured(new Error(Error.Code.CommitOnDeclinedTransaction, getTransactionStatus().name(), "Transaction.commit", UNDEFINED, ""));
			break;
		case REFERRED:
			device.errorOccured(new Error(Error.Code.CommitOnRollbackedTransaction, getTransactionStatus().name(), "Transaction.commit", UNDEFINED, ""));
			break;
		default:
			break;
		}
	}

	public final void rollback() throws KITExceptionExecutionInCallback, KITExceptionInvalidArgument {
		KITDriver.testCallback();
		switch (transactionStatus) {
		case APPROVED:
			// Only APPROVED sends a negative confirmation. DECLINED, REFERRED and aborted
			// transactions fall to default and do nothing, while commit reports them as errors.
			confirmed = false;
			confirm(confirmed);
			break;
		case PENDING:
		case NEW:
			device.errorOccured(new Error(Error.Code.RollbackOnUnrespondedTransaction, "", "Transaction.rollback", UNDEFINED, ""));
			break;
		default:
			break;
		}
	}

	private final void confirm(boolean accept) throws KITExceptionInvalidArgument {
		// Builds the confirmation body. First comes a Boolean element, 1 for commit and 0 for
		// rollback. For AUTHORIZATIONPURCHASE it is followed by the sequence number and
		// amountFinal; otherwise by amountAuth. Both amounts go under EMV_TAG_TrxAmt.
		ByteArrayOutputStream aStream = new ByteArrayOutputStream();
		try {
			// Write Tag and Length for confirmation response
			EMVDER.writeElement(Tag.ASN1_TAG_Boolean.getCode(), new byte[] { (byte) (accept ? 1 : 0) }, aStream);
			if(this.transactionFunction == Function.AUTHORIZATIONPURCHASE) {
				// These checks throw before anything is sent, so an invalid confirmation puts no
				// frame on the wire. With amountAuth 5000, an amountFinal of 4200 is sent as 4200,
				// while UNDEFINED or 6000 throws.
				if(this.trxSeqCnt < 0)
					throw new KITExceptionInvalidArgument("TrxSeqCnt must be set when confirming Purchase Authorization Transaction");
				EMVDER.writeElement(Tag.EMV_TAG_TrxSeqCnt.getCode(), this.trxSeqCnt, true, aStream);
				if(this.amountFinal < 0)
					throw new KITExceptionInvalidArgument("amountFinal must be set when confirming Purchase Authorization Transaction");
				if(this.amountFinal > this.amountAuth)
					throw new KITExceptionInvalidArgument("amountFinal must be same or smaller as amount authorized in Purchase Authorization Transaction");
				EMVDER.writeElement(Tag.EMV_TAG_TrxAmt.getCode(), this.amountFinal, true, aStream);
			} else {
				// Confirmation carries the authorized amount as EMV_TAG_TrxAmt
				EMVDER.writeElement(Tag.EMV_TAG_TrxAmt.getCode(), this.amountAuth, true, aStream);
			}
		} catch (IOException e) {
			// On a write failure, the stack trace is printed and nothing is sent; confirmed keeps
			// the value its caller gave it.
			e.printStackTrace();
			return;
		}
		device.sendFrame(Frame.Type.Transaction_confirmation_request, aStream.toByteArray(), true);
	}

	/**
	 * Writes the request in a fixed order: function, partial-approval byte, amountAuth, currency,
	 * amountAuth again, then the optional amount other, auth code, reference number and request
	 * flag. After those come the entry-mode data, the multi-currency byte, the postal banking rows
	 * and the surrogate PAN container.
	 */
	private byte[] constructRequestTLV() throws KITExceptionInvalidArgument {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// Request function for ExpressPayment
			EMVDER.writeElement(Tag.TAG_TrxFunction.getCode(), transactionFunction.getCode(), false, stream);

			// PartialApprovalSupport field for ExpressPayment...
			EMVDER.writeElement(Tag.EP2TAG_PartialApprovalCap.getCode(), partialApprovalCap ? new byte[] { 1 } : new byte[] { 0 }, stream);

			// amountAuth
			EMVDER.writeElement(Tag.EMV_TAG_AmtAuth.getCode(), amountAuth, true, stream);

			// Currency
			if(currency!=null){
				// The currency is left out when it is null, as for account inquiry, client ID
				// request and card activation.
				EMVDER.writeElement(Tag.EMV_TAG_TrxCurrC.getCode(), currency.getCode(), true, stream);
			}
			// amountAuth, written a second time
			EMVDER.writeElement(Tag.EMV_TAG_AmtAuth.getCode(), amountAuth, true, stream);

			// amountOther
			if (amountOther!=0)
				EMVDER.writeElement(Tag.EMV_TAG_AmtOther.getCode(), amountOther, true, stream);

			// Authorization Code eg "Voice Referral"
			if (authCode != null)
				EMVDER.writeElement(Tag.EMV_TAG_AuthC.getCode(), authCode, stream);

			// TrxRefNum
			if (trxRefNum != null && !trxRefNum.isEmpty()) {
				EMVDER.writeElement(Tag.TAG_TrxRefNum.getCode(), String.valueOf(trxRefNum), stream);
			}

			// TrxReqFlags
			if (trxReqFlags != null) {
				EMVDER.writeElement(Tag.TAG_TrxReqFlags.getCode(), trxReqFlags.getCode(), false, stream);
			}

			// PosEntryMode
			if (posEntryMode != PosEntryMode.POS_ENTRY_UNSPECIFIED && posEntryMode != null) {
				// Entry-mode data is written only for a set mode other than POS_ENTRY_UNSPECIFIED.
				// Only MANUAL and MAGSTRIPE (code 90) add card data; the other magstripe, chip and
				// contactless modes send the code alone.
				EMVDER.writeElement(Tag.EMV_TAG_POSEntryMode.getCode(), posEntryMode.getCode(), true, stream);

				switch (posEntryMode) {
					case POS_ENTRY_MANUAL :
						// Manual entry requires appPAN and appExpDate and throws otherwise. The
						// expiry string is sent as its Integer.parseInt value, so "991231" becomes
						// 991231. CVC2 follows only when it is set.
						if (appPAN != null) {
							// AppPAN
							EMVDER.writeElement(Tag.EMV_TAG_AppPAN.getCode(), appPAN, true, stream);
							if (appExpDate != null) {
								// AppExpDate
								EMVDER.writeElement(Tag.EMV_TAG_AppExpDate.getCode(), Integer.parseInt(appExpDate), true, stream);
								// CVC2
								if (CVC2 != null)
									EMVDER.writeElement(Tag.TAG_CVC2.getCode(), CVC2, stream);
							} else {
								throw new KITExceptionInvalidArgument("appExpDate is null, while in posEntryMode - MANUAL_ENTRY");
							}
						} else {
							throw new KITExceptionInvalidArgument("appPAN is null, while in posEntryMode - MANUAL_ENTRY");
						}
						break;
					case POS_ENTRY_MAGSTRIPE :
						// At least one track is required. Track 3 is written before track 2, and
						// each is passed through Conversions.bcdArrayToBinaryArray.
						if (track2 != null || track3 != null) {
							// Track3
							if (track3 != null)
								EMVDER.writeElement(Tag.TAG_Track3Data.getCode(), Conversions.bcdArrayToBinaryArray(track3.getBytes()), stream);
							// Track2
							if (track2 != null)
								EMVDER.writeElement(Tag.EMV_TAG_Track2Data.getCode(), Conversions.bcdArrayToBinaryArray(track2.getBytes()), stream);
						} else {
							throw new KITExceptionInvalidArgument("both track2 and track3 are null, while in posEntryMode - MANUAL_ENTRY");
						}
						break;
					default:
						break;
				}
			}
			// MultiCurrencyFlag
			EMVDER.writeElement(Tag.EP2TAG_MultiCurrencyFlag.getCode(), multiCurrencyFlag ? new byte[]{1} : new byte[]{0}, stream);

			// RecPostalBanking
			if (this.recPostalBanking != null) {
				// All three postal banking rows are always sent, nested in one
				// EP2TAG_RecPostalBanking element. A missing or null row goes out as an empty
				// string: {"A", null} sends "A", "" and "". A fourth entry is ignored.
				ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
				for (int i = 0; i < 3; i++) {
					int rawTag = 0;
					switch (i) { // switch for Tag codes
					case 0 :
						rawTag = Tag.EP2TAG_RecPostalBankingLine1.getCode();
						break;
					case 1 :
						rawTag = Tag.EP2TAG_RecPostalBankingLine2.getCode();
						break;
					case 2 :
						rawTag = Tag.EP2TAG_RecPostalBankingLine3.getCode();
						break;
					default:
						break;
					}
					if ((this.recPostalBanking.length > i) && (this.recPostalBanking[i] != null))
						EMVDER.writeElement(rawTag, this.recPostalBanking[i], stream2);
					else
						EMVDER.writeElement(rawTag, "", stream2);
				}
				EMVDER.writeElement(Tag.EP2TAG_RecPostalBanking.getCode(), stream2.toByteArray(), stream);
			}

			// List of surrogate PANs, all nested inside one tag
			Iterator<byte[]> it = listOfSurrogatePANs.iterator();
			// The container tag is written even when the list is empty, so every request carries
			// TAG_ListofActiveSurrogatePANs.
			ByteArrayOutputStream streamListSurrogatePANs = new ByteArrayOutputStream();
			while (it.hasNext()) {
				EMVDER.writeElement(Tag.TAG_SurrogatePAN.getCode(), it.next(), streamListSurrogatePANs);
			}
			EMVDER.writeElement(Tag.TAG_ListofActiveSurrogatePANs.getCode(), streamListSurrogatePANs.toByteArray(), stream);

		} catch (IOException e) {
			// On an IOException, only a debug line is written, and whatever the stream already
			// holds is returned.
			Debug.println("Transaction.constructRequestTLV", e, 1);
		}
		return stream.toByteArray();
	}

	/**
	 * Package-visible entry point. Each call rebuilds the bytes from the current fields, so
	 * changes made between calls show up.
	 */
	byte[] getRequestTLVData() throws KITExceptionInvalidArgument {
		return constructRequestTLV();
	}

	void processConfirmationResponse(byte[] data) {
		// confirmed decides the branch. true fires onCommitResponse without reading the data;
		// false marks the transaction ABORTED and reads three tags; null means no confirmation was
		// requested.
		if( confirmed!=null ) {
			if (confirmed) {
				this.transactionCallbacks.onCommitResponse(this);
			} else {
				// A rolled-back transaction ends as ABORTED, even when abort had set
				// APPLICATION_ABORTED before sending the rollback.
				this.transactionStatus = Status.ABORTED;
				// Read the response only for AttendantText / CardholderText / AuthResult
				ByteArrayInputStream myByteArrayInputStream = new ByteArrayInputStream(data);
				int rawTag = -1;
				Tag tag;
				try {
					while (myByteArrayInputStream.available() > 0) {
						rawTag = EMVDER.readTag(myByteArrayInputStream);
						tag = Tag.getByCode(rawTag);
						switch (tag) {
						case TAG_AttendantText:
							attendantText = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream).replaceAll("\n", " ").trim();
							break;
						case TAG_CardholderText:
							cardholderText = EMVDER.readString(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream).replaceAll("\n", " ").trim();
							break;
						case EP2TAG_AuthReslt:
							setAuthResult((int) EMVDER.readBCD(EMVDER.readLength(myByteArrayInputStream), myByteArrayInputStream));
							break;
						default: // Ignore all the other Tags
						}
					}
				} catch (IOException e) {
					device.errorOccured(Error.Code.FrameCorrupted, "transaction response", "Tag:" + String.valueOf(rawTag));
				}
				
				// Call callback only after retrieving Attendant Text / Cardholder Text
				if( rollbackCallbackOff ) {
					// The flag is used up here, so a later rollback requested by the caller gets
					// its callback again.
					rollbackCallbackOff = false;
				} else {
					this.transactionCallbacks.onRollbackResponse(this);
				}
			}
			// Cleared in both branches, so a second confirmation response without a new request is
			// reported as an error.
			confirmed = null;
		} else {
			device.errorOccured(Error.Code.ConfirmationResponseWithoutConfirmationRequest,
					"processConfirmationResponse",
					"Process Confirmation Response FAILED");
		}
	}

	/**
	 * Must be called before any method that sends frames or reports errors, including after
	 * deserialization, because device is transient. An approved transaction is registered as the
	 * device's last valid and last attempted one. The callbacks always come from the device and
	 * replace any set earlier.
	 */
	public void setDevice(Device device) {
		this.device = device;
		if(getTransactionStatus() == Transaction.Status.APPROVED) {
			device.setLastValidTransaction(this);
			device.setLastAttemptedTransaction(this);
		}
		transactionCallbacks = device.getTransactionCallbacks();
	}

	public Device getDevice() {
		return device;
	}

	private void setAmountAvail(long value) {
		amountAvail = value;
	}

	private void setAmountRemaining(long value) {
		amountRemaining = value;
	}

	public final long getAmountRemaining() {
		return amountRemaining;
	}

	public final long getAmountFinal() {
		return amountFinal;
	}

	/**
	 * No check here. For AUTHORIZATIONPURCHASE, confirm requires 0 <= amountFinal <= amountAuth;
	 * for other functions the value is not sent.
	 */
	public final void setAmountFinal(long amountFinal) {
		this.amountFinal = amountFinal;
	}

	private void setIsPartiallyApproved(boolean value) {
		isPartiallyApproved = value;
	}

	public final boolean getIsPartiallyApproved() {
		return isPartiallyApproved;
	}

	private void setTimpAmt(long value) {
		timpAmt = value;
	}

	public long getTimpAmt() {
		return timpAmt;
	}

	private void setAuthResult(int value) {
		authResult = value;
	}

	private void setAuthRespCode(String value) {
		authRespCode = value;
	}

	private void setClientIdentifier(String value) {
		clientIdentifier = value;
	}

	private void setAccountNumber(String value) {
		accountNumber = value;
	}

	private void setAmountAvailCurrC(Currency value) {
		amountAvailCurrC = value;
	}

	private void setIdFlag(boolean value) {
		idFlag = value;
	}

	
	/**
	 * The loyalty getters return what the latest responses parsed. Whether a value falls back to
	 * UNDEFINED depends on the reset at the start of processTransactionResponse.
	 */
	public long getLoyaltyAcquirerID(){
		return loyaltyAcquirerID;
	}
	public LoyaltyResult getLoyaltyResult(){
		return loyaltyResult;
	}
	public String getLoyaltyResultType(){
		return loyaltyResultType;
	}
	public String getLoyaltyResultMessage(){
		return loyaltyResultMessage;
	}
	public long getPointsAvailable(){
		return pointsAvailable;
	}
	public long getPointsDebited(){
		return pointsDebited;
	}
	public long getPointsEarned(){
		return pointsEarned;
	}
	public long getPointsRedeemed(){
		return pointsRedeemed;
	}
	public long getPointsPrevious(){
		return pointsPrevious;
	}
	/**
	 * Returns the list held by this object, which the next response clears and refills.
	 */
	public ArrayList<Campaign> getCampaigns(){
		return campaigns;
	}
	public String getLoyaltyRefNum(){
		return loyaltyRefNum;
	}
	public ArrayList<RedemptionItem> getRedemptionItems(){
		// Same as getCampaigns: the returned list is cleared and refilled by the next response.
		return redemptionItems;
	}

	/**
	 * Track data sent in a magstripe transaction request
	 * 
	 * @param track2
	 */
	public void setTrack2(String track2) {
		// Sent only when posEntryMode is POS_ENTRY_MAGSTRIPE. There is no status check.
		this.track2 = track2;
	}

	/**
	 * Same rule as setTrack2. In the request, track 3 is written before track 2.
	 */
	public void setTrack3(String track3) {
		this.track3 = track3;
	}


	/**
	 * Bitmask
	 */
	public static enum TransactionRequestFlags {
		/** Customer Display off */
		SILENT((byte)1);

		/**
		 * Only one constant exists, so the byte sent is 1 whenever a flag is set.
		 */
		private byte code;

		TransactionRequestFlags(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}
	}

	/**
	 * Set bitmask for transaction
	 *
	 * @param value
	 */
	public void setTransactionRequestFlag(TransactionRequestFlags value) {
		// Passing null removes TAG_TrxReqFlags from the request.
		trxReqFlags = value;
	}

	/**
	 * Get bitmask for transaction
	 *
	 * @return TransactionRequestFlags
	 */
	public TransactionRequestFlags getTransactionRequestFlag() {
		return trxReqFlags;
	}

	// ************************ Public Types
	/**
	 * The class CVMResults contains the final CVM Result as defined in EMV 4.3.
	 * 
	 *
	 */
	public static class CVMResults {
		/** CVM codes as defined in EMV 4.3 Annex C6 */
		public enum Code {
			/** Fail cardholder verification if this CVM is unsuccessful */
			FAIL_CARDHOLDER_VERIFICATION_IF_THIS_CVM_IS_UNSUCCESSFUL,

			/** Apply succeeding CV RULE if this CVM is unsuccessful */
			APPLY_SUCCEEDING_CV_RULE_IF_THIS_CVM_IS_UNSUCCESSFUL,

			/** Fail CVM processing */
			FAIL_CVM_PROCESSING,

			/** Plaintext PIN verification performed by ICC */
			PLAINTEXT_PIN_VERIFICATION_PERFORMED_BY_ICC,

			/** Enciphered PIN verified online */
			ENCIPHERED_PIN_VERIFIED_ONLINE,

			/** Plaintext PIN verification performed by ICC and signature(paper) */
			PLAINTEXT_PIN_VERIFICATION_PERFORMED_BY_ICC_AND_SIGNATURE,

			/** Enciphered PIN verification performed by ICC */
			ENCIPHERED_PIN_VERIFICATION_PERFORMED_BY_ICC,

			/** Enciphered PIN verification performed by ICC and signature(paper) */
			ENCIPHERED_PIN_VERIFICATION_PERFORMED_BY_ICC_AND_SIGNATURE,

			/** Reserved for future use by the EMV specification */
			RESERVED_FOR_FUTURE_USE_BY_THE_EMV_SPECIFICATION,

			/** Signature (paper) */
			SIGNATURE,

			/** No cvm required */
			NO_CVM_REQUIRED,

			/** Reserved for use by the individual payment systems */
			RESERVED_FOR_USE_BY_THE_INDIVIDUAL_PAYMENT_SYSTEMS,

			/** Reserved for use by the issuer */
			RESERVED_FOR_USE_BY_THE_ISSUER,

			/** No CVM Performed */
			NO_CVM_PERFORMED,

			/** Unknown code */
			UNKNOWN;

			/**
			 * Decodes the first CVM byte into exactly two codes. Bit 0x40 picks the rule for an
			 * unsuccessful CVM, and the low six bits pick the method. 0x5E gives
			 * APPLY_SUCCEEDING_CV_RULE_IF_THIS_CVM_IS_UNSUCCESSFUL and SIGNATURE; 0x02 gives
			 * FAIL_CARDHOLDER_VERIFICATION_IF_THIS_CVM_IS_UNSUCCESSFUL and
			 * ENCIPHERED_PIN_VERIFIED_ONLINE. Bit 0x80 is ignored, and UNKNOWN is never produced.
			 */
			static Code[] getByCode(byte code) { // code is first byte in CVM list
				ArrayList<Code> codes = new ArrayList<Code>();
				if ((code & 0x40) == 0) {
					codes.add(Code.FAIL_CARDHOLDER_VERIFICATION_IF_THIS_CVM_IS_UNSUCCESSFUL);
				} else {
					codes.add(Code.APPLY_SUCCEEDING_CV_RULE_IF_THIS_CVM_IS_UNSUCCESSFUL);
				}
				// After masking, code lies in 0x00..0x3F, and the checks below match each value in
				// that range exactly once.
				code = (byte) (code & 0x3F);
				if (code == 0x00)
					codes.add(Code.FAIL_CVM_PROCESSING);
				if (code == 0x01)
					codes.add(Code.PLAINTEXT_PIN_VERIFICATION_PERFORMED_BY_ICC);
				if (code == 0x02)
					codes.add(Code.ENCIPHERED_PIN_VERIFIED_ONLINE);
				if (code == 0x03)
					codes.add(Code.PLAINTEXT_PIN_VERIFICATION_PERFORMED_BY_ICC_AND_SIGNATURE);
				if (code == 0x04)
					codes.add(Code.ENCIPHERED_PIN_VERIFICATION_PERFORMED_BY_ICC);
				if (code == 0x05)
					codes.add(Code.ENCIPHERED_PIN_VERIFICATION_PERFORMED_BY_ICC_AND_SIGNATURE);
				if (code >= 0x06 && code <= 0x1D)
					codes.add(Code.RESERVED_FOR_FUTURE_USE_BY_THE_EMV_SPECIFICATION);
				if (code == 0x1E)
					codes.add(Code.SIGNATURE);
				if (code == 0x1F)
					codes.add(Code.NO_CVM_REQUIRED);
				if (code >= 0x20 && code <= 0x2F)
					codes.add(Code.RESERVED_FOR_USE_BY_THE_INDIVIDUAL_PAYMENT_SYSTEMS);
				// The issuer range stops below 0x3F because 0x3F alone means NO_CVM_PERFORMED.
				if (code >= 0x30 && code < 0x3F)
					codes.add(Code.RESERVED_FOR_USE_BY_THE_ISSUER);
				if (code == 0x3F)
					codes.add(Code.NO_CVM_PERFORMED);
				return codes.toArray(new CVMResults.Code[codes.size()]);
			}
		}

		/** condition under which CVM was performed */
		public enum Condition {
			/** always */
			ALWAYS((byte) 0x00),

			/** if unattended cash */
			IF_UNATTENDED_CASH((byte) 0x01),

			/** if not manual cash and not purchase with cashback */
			IF_NO_CASH((byte) 0x02),

			/** if terminal supports the CVM */
			IF_SUPPORTED((byte) 0x03),

			/** if manual cash */
			IF_MANUAL_CASH((byte) 0x04),

			/** if purchase with cashback */
			IF_CASHBACK((byte) 0x05),

			/** if transaction is in the application currency and is under value X */
			IF_UNDER_X((byte) 0x6),

			/** if transaction is in the application currency and is over value X */
			IF_OVER_X((byte) 0x7),

			/** if transaction is in the application currency and is under value Y */
			IF_UNDER_Y((byte) 0x8),

			/** if transaction is in the application currency and is over value Y */
			IF_OVER_Y((byte) 0x9),

			/** Undefined */
			RESERVED_FOR_FUTURE_USE((byte) 0x0A),

			/** Reserved for use by the payment systems. Unknown to EP2 */
			RESERVED_BY_PAYMENT_SYSTEMS((byte) 0x0B);

			byte code;

			static Condition getByCode(byte code) {
				// The guard code <= 0x09 lets 0x00..0x09 find their constant; for example, 0x03
				// gives IF_SUPPORTED. Bytes from 0x80 upward are negative here, also pass the
				// guard, match no constant and fall through to the range checks. Bytes 0x0A..0x7F
				// skip the loop and give RESERVED_FOR_FUTURE_USE.
				for (int i = 0; (i < Condition.values().length) && (code <= 0x09); i++) {
					if (Condition.values()[i].code == code) {
						return Condition.values()[i];
					}
				}
				if (code >= 0x0A && code <= 0x7F) {
					return RESERVED_FOR_FUTURE_USE;
				}
				// 0x80..0xFF are negative as signed bytes
				if (code >= (byte) 0x80 && code <= (byte) 0xFF) {
					return RESERVED_BY_PAYMENT_SYSTEMS;
				}
				return RESERVED_FOR_FUTURE_USE;
			}

			byte getCode() {
				return code;
			}

			/**
			 * Codes 0x00..0x09 are stored as given, and any code from 0x0A to 0x7F is stored as
			 * 0x0A.
			 */
			Condition(byte code) {
				if (code <= 0x09) {
					this.code = code;
				} else {
					if (code >= 0x0A && code <= 0x7F) {
						this.code = 0x0A;
					}
					if (code >= (byte) 0x80 && code <= (byte) 0xFF) {
						this.code = 0x0B;
					}
				}
			}
		}

		/** results of CVM */
		public enum Result {
			/** every other value as defined */
			UNKNOWN((byte) 0x0),

			/** CVM failed */
			FAILED((byte) 0x1),

			/** CVM successful */
			SUCCESS((byte) 0x2);

			byte code;

			/**
			 * Returns null for any byte other than 0, 1 or 2, so getResult can be null even though
			 * UNKNOWN exists.
			 */
			static Result getByCode(byte code) {
				for (int i = 0; i < Result.values().length; i++) {
					if (Result.values()[i].code == code) {
						return Result.values()[i];
					}
				}
				return null;
			}

			byte getCode() {
				return code;
			}

			Result(byte code) {
				this.code = code;
			}
		}

		/**
		 * Set by processTransactionResponse when the AID matched. When it is true,
		 * isSignatureVerified reports true whatever the CVM byte says.
		 */
		private boolean isCUPTransaction = false;
		private byte[] bytes = new byte[3];

		/**
		 * Needs at least three bytes, read as method, condition and result in that order. Extra
		 * bytes are kept but never read. The array itself is held, not a copy.
		 */
		CVMResults(byte[] codes) throws KITExceptionInvalidArgument {
			if (codes.length < 3) {
				throw new KITExceptionInvalidArgument("Transaction.CVMResults, codes.length < 3");
			}
			this.bytes = codes;
		}

		/**
		 * gets CVM codes
		 * 
		 * @return CVM codes
		 */
		public Code[] getCodes() {
			return Code.getByCode(this.bytes[0]);
		}

		/**
		 * gets conditions
		 * 
		 * @return Condition
		 */
		public Condition getCondition() {
			return Condition.getByCode(this.bytes[1]);
		}

		/**
		 * gets result of CVM
		 * 
		 * @return CVM result
		 */
		public Result getResult() {
			return Result.getByCode(this.bytes[2]);
		}

		/**
		 * Checks if successful PIN verification was done
		 * 
		 * @return true when successful PIN verification was done
		 */
		public boolean isPINVerified() {
			// Masks off the two rule bits and accepts the PIN methods 0x01..0x05, including the
			// PIN-plus-signature ones. So 0x42 counts, while 0x1E does not.
			byte testCode = (byte) (this.bytes[0] & 0x3F);
			if (testCode >= 0x01 && testCode <= 0x05) {
				return true;
			}
			return false;
		}

		/**
		 * Checks if Signature verification was done
		 * 
		 * @return true when signature verification was done
		 */
		public boolean isSignatureVerified() {
			byte testCode = (byte) (this.bytes[0] & 0x3F);
			// After masking, the signature methods are 0x03, 0x05 and 0x1E. A result flagged as
			// CUP counts as signed whatever the byte holds.
			if (testCode == 0x03 || testCode == 0x05 || testCode == 0x1e || isCUPTransaction) {
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			// getResult may be null and then prints as null. getCondition always returns a
			// constant, so name() has a value to call on.
			return "Condition:" + getCondition().name() + " Get code:" + this.bytes[0] + " Results:" + getResult() + " PIN Verified:"
					+ isPINVerified() + " Signature Verified:" + isSignatureVerified();
		}
	}

	/**
	 * This enumeration lists all pos entry modes.
	 *
	 */
	public static enum PosEntryMode {

		/** POS entry mode unspecified */
		POS_ENTRY_UNSPECIFIED(0),

		/** manual data entry */
		POS_ENTRY_MANUAL(1),

		/** bar code entry */
		POS_ENTRY_BAR_CODE(3),

		/** OCR entry */
		POS_ENTRY_OCR(4),

		/** ICC entry */
		POS_ENTRY_ICC(5),

		/** magstripe (unspecified type of reading) */
		POS_ENTRY_MAGSTRIPE(90),

		/** magstripe (1st unsuccessful IC read) */
		POS_ENTRY_MAGSTRIPE_AFTER_FIRST_UNSUCCESSFUL_IC_READ( 91),

		/** magstripe (after unsuccessful IC read) */
		POS_ENTRY_MAGSTRIPE_AFTER_UNSUCCESSFUL_IC_READ(92),

		/** magstripe (IC read failed) */
		POS_ENTRY_MAGSTRIPE_AFTER_ICC_PROCESSING_FAILED(93),

		/** RFID EMV */
		POS_ENTRY_RFID_EMV(97),

		/** RFID magstripe */
		POS_ENTRY_RFID_MAGSTRIPE(98),

		;

		int code;

		/**
		 * Linear search. An unknown code falls back to POS_ENTRY_UNSPECIFIED, which
		 * constructRequestTLV treats as no entry mode at all.
		 */
		static PosEntryMode getByCode(int code) {
			for (int i = 0; i < PosEntryMode.values().length; i++) {
				if (PosEntryMode.values()[i].code == code) {
					return PosEntryMode.values()[i];
				}
			}
			return POS_ENTRY_UNSPECIFIED;
		}

		int getCode() {
			return code;
		}

		PosEntryMode(int code) {
			this.code = code;
		}
	}

	/**
	 * Extended transaction result codes.
	 *
	 */
	public static enum ExtendedTransactionResult {
		/**
		 * Returned by getByCode for any code not listed here.
		 */
		UNSPECIFIED(-1),
		TRX_RESULT_APPROVED(0),
		TRX_RESULT_APPROVED_EP2_ONLINE(100),
		TRX_RESULT_APPROVED_EP2_ONLINE_DUPLICATE_OPERATION(101),
		TRX_RESULT_APPROVED_EP2_ONLINE_ORIGN_RES_DATA_INCLUDED(110),
		TRX_RESULT_DECLINED_EMV_FIRST_TAA(2000),
		TRX_RESULT_DECLINED_EMV_FIRST_CAA(2001),
		TRX_RESULT_DECLINED_EMV_SECOND_TAA(2002),
		TRX_RESULT_DECLINED_EMV_SECOND_CAA(2003),
		TRX_RESULT_DECLINED_EMV_CDA_FAILED_FIRST_CAA_TC(2006),
		TRX_RESULT_DECLINED_EMV_CDA_FAILED_FIRST_CAA_ARQC(2007),
		TRX_RESULT_DECLINED_EMV_CDA_FAILED_SECOND_CAA(2008),
		TRX_RESULT_DECLINED_EMV_HIGHER_CRYPTOGRAM_TYPE_SECOND_CAA(2010),
		TRX_RESULT_DECLINED_EMV_ARQC_SECOND_CAA(2011),
		TRX_RESULT_DECLINED_EMV_AAR_SECOND_CAA(2012),
		TRX_RESULT_DECLINED_EP2_FIRST_TAA(2100),
		TRX_RESULT_DECLINED_EP2_SECOND_TAA(2101),
		TRX_RESULT_DECLINED_EP2_ONLINE_GENERIC(2200),
		TRX_RESULT_DECLINED_EP2_ONLINE_CARD_ERROR(2201),
		TRX_RESULT_DECLINED_EP2_ONLINE_CARD_EXPIRED(2202),
		TRX_RESULT_DECLINED_EP2_ONLINE_CARD_UNKNOWN(2203),
		TRX_RESULT_DECLINED_EP2_ONLINE_DUPLICATE_TRX(2204),
		TRX_RESULT_DECLINED_EP2_ONLINE_FUNDS_TOO_LOW(2205),
		TRX_RESULT_DECLINED_EP2_ONLINE_AMT_INVALID(2206),
		TRX_RESULT_DECLINED_EP2_ONLINE_TRX_INVALID(2207),
		TRX_RESULT_DECLINED_EP2_ONLINE_PIN_INCORRECT(2208),
		TRX_RESULT_DECLINED_EP2_ONLINE_SYSTEM_ERROR(2209),
		TRX_RESULT_DECLINED_EP2_ONLINE_TRX_REPETITION(2210),
		TRX_RESULT_DECLINED_EP2_ONLINE_TRY_LATER(2211),
		TRX_RESULT_DECLINED_EP2_ONLINE_WITHDRAWAL_AMT_EXCEEDED(2212),
		TRX_RESULT_DECLINED_EP2_ONLINE_WITHDRAWAL_FREQ_EXCEEDED(2213),
		TRX_RESULT_DECLINED_EP2_ONLINE_PIN_TRIES_EXCEEDED(2214),
		TRX_RESULT_DECLINED_EP2_ONLINE_CARD_BLOCKED(2215),
		TRX_RESULT_DECLINED_EP2_ONLINE_PIN_MANDATORY(2216),
		TRX_RESULT_DECLINED_EP2_CASHBACK_AMOUNT_EXCEEDED(2217),
		TRX_RESULT_DECLINED_EP2_CASHBACK_NOT_ALLOWED(2218),
		TRX_RESULT_DECLINED_EP2_ONLINE_REFERRAL(2300),
		TRX_RESULT_DECLINED_EP2_ONLINE_REFERRAL_WRONG_AUTH_CODE(2301),
		TRX_RESULT_DECLINED_EP2_ONLINE_REFERRAL_WRONG_AMT_AUTH(2302),
		TRX_RESULT_DECLINED_EP2_ONLINE_REFERRAL_OTHER(2303),
		TRX_RESULT_DECLINED_EP2_ONLINE_CAPTURE_CARD(2400),
		TRX_RESULT_DECLINED_EP2_ONLINE_CAPTURE_CARD_INFO_TO_CLIENT(2401),
		TRX_RESULT_DECLINED_EP2_ONLINE_CAPTURE_CARD_ORDER_TO_CLIENT(2402),
		TRX_RESULT_DECLINED_EP2_ONLINE_CAPTURE_CARD_TIMEOUT_REMOVING_CARD(2403),
		TRX_RESULT_ABORTED_CARD_REMOVED(10000),
		TRX_RESULT_ABORTED_EXTERNAL(10001),
		TRX_RESULT_ABORTED_STOP_BY_CARDHOLDER(10002),
		TRX_RESULT_ABORTED_STOP_BY_ATTENDANT(10003),
		TRX_RESULT_ABORTED_CARDHOLDER_NOT_READY(10004),
		TRX_RESULT_ABORTED_ATTENDANT_NOT_READY(10005),
		TRX_RESULT_ABORTED_CARD_NOT_READABLE(10006),
		TRX_RESULT_ABORTED_INVALID_TRANSACTION_REQUEST(10007),
		TRX_RESULT_ABORTED_FUNCTION_NOT_SUPPORTED(10008),
		TRX_RESULT_ABORTED_FALLBACK_TO_MAGSTRIPE_FAILED(10009),
		TRX_RESULT_ABORTED_CARD_UNKNOWN(10010),
		TRX_RESULT_ABORTED_NOT_CONFIRMED_BY_ECR(10011),
		TRX_RESULT_ABORTED_REVERSAL_NOT_POSSIBLE(10012),
		TRX_RESULT_ABORTED_ECR_CONFIRMATION_FAILED(10013),
		TRX_RESULT_ABORTED_MATCHED_SURROGATE_PAN(10014),
		TRX_RESULT_ABORTED_UNEXPECTED_ERROR(10999),
		TRX_RESULT_ABORTED_EMV_APP_CONFIRMATION_NOT_SUPPORTED(11000),
		TRX_RESULT_ABORTED_EMV_APP_CONFIRMATION(11001),
		TRX_RESULT_ABORTED_EMV_PIN_ENTRY(11002),
		TRX_RESULT_ABORTED_EMV_CARDHOLDER_NOT_READY(11004),
		TRX_RESULT_ABORTED_EMV_INVALID_TRX_REQ(11006),
		TRX_RESULT_ABORTED_EMV_INVALID_APP_CONFIG_DATA(11007),
		TRX_RESULT_ABORTED_EMV_CARD_BLOCKED(11008),
		TRX_RESULT_ABORTED_EMV_APP_BLOCKED(11009),
		TRX_RESULT_ABORTED_EMV_APP_NOT_SUPPORTED(11010),
		TRX_RESULT_ABORTED_EMV_CONDITIONS_OF_USE_NOT_SATISFIED(11011),
		TRX_RESULT_ABORTED_EMV_SERVICE_NOT_ALLOWED_FIRST_CAA(11012),
		TRX_RESULT_ABORTED_EMV_SERVICE_NOT_ALLOWED_SECOND_CAA(11013),
		TRX_RESULT_ABORTED_EMV_IO_ERROR(11014),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_FINAL_SELECT(11015),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_GPO(11016),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_READ_APP_DATA(11017),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_CAA(11018),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_INT_AUTH(11019),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_VERIFY(11020),
		TRX_RESULT_ABORTED_EMV_MANDATORY_DATA_MISSING(11030),
		TRX_RESULT_ABORTED_EMV_REDUNDANT_PRIMITIVE_OBJECT(11031),
		TRX_RESULT_ABORTED_EMV_MALFORMED_ICC_DATA(11032),
		TRX_RESULT_ABORTED_EMV_HIGHER_CRYPTOGRAM_TYPE(11033),
		TRX_RESULT_ABORTED_EMV_SECURITY_ERROR(11036),
		TRX_RESULT_ABORTED_EMV_AAR_FIRST_CAA(11037),
		TRX_RESULT_ABORTED_EMV_MANDATORY_DATA_MISSING_SECOND_CAA(11038),
		TRX_RESULT_ABORTED_EMV_MALFORMED_ICC_DATA_SECOND_CAA(11039),
		TRX_RESULT_ABORTED_EMV_INVALID_SW1SW2_SECOND_CAA(11040),
		TRX_RESULT_ABORTED_EMV_UNEXPECTED_ERROR(11099),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_NOT_ALLOWED(11101),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_ERROR(11102),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_CURRENCY_NOT_SUPPORTED(11103),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_FATAL_ERROR(11104),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_CARD_INSERTION(11105),
		TRX_RESULT_ABORTED_EMV_CONTACTLESS_AAC_FIRST_CAA(11106),
		TRX_RESULT_ABORTED_EP2_LUHN_CHECK_FAILED(12000),
		TRX_RESULT_ABORTED_EP2_MALFORMED_PAN(12001),
		TRX_RESULT_ABORTED_EP2_MANUAL_PAN_ENTRY_NOT_ALLOWED(12002),
		TRX_RESULT_ABORTED_EP2_INTERNATIONAL_TRX_NOT_ALLOWED(12003),
		TRX_RESULT_ABORTED_EP2_DOMESTIC_TRX_NOT_ALLOWED(12004),
		TRX_RESULT_ABORTED_EP2_CURRENCY_NOT_SUPPORTED(12005),
		TRX_RESULT_ABORTED_EP2_FUNCTION_NOT_SUPPORTED(12006),
		/**
		 * Shares 12006 with the constant above it. getByCode returns the first match in
		 * declaration order, so a response with 12006 yields
		 * TRX_RESULT_ABORTED_EP2_FUNCTION_NOT_SUPPORTED.
		 */
		TRX_RESULT_ABORTED_EP2_MAXIMUM_AMOUNT_EXCEEDED(12006),
		TRX_RESULT_ABORTED_EP2_BELOW_MINIMUM_AMOUNT(12007),
		TRX_RESULT_ABORTED_EP2_DOUBLE_TRANSACTION(12008),
		TRX_RESULT_ABORTED_EP2_MAXIMUM_CASHBACK_AMOUNT_EXCEEDED(12009),
		TRX_RESULT_ABORTED_EP2_BELOW_MINIMUM_CASHBACK_AMOUNT(12010),
		TRX_RESULT_ABORTED_EP2_PURCHASE_AMOUNT_BELOW_MINIMUM_FOR_CASHBACK(12011)

		;

		private int result;

		/**
		 * Scans the constants in declaration order, and the first match wins.
		 */
		static ExtendedTransactionResult getByCode(int result) {
			for (int i = 0; i < ExtendedTransactionResult.values().length; i++) {
				if (ExtendedTransactionResult.values()[i].result == result) {
					return ExtendedTransactionResult.values()[i];
				}
			}
			return UNSPECIFIED;
		}

		ExtendedTransactionResult(int result) {
			this.result = result;
		}

		public int getExtendedTransactionResult() {
			return result;
		}

	}
	/**
	 * This enumeration describes status of a transaction.
	 *
	 */
	public static enum Status {
		/**
		 * transaction approved
		 */
		APPROVED(0),

		/** transaction declined */
		DECLINED(1),

		/** referred for further information (e.g.. GIRO */
		REFERRED(2),

		/** abort */
		ABORTED(3),

		/** New Transaction */
		NEW(-1),

		/** Pending transaction - merchant confirmation needed !!! */
		PENDING(-2),

		/**
		 * Transaction object is in the state, when Transaction was aborted by ECR (stop Transaction function was called) or
		 * by physical card removal
		 * It is not possible to complete the aborted transaction by sending a Complete message from the terminal.
		 * NOTE: this has a precedence over code value set in processTransactionResponse by transaction response from ECR application
		 */
		APPLICATION_ABORTED(-3);

		long code;

		/**
		 * Terminal codes 0..3 map to APPROVED through ABORTED; the negative codes are local
		 * states. Anything unmatched returns null, and processTransactionResponse stores that null
		 * as the status.
		 */
		static Status getByCode(long code) {
			for (int i = 0; i < Status.values().length; i++) {
				if (Status.values()[i].code == code) {
					return Status.values()[i];
				}
			}
			return null;
		}

		long getCode() {
			return code;
		}

		Status(long code) {
			this.code = code;
		}
	}

	/**
	 * This enumeration lists all types of transaction function codes
	 *
	 */
	public static enum Function {
		/** not supported */
		UNSUPPORTED(0x00000000),

		/** PURCHASE */
		PURCHASE(0x00008000),

		/** RESERVATION PURCHASE */
		PURCHASERESERVATION(0x00004000),

		/** TIP */
		TIP(0x00002000),

		/** CASH ADVANCE */
		CASHADVANCE(0x00001000),

		/** CREDIT */
		CREDIT(0x00000800),

		/** PHONE AUTHORIZED */
		PURCHASEPHONEAUTHORIZED(0x00000400),

		/** PURCHASE FORCED ACCEPTANCE */
		PURCHASEFORCEDACCEPTANCE(0x00000200),

		/** PURCHASE PHONE ORDERED */
		PURCHASEPHONEORDERED(0x00000100),

		/**
		 * AUTHORIZATIONPURCHASE (amountFinal must be set before confirming)
		 */
		AUTHORIZATIONPURCHASE(0x00000080),

		/** PURCHASE MAIL ORDERED */
		PURCHASEMAILORDERED(0x00000040),

		/** REVERSAL */
		REVERSAL(0x00000020),

		/** RESERVATION */
		RESERVATION(0x00000010),

		/** RESERVATION ADJUSTMENT */
		RESERVATIONADJUSTMENT(0x00000008),

		/** CONFIRM PHONE AUTHORIZED RESERVATION */
		CONFIRMPHONEAUTHORIZEDRESERVATION(0x00000004),

		/** PURCHASE WITH CASHBACK */
		PURCHASEWITHCASHBACK(0x00000001),

		/** GIRO */
		GIRO(0x00100000),

		/**
		 * COMBINED TRANSACTION (sends number of financial cryptograms in
		 * response)
		 */
		COMBINEDTRANSACTION(0x00080000),
		/** DEPOSIT */
		DEPOSIT(0x00040000),

		/** Account Inquiry */
		ACCOUNTINQUIRY(0x00020000),

		/** Client Identifier Request */
		CLIENTIDREQUEST(0x00010000),

		/** AUTHORIZATION DEPOSIT */
		AUTHORIZATIONDEPOSIT(0x00200000),

		/** AUTHORIZATION CREDIT */
		AUTHORIZATIONCREDIT(0x00400000),

		/** Activate Card */
		ACTIVATECARD(0x00800000),

		/** Load card */
		LOAD(0x01000000);

		private long code;

		/**
		 * Matches exact codes only. A combined bitmask such as 0x00008080 is not a single function
		 * and returns UNSUPPORTED; hasThisFunction is the test for masks.
		 */
		public static Function getByCode(long code) {
			for (int i = 0; i < Function.values().length; i++) {
				if (Function.values()[i].code == code) {
					return Function.values()[i];
				}
			}
			return UNSUPPORTED;
		}

		public long getCode() {
			return code;
		}

		Function(long code) {
			this.code = code;
		}

		/**
		 * True when every bit of this function is set in the mask. 0x00008080 contains PURCHASE
		 * (0x8000) and AUTHORIZATIONPURCHASE (0x80) but not CREDIT (0x800). UNSUPPORTED has code
		 * 0, so it matches every mask.
		 */
		public boolean hasThisFunction(long transactionFunctionBitmask) {
			return ((transactionFunctionBitmask & this.code) == this.code);
		}

	}

	/**
	 * This enumeration lists all currencies
	 *
	 */
	public static enum Currency {
		/** Algeria */
		DZD(12),
		/** Argentina */
		ARS(32),
		/** Australia */
		AUD(36),
		/** Bahamas */
		BSD(44),
		/** Bahrain */
		BHD(48),
		/** Bangladesh */
		BDT(50),
		/** Armenia */
		AMD(51),
		/** Barbados */
		BBD(52),
		/** Bermuda */
		BMD(60),
		/** Bhutan */
		BTN(64),
		/** Bolivia */
		BOB(68),
		/** Botswana */
		BWP(72),
		/** Belize */
		BZD(84),
		/** Solomon Islands */
		SBD(90),
		/** Brunei Darussalam */
		BND(96),
		/** Myanmar */
		MMK(104),
		/** Burundi */
		BIF(108),
		/** Cambodia */
		KHR(116),
		/** Canada */
		CAD(124),
		/** Cape Verde */
		CVE(132),
		/** Cayman Islands */
		KYD(136),
		/** Sri Lanka */
		LKR(144),
		/** Chile */
		CLP(152),
		/** China */
		CNY(156),
		/** Colombia */
		COP(170),
		/** Comoros */
		KMF(174),
		/** Costa Rica */
		CRC(188),
		/** Croatia */
		HRK(191),
		/** Cuba */
		CUP(192),
		/** Cyprus */
		CYP(196),
		/** Czech Republic */
		CZK(203),
		/** Denmark */
		DKK(208),
		/** Dominican Republic */
		DOP(214),
		/** El Salvador */
		SVC(222),
		/** Ethiopia */
		ETB(230),
		/** Eritrea */
		ERN(232),
		/** Estonia */
		EEK(233),
		/** Falkland Islands (Malvinas) */
		FKP(238),
		/** Fiji */
		FJD(242),
		/** Djibouti */
		DJF(262),
		/** Gambia */
		GMD(270),
		/** Ghana */
		GHC(288),
		/** Gibraltar */
		GIP(292),
		/** Guatemala */
		GTQ(320),
		/** Guinea */
		GNF(324),
		/** Guyana */
		GYD(328),
		/** Haiti */
		HTG(332),
		/** Honduras */
		HNL(340),
		/** Hong Kong */
		HKD(344),
		/** Hungary */
		HUF(348),
		/** Iceland */
		ISK(352),
		/** India */
		INR(356),
		/** Indonesia */
		IDR(360),
		/** Iran, Islamic Rep. of */
		IRR(364),
		/** Iraq */
		IQD(368),
		/** Israel */
		ILS(376),
		/** Jamaica */
		JMD(388),
		/** Japan */
		JPY(392),
		/** Kazakstan */
		KZT(398),
		/** Jordan */
		JOD(400),
		/** Kenya */
		KES(404),
		/** North Korea */
		KPW(408),
		/** South Korea */
		KRW(410),
		/** Kuwait */
		KWD(414),
		/** Kyrgyzstan */
		KGS(417),
		/** Lao People's Dem. Rep. */
		LAK(418),
		/** Lebanon */
		LBP(422),
		/** Lesotho */
		LSL(426),
		/** Latvia */
		LVL(428),
		/** Liberia */
		LRD(430),
		/** Libyan Arab Jamahiriya */
		LYD(434),
		/** Lithuania */
		LTL(440),
		/** Macau */
		MOP(446),
		/** Malawi */
		MWK(454),
		/** Malaysia */
		MYR(458),
		/** Maldives */
		MVR(462),
		/** Malta */
		MTL(470),
		/** Mauritania */
		MRO(478),
		/** Mauritius */
		MUR(480),
		/** Mexico */
		MXN(484),
		/** Mongolia */
		MNT(496),
		/** Moldova */
		MDL(498),
		/** Morocco */
		MAD(504),
		/** Oman */
		OMR(512),
		/** Namibia */
		NAD(516),
		/** Nepal */
		NPR(524),
		/** Netherlands Antilles */
		ANG(532),
		/** Aruba */
		AWG(533),
		/** Vanuatu */
		VUV(548),
		/** New Zealand */
		NZD(554),
		/** Nicaragua */
		NIO(558),
		/** Nigeria */
		NGN(566),
		/** Norway */
		NOK(578),
		/** Pakistan */
		PKR(586),
		/** Panama */
		PAB(590),
		/** Papua New Guinea */
		PGK(598),
		/** Paraguay */
		PYG(600),
		/** Peru */
		PEN(604),
		/** Philippines */
		PHP(608),
		/** Guinea- Bissau */
		GWP(624),
		/** Qatar */
		QAR(634),
		/** Romania */
		ROL(642),
		/** Russian Federation */
		RUB(643),
		/** Rwanda */
		RWF(646),
		/** Saint Helena */
		SHP(654),
		/** Sao Tome and Principe */
		STD(678),
		/** Saudi Arabia */
		SAR(682),
		/** Seychelles */
		SCR(690),
		/** Sierra Leone */
		SLL(694),
		/** Singapore */
		SGD(702),
		/** Slovakia */
		SKK(703),
		/** Vietnam */
		VND(704),
		/** Slovenia */
		SIT(705),
		/** Somalia */
		SOS(706),
		/** South Africa */
		ZAR(710),
		/** Zimbabwe */
		ZWD(716),
		/** Lilangeni */
		SZL(748),
		/** Sweden */
		SEK(752),
		/** Switzerland */
		CHF(756),
		/** Syrian Arab Republic */
		SYP(760),
		/** Thailand */
		THB(764),
		/** Tonga */
		TOP(776),
		/** Trinidad and Tobago */
		TTD(780),
		/** United Arab Emirates */
		AED(784),
		/** Tunisia */
		TND(788),
		/** Turkmenistan */
		TMM(795),
		/** Uganda */
		UGX(800),
		/** Macedonia, FYR */
		MKD(807),
		/** Egypt */
		EGP(818),
		/** United Kingdom */
		GBP(826),
		/** Tanzania */
		TZS(834),
		/** United States of America */
		USD(840),
		/** Uruguay */
		UYU(858),
		/** Uzbekistan */
		UZS(860),
		/** Venezuela */
		VEB(862),
		/** Samoa */
		WST(882),
		/** Yemen */
		YER(886),
		/** Zambia */
		ZMK(894),
		/** Taiwan */
		TWD(901),
		/** Sudan */
		SDG(938),
		/** Unidades de Indexadas */
		UYI(940),
		/** Serbia */
		RSD(941),
		/** Mozambique */
		MZN(943),
		/** Azerbaijan */
		AZN(944),
		/** Romania */
		RON(946),
		/** Switzerland--------------Swiss Franc---------------CH---------CHE---------947 */
		CHE(947),
		/** Switzerland--------------Swiss Franc---------------CH---------CHW---------948 */
		CHW(948),
		/** Turkey */
		TRY(949),
		/** Communaut Financire Africaine */
		XAF(950),
		/** East Caribbean */
		XCD(951),
		/** Communaut Financire Africaine */
		XOF(952),
		/** Comptoirs Franais du Pacifique */
		XPF(953),
		/** reserved european composite unit */
		XBA(955),
		/** reserved	---------	European Monetary Unit ---------XBB---------956 */
		XBB(956),
		/**
		 * reserved	---------	European Monetary Unit (E.M.U.-6) ---------XBC---XBC---
		 * -----------957
		 */
		XBC(957),
		/** reserved	---------	European Monetary Unit (E.U.A.-9) ---------XBD---XBD----------958 */
		XBD(958),
		/** reserved - Gold */
		XAU(959),
		/** reserved - Special Drawing Rights */
		XDR(960),
		/** reserved - Silver */
		XAG(961),
		/** reserved - Platinum */
		XPT(962),
		/** reserved - Test only code */
		XTS(963),
		/** reserved - Palladium */
		XPD(964),
		/** Suriname */
		SRD(968),
		/** Malagasy franc */
		MGA(969),
		/** Unidad de Valor Real */
		COU(970),
		/** Afghani */
		AFN(971),
		/** Somoni */
		TJS(972),
		/** Kwanza */
		AOA(973),
		/** Belarussian Ruble */
		BYR(974),
		/** Bulgarian Lev */
		BGN(975),
		/** Congolese Franc */
		CDF(976),
		/** Convertible Marks */
		BAM(977),
		/** Euro */
		EUR(978),
		/** Mexican Unidad de Inversion (UDI) */
		MXV(979),
		/** Ukrainian Hryvnia */
		UAH(980),
		/** Lari */
		GEL(981),
		/** Boliviano Mvdol */
		BOV(984),
		/** Zloty */
		PLN(985),
		/** Brazilian Real */
		BRL(986),
		/** Unidad de Fomento (UF) */
		CLF(990),
		/** US Dollar -USA-US$-840-USS-997  (Next day) */
		USS(997),
		/** Unsupported */
		Unsupported(0x00000000);

		int code;

		/**
		 * Linear search over the numeric currency codes. Any code not listed, including 0, maps to
		 * Unsupported, which is also the reset value for the available-amount currency.
		 */
		public static Currency getByCode(int code) {
			for (int i = 0; i < Currency.values().length; i++) {
				if (Currency.values()[i].code == code) {
					return Currency.values()[i];
				}
			}
			return Unsupported;
		}

		public int getCode() {
			return code;
		}

		Currency(int code) {
			this.code = code;
		}
	}
}
