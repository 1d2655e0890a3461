package com.solvanor.kit;

/**
 * Type of a loyalty campaign, as sent by the terminal in TAG_LoyCampType.
 */
public enum CampaignType {
	/**
	 * Undefined; also stands for a code that is not known here.
	 */
	UNDEFINED(-1);

	/**
	 * Kept as long so it compares directly with the long code passed to getByCode.
	 */
	private long code;

	/**
	 * Unknown codes give UNDEFINED, never null.
	 */
	public static CampaignType getByCode(long code) {
		for (int i=0; i<CampaignType.values().length; i++) {
			if (CampaignType.values()[i].code == code) {
				return CampaignType.values()[i];
			}
		}
		return UNDEFINED;
	}

	CampaignType(int code) {
		this.code = code;
	}

	public long getCode() {
		return code;
	}
}
