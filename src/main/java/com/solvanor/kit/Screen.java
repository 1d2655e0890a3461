package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Class that contains common fields and methods for Dialog or Message
 * Screen as displayed on card terminal. You typically pass Screen parameter
 * either as Dialog parameter or Message parameter to the API methods.
 * </p>
 * 
 */

public class Screen {
	protected Icon icon;
	protected ResourceText text;
	protected String[] textArguments;
	protected Brand brand;

	/**
	 * Default no-argument constructor.
	 */

	public Screen() {

	}

	/**
	 * Constructor with parameters to set instance properties.
	 * 
	 * @param icon
	 *            Icon used to show a small picture, which clarifies the message
	 *            displayed
	 * @param text
	 *            Resource text used to show a defined text in the displays
	 *            logical language to message
	 * @param textArguments
	 *            Custom additional text used to show less important
	 *            abbreviations of the user information
	 */
	public Screen(Icon icon, ResourceText text, String[] textArguments) {
		this.icon = icon;
		this.text = text;
		// The array is kept by reference, not copied, so later changes by the caller show up in
		// the encoded output.
		this.textArguments = textArguments;
	}
	
	/**
	 * Constructor with parameters to set instance properties.
	 * If brand attribute is set it will be displayed as large as possible.
	 * Otherwise icon is displayed.
	 * @param icon Icon The icon parameter represents small picture, which clarifies message displayed.
	 * @param brand Brand parameter represents large picture displayed instead of icon.
	 * @param text ResourceText The resource text parameter represents text displayed to user.
	 */
	public Screen(Icon icon, Brand brand, ResourceText text)
	{
		this.icon = icon;
		this.brand = brand;
		this.text = text;
	}
	
	/**
	 * Constructor with parameters to set instance properties.
	 * If brand attribute is set it will be displayed as large as possible.
	 * Otherwise icon is displayed.
	 * @param icon Icon The icon parameter represents small picture, which clarifies message displayed.
	 * @param brand Brand parameter represents large picture displayed instead of icon.
	 * @param text ResourceText The resource text parameter represents text displayed to user.
	 * @param textArguments String[] Custom additional text used to show 
	 * less important abbreviations of the user information 
	 */
	public Screen(Icon icon, Brand brand, ResourceText text, String[] textArguments)
	{
		this.icon = icon;
		this.brand = brand;
		this.text = text;
		this.textArguments = textArguments;
	}

	/**
	 * Returns a TLV representation of display object.
	 * 
	 * @return byte[] Returns a TLV representation of display object.
	 * @throws KITExceptionInvalidArgument
	 *             in case of invalid arguments
	 */

	byte[] getTLVData() throws KITExceptionInvalidArgument {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getTLVData(baos);
		return baos.toByteArray();
	}
	
	

	/**
	 * Writes the brand element first, followed by icon, text and argument elements. An IOException
	 * is swallowed, so the stream can be left holding a partial encoding with no error reported.
	 */
	void getTLVData(OutputStream baos) throws KITExceptionInvalidArgument {
		try
		{
			if(this.brand != null)
			{
				// The brand goes out as its enum constant name, so renaming a Brand constant
				// changes the value sent.
				EMVDER.writeElement(Tag.TAG_Brand.getCode(), this.brand.name(), baos);
			}
			getTLVDataWithoutBrand(baos);
		}
		catch(IOException ex)
		{
			// I/O errors are ignored.
		}		
	}
	
	protected byte[] getTLVDataWithoutBrand() throws KITExceptionInvalidArgument {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getTLVDataWithoutBrand(baos);
		return baos.toByteArray();
	}
	
	/**
	 * Writes icon, text and optional arguments, in that order, without the brand element. Dialog
	 * subclasses use the dialog tag set and every other screen uses the default tags.
	 */
	protected void getTLVDataWithoutBrand(OutputStream arrayOutputStream) throws KITExceptionInvalidArgument {
		String attributeName = "";
		int tagResource;
		int tagResourceArgs;
		int tagIcon;
		
		if(this instanceof Dialog)
		{
			tagResource = Tag.TAG_DialogResource.getCode();
			tagResourceArgs = Tag.TAG_DialogResourceArgs.getCode();
			tagIcon = Tag.TAG_DialogIcon.getCode();
		}
		else
		{
			tagResource = Tag.TAG_DefaultResource.getCode();
			tagResourceArgs = Tag.TAG_DefaultResourceArgs.getCode();
			tagIcon = Tag.TAG_DefaultIcon.getCode();			
		}
		try {
			// A null icon is encoded as NoIcon, so every screen always carries an icon element.
			EMVDER.writeElement(tagIcon, (this.icon!=null ? this.icon.getCode() : Icon.NoIcon.getCode()), true, arrayOutputStream);

			// Set before writing the text, so a NullPointerException from a null text is reported
			// as attribute 'text'.
			attributeName = "text";
			EMVDER.writeElement(tagResource, this.text.getCode(), true, arrayOutputStream);

			// A null or empty argument array writes no arguments element at all, not an empty one.
			if (this.textArguments != null) {
				if (this.textArguments.length > 0) {
					// Each argument becomes a UTF8String element in a separate buffer. That buffer
					// is then wrapped as the value of one arguments element, keeping the array
					// order.
					ByteArrayOutputStream innerArrayOutputStream = new ByteArrayOutputStream();

					for (String textArgument : this.textArguments) {
						EMVDER.writeElement(Tag.ASN1_TAG_UTF8String.getCode(), textArgument, innerArrayOutputStream);
					}

					EMVDER.writeElement(tagResourceArgs, innerArrayOutputStream.toByteArray(),
							arrayOutputStream);
				}
			}
		} catch (IOException ex) {
			// I/O errors are ignored.
		} catch (NullPointerException e) {
			// A null required attribute becomes an invalid-argument error for the caller instead
			// of a NullPointerException.
			throw new KITExceptionInvalidArgument("Attribute:'" + attributeName + "' cannot be null");
		}

	}

	/**
	 * Class that defines usable resource texts.
	 */

	public enum ResourceText {
		/**
		 * Instructs the user to wait until further request screens will be
		 * displayed.
		 */
		Please_wait(10001),
		/**
		 * Payment process was successful.
		 */
		Processing_OK(10002),
		/**
		 * Payment process failed.
		 */
		Processing_failed(10003),
		/**
		 * Instructs the user to insert card.
		 */
		Welcome_insert_card(10004),
		/**
		 * Instructs the user to add signature.
		 */
		Signature_please(10005),
		/**
		 * Instructs the user to add either phone number or recharge card number.
		 */
		Phone_number_or_pre_paid_card(15001),
		/**
		 * Displays recognized phone number.
		 */
		Your_phone_number_is(15002),
		/**
		 * Displays phone number together with currency amount.
		 */
		Phone_number_currency_amount(15003),
		/**
		 * Instructs the user to add phone number.
		 */
		Please_enter_your_phone_number(15004),
		/**
		 * Asks the user to register his card.
		 */
		Register_card_question(15005),
		/**
		 * Entered phone number is too long.
		 */
		Phone_number_too_long(15006),
		/**
		 * Entered phone number is too short.
		 */
		Phone_number_too_short(15007),
		/**
		 * Informs the user that no recharge card was found.
		 */
		No_recharge_card(15008),
		/**
		 * Asks the user to proceed with account transfer.
		 */
		Account_transfer(15009),
		/**
		 * Asks the user to confirm account transfer.
		 */
		Confirm_account_transfer(15010),
		/**
		 * E-check screen.
		 */
		E_CHECK(15011),
		/**
		 * Asks the user to add a personal signature.
		 */
		Signature_legal(15012),
		/**
		 * PinpadToolkit special screen
		 */
		Free_Text_with_Buttons(15013),
		/**
		 * PinpadToolkit special screen
		 */
		Free_Text(1010),
		/**
		 * PinpadToolkit special screen
		 */
		Free_Text_with_Brands(1060),

		/**
		 * PinpadToolkit special screen Pump Selection
		 */
		Pump_Selection(10008),

		/**
		 * PinpadToolkit special screen Mileage Input
		 */
		Mileage_Input(10009),

		/**
		 * PinpadToolkit special screen AdditionalInfo Input
		 */
		AdditionalInfo_Input(10010),

		/**
		 * PinpadToolkit special screen Choose Function
		 */
		Choose_Function(10011);

		/**
		 * Codes are sparse and not ordered by declaration; Free_Text is 1010 while its neighbours
		 * are in the 15000 range. Only the code is encoded.
		 */
		private long code;

		ResourceText(long code) {
			this.code = code;
		}

		/**
		 * Gets the resource text code.
		 * 
		 * @return long Returns the resource text code.
		 */
		public long getCode() {
			return code;
		}
	}

	/**
	 * Class that defines usable icons.
	 */
	public enum Icon {
		/**
		 * Used when no icon is displayed.
		 */
		NoIcon(0),
		/**
		 * Instructs the user to insert card into card slot.
		 */
		InsertCard(2),
		/**
		 * Instructs the user to wait until further screens will be displayed.
		 */
		PleaseWait(1),
		/**
		 * Instructs the user to remove card from card slot.
		 */
		RemoveCard(3),
		/**
		 * Informs the user that request status was approved.
		 */
		Approved(4),
		/**
		 * Informs the user that request status was declined.
		 */
		Declined(5),
		/**
		 * Asks the user to check the display text.
		 */
		Question(6),
		/**
		 * Instructs the user to add phone number or recharge card
		 */
		Mobile(7);

		private long code;

		/**
		 * Gets the enumeration based on its code.
		 * 
		 * @param code
		 *            Code of the ordered enumeration.
		 * @return The enumeration, or null if no icon has this code.
		 */
		public static Icon getByCode(long code) {
			// Matches on the code, not the ordinal; PleaseWait has code 1 but is declared after
			// InsertCard with code 2. values() returns a new array copy on every call.
			for (int i = 0; i < Icon.values().length; i++) {
				if (Icon.values()[i].code == code) {
					return Icon.values()[i];
				}
			}
			// Unknown codes give null, not NoIcon, so callers must check.
			return null;
		}

		Icon(long code) {
			this.code = code;
		}

		/**
		 * Gets the icon code.
		 * 
		 * @return long Returns the icon code.
		 */
		public long getCode() {
			return code;
		}
	}
	
	/**
	 * Class that defines available brands.
	 */
	public enum Brand
	{
		/**
		 * Orange logo.
		 */
		Orange,
		/**
		 * Swisscom logo.
		 */
		Swisscom,
		/**
		 * Sunrise logo.
		 */
		Sunrise,
		/**
		 * Coopmobile logo.
		 */
		Coopmobile,
		/**
		 * Tele2 logo
		 */
		Tele2,
		/**
		 * Yallo logo
		 */
		Yallo,
		SwissPost,
		PostFinance,
	}

	/**
	 * Gets the icon instructing the user information that should be displayed.
	 * 
	 * @return Icon Returns the icon instructing the user information that
	 *         should be displayed.
	 */
	public final Icon getIcon() {
		return icon;
	}

	/**
	 * Sets the icon instructing the user information that should be displayed.
	 * 
	 * @param icon
	 *            - the icon instructing the user information that should be
	 *            displayed.
	 */
	public final void setIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * Gets the string arguments used for information display.
	 * 
	 * @return String[] Returns the string arguments used for information
	 *         display.
	 */
	public final String[] getTextArguments() {
		// Returns the internal array itself, not a copy.
		return textArguments;
	}

	/**
	 * Sets the string arguments used for information display.
	 * 
	 * @param textArguments
	 *            - string arguments used for information display.
	 */
	public final void setTextArguments(String[] textArguments) {
		this.textArguments = textArguments;
	}
	
	/**
	 * Gets the brand to be displayed. If brand is set, it should be displayed as large as possible. 
	 * If not set, icon should be displayed.
	 * @return Brand Returns the brand to be displayed. If brand is set, it should be displayed as large as possible. 
	 * If not set, icon should be displayed. 
	 */
	public final Brand getBrand() {
		return brand;
	}

	/**
	 * Sets the brand to be displayed. If brand is set, it should be displayed as large as possible. 
	 * If not set, icon should be displayed.
	 * @param brand Brand that might be set that should be displayed.
	 */
	public final void setBrand(Brand brand) {
		this.brand = brand;
	}

	/**
	 * Sets the text resource used for information display.
	 * 
	 * @param resourceText
	 *            - text resource used for information display.
	 */
	public final void setText(ResourceText resourceText) {
		this.text = resourceText;
	}

	/**
	 * Gets the text resource used for information display.
	 * 
	 * @return ResourceText Returns the text resource used for information
	 *         display.
	 */
	public final ResourceText getText() {
		return text;
	}
}
