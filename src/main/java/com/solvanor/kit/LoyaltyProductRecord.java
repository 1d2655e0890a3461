package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Container for a product record of a loyalty transaction
 */
public class LoyaltyProductRecord {

	private long price;
	private String productDescription;
	private String productCode;
	
	/**
	 * Constructor
	 * @param productCode
	 * @param productDescription
	 * @param price
	 */
	public LoyaltyProductRecord(String productCode, String productDescription, long price)
	{
		
		this.price=price;
		this.productDescription=productDescription;
		this.productCode=productCode;
	}
	
	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getProductCode() {
		return productCode;
	}
	
	public void setProductCode(String code) {
		this.productCode=code;
	}
	
		
	/**
	 * Produces TLV structure of this object (including tag)
	 * which may be directly added to loyalty transaction
	 * @return
	 */
	byte[] getTLV() {
		// Two buffers are needed. The inner one is filled first so its complete length is known
		// before it is wrapped under the record tag.
		ByteArrayOutputStream sOut	= new ByteArrayOutputStream();
		ByteArrayOutputStream sOutInner	= new ByteArrayOutputStream();		

		try { 
			// The element order is fixed as price, then description, then product code.
			EMVDER.writeElement(Tag.EP2TAG_Price.getCode(),price,true,sOutInner);
			EMVDER.writeElement(Tag.EP2TAG_ProdDescript.getCode(),productDescription,sOutInner);
			EMVDER.writeElement(Tag.TAG_LoyProdCode.getCode(),productCode,sOutInner);
		} catch (IOException e) {
			e.printStackTrace();
			// Returns null instead of throwing, so callers must check for null before adding the
			// result to a transaction.
			return null;
		}
		try { 
		// Wraps the inner elements as the value of a single TAG_LoyRecLoyalty element, so the
		// result includes that outer tag.
		EMVDER.writeElement(Tag.TAG_LoyRecLoyalty.getCode(),sOutInner.toByteArray(),sOut);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return sOut.toByteArray();
	}
	/** Get all information of this record as string
	 * 
	 */
	@Override
	public String toString() {
		// Null fields are printed as the text "null".
		return (getProductDescription()+"("+getProductCode()+")");
	}
}
