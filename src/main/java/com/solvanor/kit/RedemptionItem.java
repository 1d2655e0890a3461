/*
 * Fills one redemption item from a stream of tag-length-value elements: product code, description,
 * amount and points. parseTLVData first resets every field, so after parsing a null code or
 * description and an amount or points of -1 mean that element was absent. The same object can be
 * parsed again without keeping earlier values.
 */
package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;

/**
 * Available redemption item descriptor. User can select it and pay for it with loyalty card points.
 */
public class RedemptionItem {
	private String code;
	private long points;
	private long amount;
	private String description;
	
	boolean parseTLVData(InputStream input) throws IOException {
		
		// The reset makes -1 and null mean "not received" and clears values left by an earlier
		// parse.
		setDescription(null);
		setPoints(-1);
		setAmount(-1);
		setCode(null);
		
		while (input.available()>0) {
			int tag = EMVDER.readTag(input);
			int length = EMVDER.readLength(input);
			
			Tag tagEnum = Tag.getByCode(tag);
			
			switch(tagEnum) {
			case TAG_LoyProdCode: {
				//code
				String code = EMVDER.readString(length, input);
				setCode(code);
				break;
			}
			case EP2TAG_ProdDescript: {
				//description
				String description = EMVDER.readString(length, input);
				setDescription(description);
				break;
			}
			case TAG_LoyProdAmt: {
				//amount
				long amount = EMVDER.readBCD(length, input);
				setAmount(amount);
				break;				
			}
			case TAG_LoyProdPt: {
				//point
				long points = EMVDER.readBCD(length, input);
				setPoints(points);
				break;												
			}
			default: {
				// Unknown tags are logged with their tag and value in hex; reading the value also
				// skips it.
				Debug.println("Unsupported tag:"+tagEnum.name()+"(", 
						Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag))+")="
						+Conversions.byteArrayToHexString(EMVDER.readValue(length, input)), 1);
				break;									
			}
			}
		}
		// Always returns true; read failures surface as IOException.
		return true;
	}

	public String getCode() {
		return code;
	}

	void setCode(String code) {
		this.code = code;
	}

	public long getPoints() {
		return points;
	}

	void setPoints(long points) {
		this.points = points;
	}

	public long getAmount() {
		return amount;
	}

	void setAmount(long amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}
	
	public String toString() {
		String text = "Redemption item:"+"\n";
		text += " code:"+code+"\n";
		text += " description:"+description+"\n";
		text += " amount:"+amount+"\n";
		text += " points:"+points+"\n";
		return text;
	}
}
