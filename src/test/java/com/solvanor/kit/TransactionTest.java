package com.solvanor.kit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The transaction jobs, through KITDriver, Device and Transaction against the terminal stand-in,
 * and the rules they rest on.
 */
class TransactionTest {

	static final Transaction.Currency CHF = Transaction.Currency.CHF;

	/** A connected session with the shift open and a card that approves up to 10000. */
	static TerminalSession shift() throws Exception {
		return new TerminalSession(10000, null).connect().openShift();
	}

	static Report report(TerminalSession session) throws Exception {
		session.device.requestReport(Report.ReportType.SUM_OF_SHIFT);
		return (Report) session.callbacks.await("onReportResponse");
	}

	@Test
	void purchaseIsApprovedOrDeclined() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction approved = session.transact(Transaction.createPurchase(CHF, 5000));
			assertEquals(Transaction.Status.APPROVED, approved.getTransactionStatus());
			assertEquals(5000, approved.getAmountAuth());
			assertEquals("VISA", approved.getBrand());
			assertEquals(TerminalStandIn.CARD_PAN, approved.getAppPAN());
			assertEquals(TerminalStandIn.CARD_AID, approved.getAid());
			assertEquals(String.format("%06d", 7919), approved.getAuthCode());
			assertEquals(1, approved.getTrxSeqCnt());
			assertTrue(System.currentTimeMillis() - approved.getTrxTime().getTime() < 60000);
			assertTrue(approved.getCVMResults().isPINVerified());
			assertEquals(Transaction.CVMResults.Result.SUCCESS, approved.getCVMResults().getResult());

			Transaction declined = session.transact(Transaction.createPurchase(CHF, 20000));
			assertEquals(Transaction.Status.DECLINED, declined.getTransactionStatus());
			assertEquals(Transaction.ExtendedTransactionResult.TRX_RESULT_DECLINED_EP2_ONLINE_FUNDS_TOO_LOW,
					declined.getExtendedTransactionResult());
			declined.commit();
			// Committing a declined transaction throws nothing here; the refusal comes back as an
			// onError callback.
			assertEquals(Error.Code.CommitOnDeclinedTransaction, ((Error) session.callbacks.await("onError")).getErrorCode());

			assertThrows(KITExceptionInvalidArgument.class, () -> session.device.doTransaction(null));
		}
	}

	@Test
	void otherFactoriesReachTheTerminal() throws Exception {
		try (TerminalSession session = shift()) {
			session.transact(Transaction.createCredit(CHF, 700));
			assertSale(session, Transaction.Function.CREDIT, 700);
			session.transact(Transaction.createReversal());
			assertSale(session, Transaction.Function.REVERSAL, 5);
			session.transact(Transaction.createPurchaseWithCashback(CHF, 1000, 200));
			assertEquals(200, assertSale(session, Transaction.Function.PURCHASEWITHCASHBACK, 1200).amountOther);
			Transaction reservation = session.transact(Transaction.createPurchaseReservation(CHF, 900, "R-17"));
			assertEquals("R-17", assertSale(session, Transaction.Function.PURCHASERESERVATION, 900).refNum);
			assertEquals("R-17", reservation.getTrxRefNum());
			Transaction phone = session.transact(Transaction.createPurchasePhoneAuthorized(CHF, 800, "A1B2C3"));
			assertEquals("A1B2C3", assertSale(session, Transaction.Function.PURCHASEPHONEAUTHORIZED, 800).authCode);
			assertEquals("A1B2C3", phone.getAuthCode());
			session.transact(Transaction.createDeposit(CHF, 600, new String[] { "Line 1", "Line 2" }, false));
			// Two lines go in but three come out: the request carries three postal lines, the
			// missing one sent as an empty string.
			assertArrayEquals(new String[] { "Line 1", "Line 2", "" },
					assertSale(session, Transaction.Function.DEPOSIT, 600).postalLines);
		}
	}

	static TerminalStandIn.Sale assertSale(TerminalSession session, Transaction.Function function, long amount) {
		TerminalStandIn.Sale sale = session.terminal.getLastSale();
		assertEquals(function.getCode(), sale.function);
		assertEquals(amount, sale.amount);
		return sale;
	}

	@Test
	void manualEntrySendsItsCardData() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction manual = Transaction.createPurchase(CHF, 1500);
			manual.setPosEntryMode(Transaction.PosEntryMode.POS_ENTRY_MANUAL);
			manual.setAppPAN("5413330089600010");
			manual.setAppExpDate("291130");
			manual.setCVC2("123");
			assertEquals("5413330089600010", session.transact(manual).getAppPAN());
			TerminalStandIn.Sale sale = session.terminal.getLastSale();
			assertEquals("291130", sale.expiry);
			assertEquals("123", sale.cvc2);

			Transaction withoutPan = Transaction.createPurchase(CHF, 1500);
			withoutPan.setPosEntryMode(Transaction.PosEntryMode.POS_ENTRY_MANUAL);
			// Manual entry without a PAN is refused by doTransaction with an exception.
			assertThrows(KITExceptionInvalidArgument.class, () -> session.device.doTransaction(withoutPan));
		}
	}

	@Test
	void commitAddsToTotalsAndRollbackAborts() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction committed = session.committed(Transaction.createPurchase(CHF, 2500));
			assertEquals(Transaction.Status.APPROVED, committed.getTransactionStatus());
			// The commit added 2500 to the debit total, so entry 0 of the shift report carries
			// that sum.
			assertEquals(2500, report(session).getReportEntries().get(0).getTotalAmount());

			session.transact(Transaction.createPurchase(CHF, 400)).rollback();
			Transaction rolledBack = (Transaction) session.callbacks.await("onRollbackResponse");
			assertEquals(Transaction.Status.ABORTED, rolledBack.getTransactionStatus());
			assertEquals("REVERSED", rolledBack.getAttendantText());
			assertEquals(1, report(session).getReportEntries().get(0).getCount());
		}
	}

	@Test
	void authorizationPurchaseIsConfirmedWithItsFinalAmount() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction authorization = session.transact(Transaction.createAuthorizationPurchase(CHF, 10000));
			// Until a final amount is set, neither commit nor rollback is allowed on an
			// authorization purchase.
			assertThrows(KITExceptionInvalidArgument.class, authorization::commit);
			assertThrows(KITExceptionInvalidArgument.class, authorization::rollback);
			authorization.setAmountFinal(10001);
			// A final amount above the authorized 10000 is refused as well.
			assertThrows(KITExceptionInvalidArgument.class, authorization::commit);
			authorization.setAmountFinal(8500);
			authorization.commit();
			session.callbacks.await("onCommitResponse");
			// The totals hold the final amount 8500 sent with the confirmation, not the authorized
			// 10000.
			assertEquals(8500, report(session).getReportEntries().get(0).getTotalAmount());
		}
	}

	@Test
	void serializedApprovedTransactionCanBeCommitted() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction approved = session.transact(Transaction.createPurchase(CHF, 3000));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(approved);
			// A round trip through Java serialization; the restored copy is given the session's
			// device before it commits.
			Transaction restored = (Transaction) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			restored.setDevice(session.device);
			restored.commit();
			assertSame(restored, session.callbacks.await("onCommitResponse"));
			assertEquals(3000, report(session).getReportEntries().get(0).getTotalAmount());
		}
	}

	@Test
	void abortWhileTheTransactionWaitsAtTheTerminal() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			session.device.setTransactionDatachangeReasons(new TransactionDatachange.Reason[] {
					TransactionDatachange.Reason.MYONE_CARD_DETECTED });
			session.connect().openShift();
			for (Device.AbortType type : new Device.AbortType[] { null, Device.AbortType.SILENT }) {
				session.device.doTransaction(Transaction.createPurchase(CHF, 1000));
				session.callbacks.await("onTransactionDatachangeRequest");
				session.device.abortTransaction(type);
				session.callbacks.await("onAbortTransactionResponse");
				Transaction aborted = (Transaction) session.callbacks.await("onDoTransactionResponse");
				assertEquals(Transaction.Status.APPLICATION_ABORTED, aborted.getTransactionStatus());
				assertEquals(Transaction.Status.ABORTED.getCode(), session.terminal.getLastSale().result);
			}
		}
	}

	@Test
	void abortOfApprovedTransactionRollsBackSilently() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction approved = session.transact(Transaction.createPurchase(CHF, 1000));
			session.device.abortTransaction();
			// frames are handled in order, so the rollback's answer is in once the status is
			session.device.requestDeviceStatus();
			session.callbacks.await("onDeviceStatusResponse");
			assertEquals(Transaction.Status.ABORTED.getCode(), session.terminal.getLastSale().result);
			assertFalse(approved.getTransactionStatus() == Transaction.Status.APPROVED);
			assertEquals(0, session.callbacks.count("onRollbackResponse"));
		}
	}

	@Test
	void confirmationTimeExtension() throws Exception {
		try (TerminalSession session = shift()) {
			Transaction approved = session.transact(Transaction.createPurchase(CHF, 1000));
			// The extension accepts 30 but refuses 31 and -1 with an exception.
			assertThrows(KITExceptionInvalidArgument.class, () -> session.device.requestConfirmationTimeExtension(31));
			assertThrows(KITExceptionInvalidArgument.class, () -> session.device.requestConfirmationTimeExtension(-1));
			session.device.requestConfirmationTimeExtension(30);
			approved.commit();
			session.callbacks.await("onCommitResponse");
			assertEquals(0, session.callbacks.count("onError"));
		}
	}

	@Test
	void initTransactionThenTransaction() throws Exception {
		try (TerminalSession session = shift()) {
			session.device.initTransaction();
			TransactionInit init = (TransactionInit) session.callbacks.await("onInitTransaction");
			assertEquals(TransactionInit.Status.OK, init.getStatus());
			assertEquals(TerminalStandIn.CARD_AID, init.getAID());
			assertEquals(756, init.getAppCurrC());
			assertEquals(Transaction.Status.APPROVED,
					session.transact(Transaction.createPurchase(CHF, 1000)).getTransactionStatus());

			session.device.ejectCard();
			session.callbacks.await("onEjectCardResponse");
			session.device.initTransaction();
			session.device.abortTransaction();
			TransactionInit aborted = (TransactionInit) session.callbacks.await("onInitTransaction");
			assertEquals(TransactionInit.Status.ABORTED, aborted.getStatus());
			assertNull(aborted.getAID());
		}
		try (TerminalSession session = new TerminalSession()) {
			// This session is never connected; the 100 ms limit on waiting for a valid card makes
			// the init end TIMEOUTED.
			TimeoutHashMap quick = new TimeoutHashMap();
			quick.put(TransactionInit.Timeout.INIT_TRX_TO_VALID_CARD, 100);
			Thread[] timer = new Thread[1];
			// The during request captures the thread that delivers the timeout callback, which
			// must then end within 2 s.
			session.callbacks.during("onInitTransaction", argument -> timer[0] = Thread.currentThread());
			// Constructing TransactionInit with the device is enough to get the timeout callback;
			// no initTransaction call is made.
			new TransactionInit(quick, session.device);
			TransactionInit timedOut = (TransactionInit) session.callbacks.await("onInitTransaction");
			assertEquals(TransactionInit.Status.TIMEOUTED, timedOut.getStatus());
			timer[0].join(2000);
			assertFalse(timer[0].isAlive());
		}
	}

	@Test
	void dataChangeReplacesTheAmount() throws Exception {
		try (TerminalSession session = new TerminalSession()) {
			session.device.setTransactionDatachangeReasons(new TransactionDatachange.Reason[] {
					TransactionDatachange.Reason.BONUS_CARD_DETECTED });
			session.connect().openShift();
			Transaction purchase = Transaction.createPurchase(CHF, 5000);
			session.device.doTransaction(purchase);
			TransactionDatachange[] changes = (TransactionDatachange[]) session.callbacks.await("onTransactionDatachangeRequest");
			assertEquals(1, changes.length);
			assertEquals(TransactionDatachange.Reason.BONUS_CARD_DETECTED, changes[0].getReason());
			assertArrayEquals(new byte[] { (byte) TerminalStandIn.CARD_BONUS_BRAND_NUMBER }, changes[0].getReasonData());
			assertSame(purchase, changes[0].getTransaction());
			purchase.setAmountAuth(4500);
			changes[0].response(purchase);
			Transaction done = (Transaction) session.callbacks.await("onDoTransactionResponse");
			assertEquals(Transaction.Status.APPROVED, done.getTransactionStatus());
			assertEquals(4500, done.getAmountAuth());
		}
	}

	@Test
	void basketBringsLoyalty() throws Exception {
		try (TerminalSession session = shift()) {
			session.device.addToBasket(new LoyaltyProductRecord("P-1", "Coffee", 1250));
			session.device.addToBasket(new LoyaltyProductRecord("P-2", "Cake", 800));
			// Each product gets its own response, so two awaits are needed; the basket totals 1250
			// + 800 = 2050.
			session.callbacks.await("onAddToBasketResponse");
			session.callbacks.await("onAddToBasketResponse");
			Transaction purchase = session.transact(Transaction.createPurchase(CHF, 2050));
			LoyaltyPromotion promotion = (LoyaltyPromotion) session.callbacks.await("onLoyaltyPromotionNotification");
			Campaign campaign = promotion.getCampaigns().get(0);
			assertEquals(-1, campaign.getType().getCode());
			assertEquals(RewardType.ADDITIONAL_POINTS, campaign.getRewardType());
			assertEquals(20, campaign.getPoints());
			LoyaltyAdvice advice = (LoyaltyAdvice) session.callbacks.await("onLoyaltyAdviceNotification");
			assertEquals("BASKET-2", advice.getCampaigns().get(0).getId());
			assertEquals(LoyaltyResult.TRX_APPROVED, purchase.getLoyaltyResult());
			assertEquals(20, purchase.getPointsEarned());
			assertEquals(1, purchase.getCampaigns().size());
		}
	}

	@Test
	void terminalErrorsAndRequestsInsideCallbacks() throws Exception {
		try (TerminalSession session = new TerminalSession().connect()) {
			session.device.doTransaction(Transaction.createPurchase(CHF, 1000));
			Error error = (Error) session.callbacks.await("onError");
			assertEquals(Error.Code.DeviceErrorResponse, error.getErrorCode());
			assertEquals(TerminalStandIn.ERROR_SHIFT_CLOSED, error.getNativeStatus());
			assertEquals("shift closed", error.getNativeMessage());
			assertEquals("device:terminal", error.getErrorSource());

			session.openShift();
			// Committing from inside onDoTransactionResponse is refused. record catches the
			// exception and files it under "thrown in onDoTransactionResponse".
			session.callbacks.during("onDoTransactionResponse", transaction -> ((Transaction) transaction).commit());
			session.transact(Transaction.createPurchase(CHF, 1000));
			Exception refused = (Exception) session.callbacks.await("thrown in onDoTransactionResponse");
			assertTrue(refused instanceof KITExceptionExecutionInCallback);
			assertEquals("Method:commit called when callback:onDoTransactionResponse active", refused.getMessage());
		}
	}

	@Test
	void requestTlvWritesOptionalElementsOnlyWhenSet() throws Exception {
		// parse keeps elements in the order read, so this checks both which elements a plain
		// purchase writes and their order. Request flags and the other amount are absent until
		// set.
		Map<Tag, byte[]> plain = TerminalStandIn.parse(Transaction.createPurchase(CHF, 100).getRequestTLVData());
		assertEquals(Arrays.asList(Tag.TAG_TrxFunction, Tag.EP2TAG_PartialApprovalCap, Tag.EMV_TAG_AmtAuth,
				Tag.EMV_TAG_TrxCurrC, Tag.EP2TAG_MultiCurrencyFlag, Tag.TAG_ListofActiveSurrogatePANs),
				Arrays.asList(plain.keySet().toArray()));

		Transaction silent = Transaction.createPurchaseWithCashback(CHF, 100, 20);
		silent.setTransactionRequestFlag(Transaction.TransactionRequestFlags.SILENT);
		Map<Tag, byte[]> flagged = TerminalStandIn.parse(silent.getRequestTLVData());
		// SILENT is written as 1, and the cashback 20 as the BCD byte 0x20.
		assertArrayEquals(new byte[] { 1 }, flagged.get(Tag.TAG_TrxReqFlags));
		assertArrayEquals(new byte[] { 0x20 }, flagged.get(Tag.EMV_TAG_AmtOther));

		Transaction deposit = Transaction.createDeposit(CHF, 100, new String[] { "A" }, true);
		// The postal banking element holds a nested list, so it is parsed a second time; one line
		// given still yields three line elements.
		Map<Tag, byte[]> lines = TerminalStandIn.parse(TerminalStandIn.parse(deposit.getRequestTLVData())
				.get(Tag.EP2TAG_RecPostalBanking));
		assertEquals(3, lines.size());
		assertArrayEquals(new byte[0], lines.get(Tag.EP2TAG_RecPostalBankingLine3));

		Transaction magstripe = Transaction.createPurchase(CHF, 100);
		magstripe.setPosEntryMode(Transaction.PosEntryMode.POS_ENTRY_MAGSTRIPE);
		// Building the request fails for magstripe entry, and for manual entry with a PAN but no
		// expiry date.
		assertThrows(KITExceptionInvalidArgument.class, magstripe::getRequestTLVData);
		Transaction noExpiry = Transaction.createPurchase(CHF, 100);
		noExpiry.setPosEntryMode(Transaction.PosEntryMode.POS_ENTRY_MANUAL);
		noExpiry.setAppPAN("5413330089600010");
		assertThrows(KITExceptionInvalidArgument.class, noExpiry::getRequestTLVData);
	}

	@Test
	void resultCodesDecode() throws Exception {
		// Status.getByCode returns null for an unknown code such as 7. The extended result,
		// loyalty result and reward type tables instead fall back to a value with code -1.
		assertEquals(Transaction.Status.DECLINED, Transaction.Status.getByCode(1));
		assertNull(Transaction.Status.getByCode(7));
		assertEquals(Transaction.ExtendedTransactionResult.TRX_RESULT_ABORTED_CARD_REMOVED,
				Transaction.ExtendedTransactionResult.getByCode(10000));
		Transaction.ExtendedTransactionResult unknown = Transaction.ExtendedTransactionResult.getByCode(4242);
		assertEquals(Transaction.ExtendedTransactionResult.UNSPECIFIED, unknown);
		assertEquals(-1, unknown.getExtendedTransactionResult());
		assertEquals(-1, LoyaltyResult.getByCode(4242).getCode());
		assertEquals(-1, RewardType.getByCode(4242).getCode());

		Transaction.CVMResults pin = new Transaction.CVMResults(new byte[] { 0x42, 0x03, 0x02 });
		assertArrayEquals(new Transaction.CVMResults.Code[] {
				Transaction.CVMResults.Code.APPLY_SUCCEEDING_CV_RULE_IF_THIS_CVM_IS_UNSUCCESSFUL,
				Transaction.CVMResults.Code.ENCIPHERED_PIN_VERIFIED_ONLINE }, pin.getCodes());
		assertEquals(Transaction.CVMResults.Condition.IF_SUPPORTED, pin.getCondition());
		assertTrue(pin.isPINVerified());
		assertFalse(pin.isSignatureVerified());
		Transaction.CVMResults signature = new Transaction.CVMResults(new byte[] { 0x1E, (byte) 0x85, 0x07 });
		assertTrue(signature.isSignatureVerified());
		assertEquals(Transaction.CVMResults.Condition.RESERVED_BY_PAYMENT_SYSTEMS, signature.getCondition());
		assertNull(signature.getResult());
		assertEquals(Transaction.CVMResults.Condition.RESERVED_FOR_FUTURE_USE,
				new Transaction.CVMResults(new byte[] { 0x1F, 0x0C, 0x00 }).getCondition());
		assertThrows(KITExceptionInvalidArgument.class, () -> new Transaction.CVMResults(new byte[2]));
		assertNotNull(pin.toString());
	}
}
