package com.solvanor.kit;

public enum LoyaltyResult {
	UNDEFINED(-1),
	TRX_APPROVED(0),
	NO_SUCH_ACCOUNT(13),
	NO_SUCH_CUSTOMER(97),
	SERVICE_NOT_AVAILABLE(200),
	MISSING_AMOUNT(212),
	NO_CUSTOMER_HISTORY_RECORD(700),
	NO_MCT_HISTORY_RECORD(701),
	TRX_DEFITION_NOT_FOUND(50005),
	PROD_TYPE_NOT_DEFINED(50030),
	INVALID_CARD(60001),
	INVALID_MCT_ID(60002),
	INVALID_TRM_ID(60003),
	INVALID_ACQ_ID(60004),
	INVALID_STORE(60006),
	INVALID_MSG_TYPE(60007),
	INVALID_INSTITUTION(60009),
	CARD_EXPIRED(60102),
	DUPLICATE_TRX(60104),
	INSUFFICIENT_POINTS(60105),
	INVALID_CUSTOMER_NUMBER(90920),
	INVALID_INSTITUTION_PWD(90921),
	INVALID_LANGUAGE_CODE(90933),
	;
	
	
	/**
	 * Fixed per constant; an unknown code gives UNDEFINED, which keeps -1.
	 */
	private long code;
	public long getCode() {
		return code;
	}

	/**
	 * Codes come from the BCD-decoded loyalty result tag; an exact match returns the named
	 * constant, e.g. 60105 gives INSUFFICIENT_POINTS.
	 */
	public static LoyaltyResult getByCode(long code) {
		for (int i=0;i<values().length;i++)
			if (values()[i].code==code)
				return values()[i];
		// unknown codes are reported as UNDEFINED; the shared constant is not changed
		return UNDEFINED;
	}
	
	
	LoyaltyResult(int code){
		this.code=code;
	}
	

}
