package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * The Dialog class defines a screen in the terminal where user input
 * may be requested (for instance: a number, a password or a signature).
 * Buttons may be displayed to restrict the types of user input allowed.
 *
 */
public class Dialog extends Screen {
	
	
	
	/**
	 * The InputType class defines which type of entry is allowed
	 * 
	 *
	 */
    public enum InputType {
    	/**
    	 * These codes are the values written under TAG_InputType. getByCode returns null for an
    	 * unknown code.
    	 */
    	Empty      		      (0x00L),	
    	Number                (0x02L),
    	ESign                 (0x97L),
    	NumericString         (0x33L),
    	NumericStringOrTrack2 (0x7AL),
    	Password              (0x65L),  
    	Track2                (0x79L);  
    	
        private long code;
        public  static InputType getByCode(long code) {
            for(int i=0;i< values().length;i++)
                if(values()[i].code==code)
                    return values()[i];
            return null;
        }
        
        InputType(long code) {
            this.code = code;
        }

        public long getCode() {
            return code;
        }

    };
    
    
    /**
     * Combined entries are bitwise ORs of the single flags: 0x41 = LEAVE_ONSCREEN 0x01 |
     * OVERRIDE_IDLE_TEXT 0x40. getByCode only matches an exact listed value, so any other
     * combination gives null.
     */
    public enum DialogFlags {
    	NONE                               (0x00L),	
    	LEAVE_ONSCREEN            		   (0x01L),	
    	WITH_DISPLAYTEXT	               (0x02L),	
    	OVERRIDE_IDLE_TEXT                 (0x40L),
    	LEAVE_ONSCREEN_WITH_DISPLAYTEXT    (0x03L),	
    	LEAVE_ONSCREEN_OVERRIDE_IDLE_TEXT  (0x41L),
    	WITH_DISPLAYTEXT_OVERRIDE_IDLE_TEXT(0x42L),
    	ALL                                (0x43L);
    	private long flags;
        public  static DialogFlags getByCode(long code) {
            for(int i=0;i< values().length;i++)
                if(values()[i].flags==code)
                    return values()[i];
            return null;
        }

        DialogFlags(long flags) {
            this.flags = flags;
        }

        public long getCode() {
            return flags;
        }

    };
    
    
    /**
     * The low nibble holds OK (0x01) and Cancel (0x02), and the high nibble the custom buttons
     * (0x10, 0x20). ALL 0x33 sets all four.
     */
    public enum Button {
    	NONE      		   (0x00L),	
    	OK               (0x01L),
    	Cancel           (0x02L),
    	OKCancel      	 (0x03L),
    	LeftCustom       (0x10L),
    	RightCustom      (0x20L),
    	LeftCustomOK     (0x11L),
    	LeftCustomCancel (0x12L),
    	LeftCustomOKCancel(0x13L), 
    	RightCustomOK     (0x21L),
    	RightCustomCancel (0x22L),
    	RightCustomOKCancel(0x23L), 
    	ALL              (0x33L);
    	    	    	
    	private long code;
        public  static Button getByCode(long code) {
            for(int i=0;i< values().length;i++)
                if(values()[i].code==code)
                    return values()[i];
            return null;
        }

        Button(long code) {
            this.code = code;
        }

        public long getCode() {
            return code;
        }
        
        /**
         * True when every bit of this button is set in code: OK.hasThisButton(0x13) is true. NONE
         * is true for any code.
         */
        public boolean hasThisButton(long code) { 
        	return ((code & this.code)==this.code);
        	}
        
    }

    


	
    protected InputType   inputType;
    protected Button buttons;
    protected DialogFlags flags = DialogFlags.NONE;
    protected String[] watermark;
	/**
	 * Seconds are stored as milliseconds: 30 becomes 30000. Only infiniteTimeout (-1) is stored
	 * unchanged, and no range or overflow check is made.
	 */
	public void setTimeout(long timeout) {
		if(timeout == infiniteTimeout)
			this.timeout = timeout;
		else
			this.timeout = timeout*1000;
	}
	/**
	 * Converts back to seconds. Integer division drops any leftover milliseconds.
	 */
	public long getTimeout() {
		if(this.timeout == infiniteTimeout) 
			return this.timeout;
		return this.timeout/1000;
	}
	protected long timeout;
    public static final long infiniteTimeout = -1;
    /**
     * -1 means unset, and an unset length is not sent.
     */
    private int minLength=-1;
    private int maxLength=-1;
    private String defaultInputValue;
    private String referencePassword;
    

    
    /**
     * inputType stays null, so getTLVData fails with KITExceptionInvalidArgument until it is set.
     * The timeout is 0, not infinite.
     */
    public Dialog() {
    	this.flags = DialogFlags.NONE;
    }

    /**
     * Create a dialog including text and an input type to collect.
     *
     * @param inputType     determines the type of input the request is collecting from the user.
     * @param timeout    time in seconds the UI will be displayed, or {@link Dialog#infiniteTimeout} for no timeout.
     * @param resource    the text to be displayed.
     */
    public Dialog(
    	InputType inputType,
    	long timeout,
    	ResourceText resource) {
		// buttons stay null and are then not sent. flags keep NONE from the field initializer.
		this.inputType = inputType;
		this.text = resource;
		setTimeout(timeout);
    }
    
    /**
     * Create a dialog including text and an input type to collect.
     *
     * @param inputType     determines the type of input the request is collecting from the user.
     * @param icon this is the icon to be used in the screen instead of the one already defined.
     * @param brand the brand to be utilized
     * @param	resource a text container object.
     * @param	textBlock a block of text to be displayed in the dialog.
     * @param	timeout {@link Dialog#setTimeout(long)} time in seconds the UI will be displayed, or {@link Dialog#infiniteTimeout} for no timeout.
     * @param	buttons buttons to be displayed {@link Dialog#setButtons(Dialog.Button)}
     */
    public Dialog(
	InputType inputType,
    Icon icon,
    Brand brand,
    ResourceText resource,
    String[] textBlock,
	long timeout,
	Button buttons) {
		super(icon,brand,resource,textBlock);
		this.inputType = inputType;
		this.brand = brand;
		setTimeout(timeout);
		this.buttons = buttons;
		this.flags = DialogFlags.NONE;
    }

    /**
     * flags keep NONE from the field initializer. A minLength or maxLength of -1 is not sent.
     */
    public Dialog(
	InputType inputType,
    Icon icon,
    Brand brand,
    ResourceText resource,
    String[] textBlock,
	long timeout,
	Button buttons,
	int minLength,
	int maxLength,
	String referencePassword,
	String[] watermark,
	String defaultInputValue) {
		super(icon,brand,resource,textBlock);
		this.inputType = inputType;
		this.brand = brand;
		setTimeout(timeout);
		this.buttons = buttons;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.referencePassword = referencePassword;
		this.defaultInputValue = defaultInputValue;
		this.watermark = watermark;
    }
    

    /**
     * 
     * The getTLVData(Screen) method returns a byte array in TLV format. 
     * @param scr - an optional screen whose data is appended without its brand
     *            
     * @return the method returns a byte array of the TLV data
     * @throws KITExceptionInvalidArgument is thrown if a required attribute
     * of the dialog is null.
     */
    byte[] getTLVData(Screen scr) throws KITExceptionInvalidArgument {
    	// Writing to a ByteArrayOutputStream does not fail on I/O, so the array holds everything
    	// written.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
       	getTLVData(os,scr);
   	return os.toByteArray();
    }
    /**
     * Writes in a fixed order: dialog elements, then the Screen's own elements, then scr without
     * its brand, then the watermark. element names the attribute being written, so a
     * NullPointerException turns into KITExceptionInvalidArgument naming it. IOException is
     * swallowed, and the stream keeps whatever was written.
     */
    void getTLVData(OutputStream os,Screen scr) throws KITExceptionInvalidArgument{
    	String element="";
    	try {
            element = "input type";
        	EMVDER.writeElement(Tag.TAG_InputType.getCode(), inputType.getCode(), true, os);
        	element = "timeout";
			// An infinite timeout omits the tag. Otherwise the value is in milliseconds.
			if (this.timeout != Dialog.infiniteTimeout) {
				EMVDER.writeElement(Tag.TAG_Timeout.getCode(), this.timeout,true, os);
			}
			
			// Length limits are sent only for numeric and password input.
			if ((this.inputType == InputType.Number)
					|| (this.inputType == InputType.NumericStringOrTrack2)
					|| (this.inputType == InputType.NumericString)
					|| (this.inputType == InputType.Password)
					) {
				element = "minLength";
				if (this.minLength != -1)
					EMVDER.writeElement(Tag.TAG_MinLength.getCode(),this.minLength, true, os);
				element = "maxLength";
				if (this.maxLength != -1)
					EMVDER.writeElement(Tag.TAG_MaxLength.getCode(),this.maxLength, true, os);
				// Excludes Password, so a default value goes only with Number, NumericString and
				// NumericStringOrTrack2.
				if (this.inputType != InputType.Password
						&& this.inputType != InputType.ESign) {
					if (this.defaultInputValue != null && this.defaultInputValue.length() > 0) {
						element = "defaultInputValue";
						if (this.defaultInputValue != null && this.defaultInputValue != "")
							EMVDER.writeElement(Tag.TAG_DefaultInputValue.getCode(),this.defaultInputValue, os);
					}
				} 
			}

			
			// Every Password dialog writes its reference password.
			if (this.inputType == InputType.Password) {
				element = "referencePassword";
				EMVDER.writeElement(Tag.TAG_ReferencePassword.getCode(),this.referencePassword, os);
			}
			element = "buttons";
			// Buttons are optional, and a null value omits the tag.
			if (this.buttons != null)
				EMVDER.writeElement(Tag.TAG_UIButtons.getCode(),
								this.buttons.getCode(), false, os);
			// Flags are always written, NONE included.
			EMVDER.writeElement(Tag.TAG_DialogFlags.getCode(),
							this.flags.getCode(), false, os);
        	super.getTLVData(os);
        	if(scr!=null) {
        		scr.getTLVDataWithoutBrand(os);
        	}
			if(this.watermark!=null) {
				// Lines are joined with "\n" and no trailing newline: {"a","b"} gives "a\nb".
				String blockText="";
				for(int b=0;b<this.watermark.length;++b) {
					if(b>0) blockText += "\n";
					blockText += watermark[b];
				}
				EMVDER.writeElement(Tag.TAG_ESigWaterMarkText.getCode(),blockText, os);								
			}
        	
        	
		} catch (IOException e) {
		} catch (NullPointerException e) {
			throw new KITExceptionInvalidArgument("Attribute:'"+element+"' cannot be null");
		}
    }


    /**
     * Gets the minimum input length
     * @return the minimum input length
     */
	public final int getMinLength() {
		return minLength;
      }
    /**
     * Sets the minimum input length
     * @param minLength
     *  
     */
	public final void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	public final int getMaxLength() {
		return maxLength;
	}
	/**
     * Sets the maximum input length
     * @param maxLength
     *  
     */
	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	public final String getReferencePassword() {
		return referencePassword;
	}
	/**
     * Sets the reference password 
     * @param referencePassword
     *  
     */
	public final void setReferencePassword(String referencePassword) {
		this.referencePassword = referencePassword;
	}

	/**
     * Gets the input type 
     * @return the input type
     *  
     */
	public final InputType getInputType() {
		return inputType;
	}
	/**
     * Sets the input type 
     * @param inputType
     *  
     */
	public final void setInputType(InputType inputType) {
		this.inputType = inputType;
	}
	public final Button getButtons() {
		return buttons;
	}
	public final void setButtons(Button buttons) {
		this.buttons = buttons;
	}

	/**
     * Gets the dialog flags {@link DialogFlags}
     * @return the flags
     */
	public final DialogFlags getDialogFlags() {
		return flags;
	}
	/**
     * Sets the dialog flags {@link DialogFlags}
     * @param flags the flags as {@link DialogFlags}
     *  
     */
	public final void setDialogFlags(DialogFlags flags) {
		this.flags = flags;
	}
	public final String[] getWatermark() {
		return watermark;
	}
	
	/** The watermark for an ESign dialog
	 * @param watermark
	 */
	public final void setWatermark(String[] watermark) {
		this.watermark = watermark;
	}
	public final String getDefaultInputValue() {
		return defaultInputValue;
	}

	/**
     * The default input value, sent for Number, NumericString
     * and NumericStringOrTrack2 dialogs
     * @param defaultInputValue
     */
	public final void setDefaultInputValue(String defaultInputValue) {
		this.defaultInputValue = defaultInputValue;
	}
	
}
