/*
 * Runs one card payment from the command line: connect, open the shift, buy the amount from the
 * first argument in CHF, commit it only when approved, fetch the last receipt, close the shift and
 * disconnect. The driver reports each result through the two callback objects, and each callback
 * prints its detail and queues its own name in arrived. main makes one request at a time and
 * blocks in await until that request's callback name comes off the queue, so the steps run
 * strictly in order. The transaction field carries the purchase result from its callback to main.
 */
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.solvanor.kit.Device;
import com.solvanor.kit.DeviceCallbacks;
import com.solvanor.kit.DialogResponse;
import com.solvanor.kit.Error;
import com.solvanor.kit.KITDriver;
import com.solvanor.kit.Receipt;
import com.solvanor.kit.Transaction;
import com.solvanor.kit.TransactionCallbacks;

/**
 * Example ECR: connects to the terminal named in the configuration, opens the shift, makes a
 * purchase of the amount given in cents, commits it when approved, prints the receipt, closes the
 * shift and disconnects. Every callback is printed as it arrives.
 * <p>
 * Usage: {@code java -cp target/classes example/PaymentExample.java AMOUNT [CONFIG]}
 */
public class PaymentExample {

	/** Names of the callbacks that arrived, for the main thread to wait on. */
	static final LinkedBlockingQueue<String> arrived = new LinkedBlockingQueue<String>();
	/**
	 * Written by onDoTransactionResponse before that callback queues its name, so main can read it
	 * once await("onDoTransactionResponse") has returned.
	 */
	static Transaction transaction;

	/**
	 * Prints first and queues second, so each callback's line is out before main moves on to the
	 * next step; a null detail prints the bare name.
	 */
	static void arrived(String callback, Object detail) {
		System.out.println("callback " + callback + (detail == null ? "" : ": " + detail));
		arrived.add(callback);
	}

	/** Waits for the callback, failing on an error or when the terminal does not answer. */
	static void await(String callback) throws InterruptedException {
		String name;
		// Other names, such as a status update that arrives mid-step, are dropped until the wanted
		// one comes. Each poll allows a fresh 30 seconds, so the wait has no fixed bound while
		// other callbacks keep arriving.
		do {
			name = arrived.poll(30, TimeUnit.SECONDS);
			// null means 30 seconds passed with nothing queued. Any onError also ends the wait,
			// even one that the current step did not cause.
			if (name == null || name.equals("onError"))
				throw new IllegalStateException("no " + callback + " from the terminal");
		} while (!name.equals(callback));
	}

	public static void main(String[] args) throws Exception {
		// The amount is in cents, so 1250 buys 12.50 CHF. A missing or non-numeric argument stops
		// the program here, before anything connects.
		long amount = Long.parseLong(args[0]);
		KITDriver driver = new KITDriver(new DeviceCallbacks() {
			public void onError(Error err) {
				arrived("onError", err.getErrorCode() + " " + err.getErrorMessage() + " " + err.getNativeMessage());
			}
			public void onConnectResponse() {
				arrived("onConnectResponse", null);
			}
			public void onConfigureResponse() {
				arrived("onConfigureResponse", null);
			}
			public void onDeviceStatusResponse(List<Device.State> states) {
				arrived("onDeviceStatusResponse", states);
			}
			public void onStopUIExclResponse() {
				arrived("onStopUIExclResponse", null);
			}
			public void onStartUIExclResponse() {
				arrived("onStartUIExclResponse", null);
			}
			public void onReceiptResponse(Receipt receipt) {
				arrived("onReceiptResponse", "\n" + receipt.getText());
			}
			public void onOpenShiftResponse() {
				arrived("onOpenShiftResponse", null);
			}
			public void onDoTransactionResponse(Transaction trx) {
				transaction = trx;
				arrived("onDoTransactionResponse", trx.getTransactionStatus() + " " + trx.getAmountAuth() + " "
						+ trx.getCurrency() + " " + trx.getBrand() + " auth code " + trx.getAuthCode());
			}
			public void onDialogResponse(DialogResponse dialogResponse) {
				arrived("onDialogResponse", dialogResponse.getResultString());
			}
			public void onCloseShiftResponse() {
				arrived("onCloseShiftResponse", null);
			}
			public void onFinalBalanceResponse() {
				arrived("onFinalBalanceResponse", null);
			}
			public void onEjectCardResponse() {
				arrived("onEjectCardResponse", null);
			}
			public void onInitializeResponse() {
				arrived("onInitializeResponse", null);
			}
			public void onChangeLanguageSelection(boolean languageChanged) {
				arrived("onChangeLanguageSelection", languageChanged);
			}
		}, new TransactionCallbacks() {
			public void onCommitResponse(Transaction trx) {
				arrived("onCommitResponse", trx.getTransactionStatus());
			}
			public void onRollbackResponse(Transaction trx) {
				arrived("onRollbackResponse", trx.getTransactionStatus());
			}
		}, args.length > 1 ? args[1] : "example/kit.xml");

		Device device = driver.createDevice();
		device.connect();
		await("onConnectResponse");
		System.out.println("terminal " + device.getSerialNo() + " software " + device.getSoftwareVersion());
		device.openShift();
		await("onOpenShiftResponse");
		device.doTransaction(Transaction.createPurchase(Transaction.Currency.CHF, amount));
		await("onDoTransactionResponse");
		// A purchase that is not approved is not committed, but the receipt is still requested
		// below.
		if (transaction.getTransactionStatus() == Transaction.Status.APPROVED) {
			transaction.commit();
			await("onCommitResponse");
		}
		device.requestReceipt(Receipt.ReceiptType.TRANSACTION, Receipt.receiptIDLastAvailable);
		await("onReceiptResponse");
		device.closeShift();
		await("onCloseShiftResponse");
		// Nothing is awaited after disconnect.
		device.disconnect();
	}
}
