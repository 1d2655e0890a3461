package com.solvanor.kit;

import java.util.List;

/**
 * <p>
 * This class is a template for device callbacks. Each callback is invoked
 * when the device answers the matching request. The abstract methods must be
 * overridden; the optional ones either do nothing or throw a
 * {@link KITExceptionInvalidOperation} unless they are overridden.
 * </p>
 */

public abstract class DeviceCallbacks implements SocketClientCallbacks{

    /** 
     * Called when the connect request is complete.
     */ 
    public abstract void onConnectResponse();


    /**
     * Called when the configure request is complete.
     */
    public abstract void onConfigureResponse();

    
    /** 
     * Called when the device status request is complete.
     *
     * @param states The detected device states listed in a <i> List<State> </i> object
     * 
     */
    public abstract void onDeviceStatusResponse(List<Device.State> states);


    /**
     * Called when the stop UI exclusive request is complete.
     */
    public abstract void onStopUIExclResponse();

    
    /**
     * Called when the start UI exclusive request is complete.
     */
    public abstract void onStartUIExclResponse();

    
    /**
     * Called when the receipt request is complete.
     * 
     * @param receipt The returned receipt.
     * @throws KITExceptionInvalidOperation if this method is not overridden
     */
    public void onReceiptResponse(Receipt receipt) throws KITExceptionInvalidOperation {
    	// Throws by default, so a ReceiptRequest without an override fails loudly instead of
    	// silently dropping the receipt.
    	throw new KITExceptionInvalidOperation("onReceiptResponse must be implemented if ReceiptRequest was used");
    }

    
    /**
     * Called when the report request is complete.
     *
     * @param report The returned report.
     * @throws KITExceptionInvalidOperation if this method is not overridden
     */
	public void onReportResponse(Report report) throws KITExceptionInvalidOperation {
    	// Same rule as receipts: any client that sends a ReportRequest must override this.
    	throw new KITExceptionInvalidOperation("onReportResponse must be implemented if ReportRequest was used");
	}



    
    /**
     * Called when the open shift request is complete.
     */
    public abstract void onOpenShiftResponse();

    
    /**
     * Called when a transaction is complete.
     * 
     * @param transaction The resulting transaction.
     */
    public abstract void onDoTransactionResponse(Transaction transaction);


    /**
     * Called when a dialog is complete.
     *
     * @param dialogResponse The user input of the dialog.
     */
    public abstract void onDialogResponse(DialogResponse dialogResponse);



    
    /**
     * Called when the close shift request is complete.
     */
	public abstract void onCloseShiftResponse();



    
    /**
     * Called when the final balance request is complete.
     */
	public abstract void onFinalBalanceResponse();



    
    /**
     * Called when the eject card request is complete.
     */
    public abstract void onEjectCardResponse();



	/**
	 * Abstract with no default, so every subclass must handle the initialize answer.
	 */
	public abstract void onInitializeResponse();

	
    /**
     * Called when the language selection of the terminal changes.
     * 
     * @param languageChanged   - true if the language was changed, otherwise false
     */  
	public abstract void onChangeLanguageSelection(boolean languageChanged);



    
    /**
     * Called on a loyalty advice notification. Does nothing unless overridden.
     * 
     * @param loyaltyAdvice The LoyaltyAdvice object from the reader.
     *
     * @see LoyaltyAdvice
     */
	public void onLoyaltyAdviceNotification(LoyaltyAdvice loyaltyAdvice) {
	}


	 /**
     * Called on a loyalty promotion notification. Does nothing unless overridden.
     * 
     * @param loyaltyPromotion The LoyaltyPromotion object from the reader.
     *
     * @see LoyaltyPromotion
     */  
	public void onLoyaltyPromotionNotification(LoyaltyPromotion loyaltyPromotion) {
	}


    
	/**
	 * Throws by default. Clients that start transactions through initTransaction must override
	 * this to receive the TransactionInit.
	 */
	public void onInitTransaction(TransactionInit transactionInit) throws KITExceptionInvalidOperation {
    	throw new KITExceptionInvalidOperation("onInitTransaction must be implemented if initTransaciton was used");
	}

	/**
     * Called when the add to basket request is complete. Does nothing unless overridden.
     */
	public void onAddToBasketResponse() {
	}

    
    /**
     * Called when the clear basket request is complete. Does nothing unless overridden.
     */
	public void onClearBasketResponse() {
	}

	/**
     * Called when the forced eject card request is complete.
     *
     * @throws KITExceptionInvalidOperation if this method is not overridden
     */
	public void onEjectCardForceResponse() throws KITExceptionInvalidOperation {
    	// Throws by default, like the other optional responses tied to one specific request.
    	throw new KITExceptionInvalidOperation("onEjectCardForceResponse must be implemented if EjectCardForced was used");
	}
	/**
     * Called when transaction data needs to be changed.
     * 
     * @param datachanges {@link TransactionDatachange}
     */
	public void onTransactionDatachangeRequest(TransactionDatachange[] datachanges){
		// The default only prints to stderr, whatever the Debug settings, and applies none of the
		// requested changes.
		System.err.println("TransactionDatachangeRequest was triggered but no handling is implemented");
	}
	

	/**
     * Called when a transaction is aborted.
     *
     * @throws KITExceptionInvalidOperation if this method is not overridden
     */
	public void onAbortTransactionResponse() throws KITExceptionInvalidOperation {
    	// Throws by default, so any flow that may abort a transaction needs an override.
    	throw new KITExceptionInvalidOperation("onAbortTransactionResponse must be implemented if transaction is aborted");		
	}

}
