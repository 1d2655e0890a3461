package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This class represents a campaign read from TLV data.
 * </p>
 * 
 */
public class Campaign {
	private String id;
	private CampaignType type;
	private String title;
	private String subTitle;
	private String text;
	private String summaryText;
	private RewardType rewardType;
	private String appliedFlag;
	private Transaction.Currency currency;
	private long value, amount, points, price;

	/**
	 * The id of the campaign
	 * @return String id
	 */
	public String getId() {
		return id;
	}

	/**
	 * The id of the campaign. This is stored in the member <i>id</i>. 
	 * @param id campaign id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The type of the campaign {@link CampaignType}. 
	 * @return CampaignType type
	 */	
	public CampaignType getType() {
		return type;
	}

	/**
	 * The type of the campaign. This is stored in the member <i>type</i>. 
	 * @param type {@link CampaignType}
	 */
	public void setType(CampaignType type) {
		this.type = type;
	}

	/**
	 * The title of the campaign
	 * @return String title
	 */	
	public String getTitle() {
		return title;
	}

	/**
	 * The title of the campaign. This is stored in the member <i>title</i>. 
	 * @param title String
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The text of the campaign
	 * @return String text
	 */	
	public String getText() {
		return text;
	}

	/**
	 * The text of the campaign. This is stored in the member <i>text</i>. 
	 * @param text String
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The reward type of the campaign {@link RewardType}
	 * @return RewardType type
	 */	
	public RewardType getRewardType() {
		return rewardType;
	}

	/**
	 * The rewardType of the campaign. This is stored in the member <i>rewardType</i>. 
	 * @param rewardType RewardType
	 */
	public void setRewardType(RewardType rewardType) {
		this.rewardType = rewardType;
	}

	/**
	 * The appliedFlag of the campaign
	 * @return String appliedFlag
	 */	
	public String getAppiedFlagType() {
		return appliedFlag;
	}

	/**
	 * The appliedFlag of the campaign. This is stored in the member <i>appliedFlag</i>. 
	 * @param appliedFlag String appliedFlag
	 */
	public void setAppliedFlag(String appliedFlag) {
		this.appliedFlag = appliedFlag;
	}
	
	/**
	 * the currency of the campaign {@link Transaction.Currency} 
	 * @return currency
	 */
	public Transaction.Currency getCurrency() {
		return currency;
	}

	/**
	 * The currency of the campaign. This is stored in the member <i>currency</i>. 
	 * @param currency {@link Transaction.Currency}
	 */
	public void setCurrency(Transaction.Currency currency) {
		this.currency = currency;
	}

	/**
	 * The value of the campaign
	 * @return value
	 */
	public long getValue() {
		return value;
	}

	/**
	 * The value of the campaign. This is stored in the member <i>value</i>. 
	 * @param value long
	 */
	public void setValue(long value) {
		this.value = value;
	}



	/**
	 * Every field is first reset to its unset marker, so a reused object keeps nothing from an
	 * earlier parse. Strings become null, enums UNDEFINED or Unsupported, and numbers -1. Reading
	 * runs until available() is 0. The method always returns true, and read failures surface as
	 * IOException.
	 */
	protected boolean parseTLVData(InputStream is) throws IOException {
		this.id = null;
		this.type = CampaignType.UNDEFINED;
		this.rewardType = RewardType.UNDEFINED;
		this.appliedFlag = null;
		this.title = null;
		this.subTitle = null;		
		this.summaryText = null;
		this.text = null;
		this.value = -1;
		this.currency = Transaction.Currency.Unsupported;
		this.setAmount(-1);
		this.setPoints(-1);
		this.setValue(-1);
		this.setPrice(-1);
		while(is.available()>0) {
			int tag = EMVDER.readTag(is);
			// The length is read before dispatch, so every branch, including the default, consumes
			// exactly len value bytes and the next tag starts on its boundary.
			int len = EMVDER.readLength(is);
			Tag eTag = Tag.getByCode(tag);
			switch (eTag) {
			case TAG_LoyCampID:
				this.id = EMVDER.readString(len, is);
				break;
			case TAG_LoyCampType:
				// Campaign and reward types arrive as BCD numbers and are mapped through
				// getByCode.
				this.type = CampaignType.getByCode(EMVDER
						.readBCD(len, is));
				break;
			case TAG_LoyCampTitle:
				this.title = EMVDER.readString(len, is);
				break;
			case TAG_LoyCampText:
				this.text = EMVDER.readString(len, is);
				break;
			case TAG_LoyRewardType:
				this.rewardType = RewardType.getByCode(EMVDER
						.readBCD(len, is));
				break;
			case TAG_LoyAppliedFlag:
				this.appliedFlag = EMVDER.readString(len, is);
				break;
			case TAG_LoyCampAmtCurrC:
				// The currency code is sent as BCD digits and narrowed to int before lookup.
				this.currency = Transaction.Currency.getByCode((int) EMVDER
						.readBCD(len, is));
				break;
			case TAG_LoyCampValue:
				// Value, amount and points are BCD numbers. -1 after parsing means the tag was not
				// sent.
				this.value = EMVDER.readBCD(len, is);			
				break;
			case TAG_LoyCampAmt:
				this.setAmount(EMVDER.readBCD(len, is));			
				break;
			case TAG_LoyCampPt:
				this.setPoints(EMVDER.readBCD(len, is));
				break;
			case TAG_LoyCampSubTitle:
				this.setSubTitle(EMVDER.readString(len ,is));
				break;
			
			case TAG_LoyCampSumText:
				this.setSummaryText(EMVDER.readString(len ,is));
				break;
			default:
				// Unhandled tags are logged at level 3, with the tag as four hex bytes and the raw
				// value. Their value is still read, so parsing continues with the next tag.
				Debug.println("Unsupported tag:" + eTag.name() + "(",Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)) + ")="
						+ Conversions.byteArrayToHexString((EMVDER.readValue(len, is))), 3);
			}
		}
		return true;
	}
	/**
	 * Amount and points are not included in this text.
	 */
	@Override
	public String toString() {
		String s="Campaign:\n";
		s += " id:"+ this.id+ "\n";			
		s += " type:"+ this.type+ "\n";			
		s += " campaign title:"+ this.title+ "\n";			
		s += " campaign subtitle:"+ this.subTitle+ "\n";					
		s += " campaign summary text:"+ this.summaryText+ "\n";					
		s += " campaign text:"+ this.text+ "\n";			
		s += " rewardType:"+ this.rewardType+ "\n";			
		s += " appliedFlag:"+ this.appliedFlag+ "\n";			
		s += " campaing currency:"+ this.currency+ "\n";			
		s += " campaign value:"+ this.value+ "\n";
		s += " price:"+ this.price+ "\n";
		return s;
	}
	public long getAmount() {
		return amount;
	}
	public void setAmount(long amount) {
		this.amount = amount;
	}
	public long getPoints() {
		return points;
	}
	public void setPoints(long points) {
		this.points = points;
	}
	public long getPrice() {
		return price;
	}
	public void setPrice(long price) {
		this.price = price;
	}
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	public String getSummaryText() {
		return summaryText;
	}
	public void setSummaryText(String summaryText) {
		this.summaryText = summaryText;
	}
}
