package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * ReportEntry list can be obtained using Report class instance. Represents one financial report entry.
 */
public class ReportEntry {
    /**
     * TRANSACTION TYPE
     */
    public enum FinancialCounterType {
        /**
         * Debit transaction type.
         */
        DEBIT (0x00),
        /**
         * Credit transaction type.
         */
        CREDIT (0x01),
        /**
         * Reversal of debit.
         */
        REVERSAL_DEBIT (0x02),
        
        /**
         * Reversal of credit.
         */
        REVERSAL_CREDIT (0x03);
    	private int code;
    	/**
    	 * Unknown codes give null, which the parser then stores as the counter type.
    	 */
    	public static FinancialCounterType getByCode(int code) {
    		for (int i=0; i<FinancialCounterType.values().length; i++) {
    			if (FinancialCounterType.values()[i].code == code) {
    				return FinancialCounterType.values()[i];
    			}
    		}
    		return null;
    	}	
    	
    	FinancialCounterType(int code) {
    		this.code = code;
    	}
    	
    	public int getCode() {
    		return code;
    	}
    }

	private String brand;
	private byte [] aid;
	private FinancialCounterType financialCounterType;
	private Transaction.Currency currency;
	private int count;
	private long totalAmount;
	/**
	 * Stays null when no DCC currency element is present.
	 */
	private Transaction.Currency dccForeignCurrency;
	/**
	 * Stays 0 when no DCC amount element is present, as the getter documents.
	 */
	private long dccForeignAmount;
	
	/**
	 * @param aid Application Id in a binary form.
	 */
	public void setAid(byte [] aid) {
		this.aid = aid;
	}
	
	/**
	 * @return Application Id in a binary form.
	 */
	public byte [] getAid() {
		return this.aid;
	}
	
	/**
	 * @return Counter type.
	 */
	public FinancialCounterType getFinancialCounterType() {
		return this.financialCounterType;
	}
	
	/**
	 * @param financialCounterType Counter type.
	 */
	public void setFinancialCounterType(FinancialCounterType financialCounterType) {
		this.financialCounterType = financialCounterType;
	}
	
	/**
	 * @param brand Transaction brand.
	 */	
	public void setBrand(String brand) {
		this.brand = brand;
	}
	
	/**
	 * Transaction brand.
	 * @return Transaction brand.
	 */
	public String getBrand() {
		return this.brand;
	}
	
	
	/**
	 * @param currency Currency
	 */
	public void setCurrency(Transaction.Currency currency) {
		this.currency = currency;
	}
	
	/**
	 * @return Current trx currency.
	 */
	public Transaction.Currency getCurrency() {
		return this.currency;
	}
	
	/**
	 * @param count count
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * @return number of occurrences of this type financial transactions in this report
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * @param totalAmount total amount in smallest trx currency amount.
	 */	
	public void setTotalAmount(long totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	/**
	 * @return Sum of transaction amounts in smallest trx currency amount.
	 */
	public long getTotalAmount() {
		return this.totalAmount;
	}
	
	/**
	 * @param dccForeignCurrency Dcc foreign currency.
	 */
	public void setDccForeignCurrency(Transaction.Currency dccForeignCurrency) {
		this.dccForeignCurrency = dccForeignCurrency;
	}
	
	/**
	 * @return Dcc foreign currency to which dcc rate was applied or null if no dcc transaction. 
	 */
	public Transaction.Currency getDccForeignCurrency() {
		return this.dccForeignCurrency;
	}
	
	public void setDccForeignAmount(long dccForeignAmount) {
		this.dccForeignAmount = dccForeignAmount;
	}
	
	/**
	 * @return Sum of transaction amounts in smallest dcc foreign currency unit or 0 if no foreign currency used
	 */
	public long getDccForeignAmount() {
		return this.dccForeignAmount;
	}
	
	public String toString() {
		String text = "";
		// Lists every public no-argument getter, including getClass inherited from Object;
		// getMethods gives no fixed order, so line order can change.
		Method [] methods = ReportEntry.class.getMethods();
		for (Method method: methods) {
			String methodName = method.getName();
			try {
				if (methodName.startsWith("get")) {
					if (method.getParameterTypes().length == 0 && Modifier.isPublic(method.getModifiers())) {
						text += methodName+":";
						// A getter returning null prints "null" instead of throwing.
						if (method.invoke(this) == null)
							text += "null";
						else
							text += method.invoke(this).toString();
						text += "\n";
					}
				}
			} catch (Exception e) {
				Debug.println("ReportEntry.toString", e, 1);
			}
			
		}
		return text;
	}
	
	/**
	 * Returns false when reading fails, and the caller then drops the entry; fields set before the
	 * failure stay on the object.
	 */
	static boolean parseReportEntryTLVData(ReportEntry reportEntry, InputStream input)  {
		try {
			Debug.println("ReportEntry TLV", Conversions.inputStreamToHexString(input), 8);
			while (input.available()>0) {
				int tag = EMVDER.readTag(input);
				int length = EMVDER.readLength(input);
				Conversions.inputStreamToHexString(input);
				switch (Tag.getByCode(tag)) {
				case TAG_Brand: {
					//brand as a string
					String brand = EMVDER.readString(length, input);
					reportEntry.setBrand(brand);
					break;
				}						
				case EMV_TAG_AID: {
					//application id
					byte [] aid = EMVDER.readValue(length, input);					
					reportEntry.setAid(aid);
					break;
				}
				case TAG_FinancialCounterType: {
					//financial counter type
					long value = EMVDER.readBCD(length, input);
					// Counter type is BCD-coded and narrowed to int; an unknown code leaves the
					// type null.
					FinancialCounterType counterType = FinancialCounterType.getByCode((int)value);
					reportEntry.setFinancialCounterType(counterType);
					break;					
				}
				case EMV_TAG_TrxCurrC: {
					//trx currency used for transactions with this type in this report
					long currencyCode = EMVDER.readBCD(length, input);
					Transaction.Currency currency = Transaction.Currency.getByCode((int)currencyCode);
					reportEntry.setCurrency(currency);
					break;						
				}
				case TAG_TrxCount: {
					//number of occurrences of this financial transaction type in this report
					long count = EMVDER.readBCD(length, input);
					reportEntry.setCount((int)count);
					break;						
				}
				case TAG_TotalAmount: {
					//sum of transaction amounts
					long amount = EMVDER.readInteger(length, input);
					reportEntry.setTotalAmount(amount);
					break;
				}
				case TAG_DCCForeignCurrC: {
					//Dcc foreign currency code to which dcc rate was applied or null if no dcc transaction.
					long currencyCode = EMVDER.readBCD(length, input);
					Transaction.Currency currency = Transaction.Currency.getByCode((int)currencyCode);
					reportEntry.setDccForeignCurrency(currency);
					break;						
				}
				case TAG_DCCForeignAmount: {
					//Sum of transaction amounts in foreign currency
					long foreignAmount = EMVDER.readInteger(length, input);
					reportEntry.setDccForeignAmount(foreignAmount);
					break;
				}
				default: {
					Debug.println(Thread.currentThread().getStackTrace().toString(), "Unknonw tag:"+Conversions.byteArrayToHexString(Conversions.uint32ToBinary(tag)), 1);
					EMVDER.readValue(length, input);
					break;
				} 				
				}
			}
		} catch (IOException e) {
			Debug.println("DialogResponse", e, 1);
			return false;
		} catch (NullPointerException e) {
			Debug.println("DialogResponse", e, 1);
			return false;	
		}			

		return true;		
	}
}
