/*
 * Builds an acquirer record from a body of tag-length-value elements. The constructor loops while
 * bytes remain: it reads each tag, maps it with Tag.getByCode, and stores either the acquirer ID
 * or the last initialisation date. Elements with other tags are logged and their values skipped.
 * Any exception ends parsing.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Acquirer{
	protected void setID(long nID) {
		this.ID = nID;
	}
	long ID;
	public long getID() {
		return ID;
	}
	protected void setLastInitDate(Date lastInitDate) {
		this.lastInitDate = lastInitDate;
	}
	Date lastInitDate;
	public Date getLastInitDate() {
		return lastInitDate;
	}	
	Acquirer(ByteArrayInputStream body) {
		// -1 and null mean "not present". They stay in place if the tag never appears or parsing
		// stops before it.
		ID = -1;
		lastInitDate = null;
		try {
			while(body.available()>0) {
				int tag = EMVDER.readTag(body);
				Tag t = Tag.getByCode(tag);
				switch(t) {
					case EMV_TAG_AcqID:
						this.setID(EMVDER.readInteger(EMVDER.readLength(body), body));
					break;
					case TAG_LastAcqInitDate:{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");										
						String date = EMVDER.readString(EMVDER.readLength(body), body);
						try {
							// Text that does not fit the pattern is logged at level 1, and the
							// date stays null.
							this.setLastInitDate(df.parse(date));
						} catch (ParseException e) {
							Debug.println("SetACQInfo","Could not parse date:"+date,1);
						}
					}
					break;
					default:
						Debug.println("SetACQInfo","Unknown tag:"+tag,1);
						// The value bytes are still consumed, so the next iteration starts on a
						// tag.
						EMVDER.readValue(EMVDER.readLength(body), body);
					break;
				}
			}
		} catch (Exception e) {
			Debug.println("SetACQInfo",e,1);
		}
	}
	@Override
	public String toString() {
		return "ID:"+this.getID()+" LastInitDate:"+this.getLastInitDate();		
	}

}
