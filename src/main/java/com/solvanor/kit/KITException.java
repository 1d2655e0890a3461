/*
 * Base checked exception for the kit package; it stores the message itself and returns it from
 * getMessage.
 */
package com.solvanor.kit;

public class KITException extends Exception {

	private static final long serialVersionUID = -7799031559284441109L;

	private String message;

	/** Override of message  */
	@Override
	public String getMessage() {return message;}
	
	KITException(String mes){
		message = "";
		message = mes;
	}

}
