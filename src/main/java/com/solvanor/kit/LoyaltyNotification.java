/*
 * Holds the outcome of a loyalty transaction, filled by parseTLVData from a stream of
 * tag-length-value records read through EMVDER. Parsing first resets most fields to sentinels (-1,
 * null, UNDEFINED or Unsupported) and empties both lists, so one object can be reused for a new
 * notification. Scalar tags map straight to fields. The redemption-item and campaign set tags
 * carry nested TLV records, which are handed to RedemptionItem and Campaign parsers and collected
 * into lists. Getters expose the parsed values, and toString renders them for debug output.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Data received as a result of loyalty transaction.
 */
class LoyaltyNotification {
	/**
	 * -1 means no acquirer ID tag was read; parseTLVData puts it back to -1 before each parse, as
	 * it does for the amount and point counters.
	 */
	private long loyaltyAcquirerID = -1;
	private String refNum;
	private long amountAuthorised = -1;
	private byte[] aid;
	private Transaction.Currency currency;
	private int trxSeqCnt;
	private LoyaltyResult loyaltyResult;
	private String loyaltyResultType;
	private String loyaltyResultMessage;
	private long pointsAvailable;
	private long pointsDebited;
	private long pointsEarned;
	private long pointsRedeemed;
	private long pointsPrevious;

	private String trmId;

	/**
	 * Filled from the campaign set record and cleared at the start of each parse; getCampaigns
	 * hands out this same list object, not a copy.
	 */
	private ArrayList<Campaign> campaigns = new ArrayList<Campaign>();

	private ArrayList<RedemptionItem> redemptionItems = new ArrayList<RedemptionItem>();

	/**
	 * @return the trmId
	 */
	public String getLoyaltyTrmId() {
		return trmId;
	}

	protected void setLoyaltyTrmId(String trmId) {
		this.trmId = trmId;
	}

	/**
	 * @return the refNum
	 */
	public String getRefNum() {
		return refNum;
	}

	/**
	 * @param refNum
	 *            the refNum to set
	 */
	void setRefNum(String refNum) {
		this.refNum = refNum;
	}

	/**
	 * @return the campaigns
	 */
	public ArrayList<Campaign> getCampaigns() {
		return campaigns;
	}

	/**
	 * @return the loyaltyAcquirerID
	 */
	public long getLoyaltyAcquirerID() {
		return loyaltyAcquirerID;
	}

	/**
	 * @return the amountAuthorised
	 */
	public long getAmountAuthorised() {
		return amountAuthorised;
	}

	/**
	 * @return the aid
	 */
	public final String getAid() {
		return Conversions.byteArrayToHexString(aid, "");
	}

	/**
	 * @param aid
	 *            the aid
	 */
	private void setAid(byte[] aid) {
		this.aid = aid;
	}

	/**
	 * @return the currency
	 */
	public Transaction.Currency getCurrency() {
		return currency;
	}

	/**
	 * @return the trxSeqCnt
	 */
	public int getTrxSeqCnt() {
		return trxSeqCnt;
	}

	/**
	 * @return the loyaltyResult
	 */
	public LoyaltyResult getLoyaltyResult() {
		return loyaltyResult;
	}

	/**
	 * @return the pointsAvailable
	 */
	public long getPointsAvailable() {
		return pointsAvailable;
	}

	/**
	 * @return the pointsDebited
	 */
	public long getPointsDebited() {
		return pointsDebited;
	}

	/**
	 * @return the pointsEarned
	 */
	public long getPointsEarned() {
		return pointsEarned;
	}

	/**
	 * @return the pointsRedeemed
	 */
	public long getPointsRedeemed() {
		return pointsRedeemed;
	}

	/**
	 * @return the pointsPrevious
	 */
	public long getPointsPrevious() {
		return pointsPrevious;
	}

	/**
	 * Parses loyalty TLV data
	 * 
	 * @param is
	 *            - data for parsing
	 * @return true if success
	 * @throws IOException
	 */
	protected boolean parseTLVData(InputStream is) throws IOException {

		// These resets run before any reading, so tags missing from this stream report sentinels
		// rather than values from an earlier parse; loyaltyResultType and loyaltyResultMessage are
		// not in this list and keep whatever was last assigned.
		amountAuthorised = -1;
		aid = null;
		currency = Transaction.Currency.Unsupported;
		trxSeqCnt = -1;
		loyaltyAcquirerID = -1;
		loyaltyResult = LoyaltyResult.UNDEFINED;
		pointsAvailable = -1;
		pointsDebited = -1;
		pointsEarned = -1;
		pointsRedeemed = -1;
		pointsPrevious = -1;
		setRefNum(null);
		setLoyaltyTrmId(null);
		campaigns.clear();
		redemptionItems.clear();

		// Each pass reads one record (tag, then length, then length bytes of value) and stops when
		// available() reports zero, which for a ByteArrayInputStream is the number of unread
		// bytes.
		while (is.available() > 0) {
			int tag = EMVDER.readTag(is);
			int length = EMVDER.readLength(is);

			// Every case must consume exactly length value bytes so the next readTag starts on a
			// record boundary; that is why even unknown tags read their value.
			Tag curTag = Tag.getByCode(tag);
			switch (curTag) {
				case TAG_LoyAcqID:
					setLoyaltyAcquirerID(EMVDER.readBCD(length, is));
					break;
				case TAG_LoyRefNum:
					setRefNum(EMVDER.readString(length, is));
					break;
				case TAG_LoyReslt:
					loyaltyResult = LoyaltyResult.getByCode(EMVDER.readBCD(length, is));
					break;
				case TAG_LoyResltType:
					loyaltyResultType = EMVDER.readString(length, is);
					break;
				case TAG_LoyResltMsg:
					loyaltyResultMessage = EMVDER.readString(length, is);
					break;
				case EMV_TAG_AmtAuth:
					amountAuthorised = EMVDER.readBCD(length, is);
					break;

				case EMV_TAG_AID:
					setAid(EMVDER.readValue(length, is));
					break;
				case EMV_TAG_TrxCurrC:
					// The currency code is decoded as BCD, narrowed to int, and then looked up in
					// Transaction.Currency.
					currency = Transaction.Currency.getByCode((int) EMVDER.readBCD(length, is));
					break;
				case EMV_TAG_TrxSeqCnt:
					trxSeqCnt = (int) EMVDER.readBCD(length, is);
					break;
				case TAG_LoyPtAvail:
					pointsAvailable = EMVDER.readBCD(length, is);
					break;
				case TAG_LoyPtDebit:
					pointsDebited = EMVDER.readBCD(length, is);
					break;
				case TAG_LoyPtEarn:
					pointsEarned = EMVDER.readBCD(length, is);
					break;
				case TAG_LoyPtRedeem:
					pointsRedeemed = EMVDER.readBCD(length, is);
					break;
				case TAG_LoyPtPrev:
					pointsPrevious = EMVDER.readBCD(length, is);
					break;

				case EMV_TAG_TrmID:
					setLoyaltyTrmId(EMVDER.readString(length, is));
					break;
				// This value is itself a sequence of TLV records; copying it into its own stream
				// makes the inner loop end at the end of the set instead of running on into the
				// outer stream.
				case TAG_LoySetRedmpItem: {
					// here are redemption items - they need additional parsing
					InputStream redmItemStream = new ByteArrayInputStream(EMVDER.readValue(length, is));
					while (redmItemStream.available() > 0) {
						int innerTag = EMVDER.readTag(redmItemStream);
						int innerLength = EMVDER.readLength(redmItemStream);
						switch (Tag.getByCode(innerTag)) {
							case TAG_LoyRedmpItem:
								RedemptionItem ri = new RedemptionItem();
								// Each item gets a separate stream holding only its own value
								// bytes, so RedemptionItem parsing cannot read into the next item.
								ri.parseTLVData(new ByteArrayInputStream(EMVDER.readValue(innerLength, redmItemStream)));
								redemptionItems.add(ri);
								break;
							// An unknown inner tag is consumed and logged with level 4, so the
							// items after it stay aligned.
							default: {
								Debug.println("Unsupported tag:" + curTag.name(), "(" + Conversions.byteArrayToHexString(Conversions.uint32ToBinary(innerTag)) + ")=" + Conversions.byteArrayToHexString(EMVDER.readValue(innerLength, redmItemStream)), 4);
							}
								break;
						}
					}
				}
					break;
				case TAG_LoySetCampaign: {
					// here are campaigns - they need additional parsing
					InputStream campaignStream = new ByteArrayInputStream(EMVDER.readValue(length, is));
					while (campaignStream.available() > 0) {
						int innerTag = EMVDER.readTag(campaignStream);
						int innerLength = EMVDER.readLength(campaignStream);
						switch (Tag.getByCode(innerTag)) {
							case TAG_LoyCampaign:
								Campaign campaign = new Campaign();
								campaign.parseTLVData(new ByteArrayInputStream(EMVDER.readValue(innerLength, campaignStream)));
								campaigns.add(campaign);
								break;
							default: {
								Debug.println("Unsupported tag:" + curTag.name(), "(" + Conversions.byteArrayToHexString(Conversions.uint32ToBinary(innerTag)) + ")=" + Conversions.byteArrayToHexString(EMVDER.readValue(innerLength, campaignStream)), 4);
							}
								break;
						}
					}
				}
					break;
				// Unknown top-level tags are skipped by reading their value, which is logged as
				// hex with the tag code and level 4.
				default: {
					Debug.println("Unsupported tag:" + curTag.name(), "(" + Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + ")=" + Conversions.byteArrayToHexString(EMVDER.readValue(length, is)), 4);
					/* skip tag */
					break;
				}
			}
		}
		// The result is true whenever the method returns normally, so callers learn of read errors
		// only through thrown exceptions.
		return true;
	}

	protected void setLoyaltyAcquirerID(long loyaltyAcquirerID) {
		this.loyaltyAcquirerID = loyaltyAcquirerID;
	}

	@Override
	public String toString() {
		// Builds one name:value line per field, then appends each campaign and redemption item
		// using its own toString, each preceded by a newline.
		String s = "";
		s += "loyalty terminal id:" + trmId;
		s += "\n";
		s += "refNum:" + refNum;
		s += "\n";
		s += "loyaltyAcquirerID:" + loyaltyAcquirerID;
		s += "\n";
		s += "aid:" + Conversions.byteArrayToHexString(aid);
		s += "\n";
		s += "currency:" + currency;
		s += "\n";
		s += "trxSeqCnt:" + trxSeqCnt;
		s += "\n";
		s += "loyaltyReslt:" + loyaltyResult;
		s += "\n";
		s += "loyaltyResltType:" + loyaltyResultType;
		s += "\n";
		s += "loyaltyResultMessage:" + loyaltyResultMessage;
		s += "\n";
		s += "pointsAvailable:" + pointsAvailable;
		s += "\n";
		s += "pointsEarned:" + pointsEarned;
		s += "\n";
		s += "pointsDebited:" + pointsDebited;
		s += "\n";
		s += "pointsRedeemed:" + pointsRedeemed;
		s += "\n";
		s += "pointsPrevious:" + pointsPrevious;
		s += "\n";
		for (Campaign campaign : getCampaigns()) {
			s += "\n" + campaign.toString();
		}
		for (RedemptionItem r : getRedemptionItems())
			s += "\n" + r.toString();
		s += "\n";
		return s;
	}

	/**
	 * @return the redemptionItems
	 */
	public ArrayList<RedemptionItem> getRedemptionItems() {
		return redemptionItems;
	}
}
