package com.solvanor.kit;

/**
 * Reward type defining how should app pre-select payment basket.  
 */
public enum RewardType {
	/**
	 * Undefined
	 */
	UNDEFINED					(-1),
	/**
	 * Discount from overall prices in percents. The number represent percents 
	 */
	DISCOUNT_PERCENT			(0x01),
	/**
	 * Discount from overall prices. The number represent amount in smallest currency unit (e.g. cents).
	 */
	DISCOUNT_AMOUNT				(0x02),
	/**
	 * Multiplier applied on base coeficient of point calculation for overall order sum when card is used.
	 */
	MULTIPLIER_ON_STANDARD_POINTS	(0x03),
	/**
	 * Additional points added when overall order sum is payed with card.
	 */
	ADDITIONAL_POINTS			(0x04),
	/**
	 * Fixed points added when order is payed with card.
	 */
	FIXED_POINTS				(0x05),
	/**
	 * Free items enabled when card is used as a payment method.
	 */
	FREE_ITEMS					(0x06);
	
	
	/**
	 * Kept as long so it compares directly with the long code passed to getByCode.
	 */
	private long code;
	
	
	/**
	 * Unknown codes give UNDEFINED, never null.
	 */
	public static RewardType getByCode(long code) {
		for (int i=0; i<RewardType.values().length; i++) {
			if (RewardType.values()[i].code == code) {
				return RewardType.values()[i];
			}
		}
		return UNDEFINED;
	}
	
	RewardType(int code) {
		this.code = code;
	}
	
	public long getCode() {
		return code;
	}
}
