/*
 * Builds financial report requests and decodes their responses. getTLVData, or getRequestTLVData
 * for the report's own type, encodes only the report type. parseReportResponseTLVData reads three
 * levels: top-level elements set the type and completion flag, and a FinancialReport element holds
 * FinancialReportEntry elements, each decoded by ReportEntry.parseReportEntryTLVData. Entries are
 * appended to the report's list, so parsing several responses into one Report accumulates entries
 * until MORE_DATA is cleared.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Response to financial report request. 
 */

public class Report {
	enum ReportFlag {
		MORE_DATA (0x01);
		private int code;
		static ReportFlag getByCode(int code) {
			for (int i=0; i<ReportFlag.values().length; i++) {
				if (ReportFlag.values()[i].code == code) {
					return ReportFlag.values()[i];
				}
			}
			return null;
		}		
		ReportFlag(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;			
		}
		
		/**
		 * With MORE_DATA (0x01), flags 0x01 gives true and 0x00 gives false.
		 */
		public boolean isInFlags(int flags) {
			return (flags & code) == code;
		}
		
		public static ArrayList<ReportFlag> getFlags(int flags) {
			ArrayList<ReportFlag> reportFlags = new ArrayList<ReportFlag>();
			for (ReportFlag reportFlag: ReportFlag.values()) {
				if (reportFlag.isInFlags(flags)) {
					reportFlags.add(reportFlag);
				}
			}
			return reportFlags;
		}
	}
	
	/**
	 * Report types.
	 */
	public enum ReportType {
	    /**
	     * Shift summary
	     */
	    SUM_OF_SHIFT                (0x01),
	    /**
	     * Accounting period summary
	     */
	    SUM_OF_ACCOUNTING_PERIOD    (0x02);
	    
		private int code;
		/**
		 * Returns null for a code not listed, e.g. 0x03.
		 */
		public static ReportType getByCode(long code) {
			for (int i=0; i<ReportType.values().length; i++) {
				if (ReportType.values()[i].code == code) {
					return ReportType.values()[i];
				}
			}
			return null;
		}		
	    
	    ReportType(int code) {
	        this.code = code;
	    }
	    
	    public int getCode() {
	        return code;
	    }    
	};	
	
	private ReportType reportType;
	private boolean reportComplete = false;
	/**
	 * Starts empty so the parser can append; after setReportEntries, parsed entries go into the
	 * list passed in.
	 */
	private ArrayList<ReportEntry> entries = new ArrayList<ReportEntry>();	
	
	/**
	 * @param type Report type.
	 */	
	public Report(ReportType type) {
		this.reportType = type;
	}
	
	/**
	 * Leaves the type null until a TAG_ReportType element is parsed.
	 */
	Report() {
	}
	
	public void setType(ReportType type) {
		this.reportType = type;
	}
	
	/**
	 * @return Report type.
	 */
	public ReportType getType() {
		return this.reportType;
	}
	
	public void setReportEntries(ArrayList<ReportEntry> entries) {
		this.entries = entries;
	}
	
	/**
	 * @return Returns report entries.
	 * @see ReportEntry
	 */
	public ArrayList<ReportEntry> getReportEntries() {
		return this.entries;
	}
	
	void setReportComplete(boolean complete) {
		this.reportComplete = complete;
	}
	
	/**
	 * Informs if the whole report is received or if there are more to receive.
	 * @return if the report is complete.
	 */
	public boolean isReportComplete() {
		return reportComplete;
	}

	/**
	 * An IOException is ignored here, and whatever the buffer holds is returned.
	 */
	static byte[] getTLVData(ReportType type) {	
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			EMVDER.writeElement(Tag.TAG_ReportType.getCode(), type.getCode(), true, output);
		} catch (IOException e) {
			
		}
		return output.toByteArray();
	}
	
	static boolean parseReportResponseTLVData(Report report, InputStream input) throws IOException {
		while (input.available()>0) {
			int tag = EMVDER.readTag(input);
			int length = EMVDER.readLength(input);
			
			switch (Tag.getByCode(tag)) {
			case TAG_ReportType: {
				//Report type
				long value = EMVDER.readBCD(length, input);
				ReportType type = ReportType.getByCode(value);
				report.setType(type);
				break;
			}
			case TAG_ReportFlags: {
				//Report flags
				int flags = (int)EMVDER.readInteger(length, input);
				// A flags value with bit 0x01 set marks the report as incomplete, so more
				// responses follow.
				report.setReportComplete(!ReportFlag.MORE_DATA.isInFlags(flags));
				break;
			}				
			case TAG_FinancialReport: {
				//Report data
				byte [] data = EMVDER.readValue(length, input);
				
				// The container value is read whole and parsed from its own stream, so the inner
				// loop's available() stops exactly at the container's end.
				ByteArrayInputStream reportDataInput = new ByteArrayInputStream(data);
				while (reportDataInput.available()>0) {
					int innerTag = EMVDER.readTag(reportDataInput);
					int innerLength = EMVDER.readLength(reportDataInput);
					
					switch (Tag.getByCode(innerTag)) {
					case TAG_FinancialReportEntry: {
					byte [] entryData = EMVDER.readValue(innerLength, reportDataInput);
					
					ByteArrayInputStream reportEntryInput = new ByteArrayInputStream(entryData);
					ReportEntry reportEntry = new ReportEntry();
					
					// A ReportEntry is kept only when its parser returns true, which it does not
					// do after an IOException or NullPointerException, so one malformed entry is
					// dropped while the others are kept.
					if (ReportEntry.parseReportEntryTLVData(reportEntry, reportEntryInput))
						report.entries.add(reportEntry);
					break;
					}
					default: {
						Debug.println(Thread.currentThread().getStackTrace().toString(), "Unknonw tag:"+Conversions.byteArrayToHexString(Conversions.uint32ToBinary(innerTag), " "), 1);
						// Unknown inner tags are logged and their values skipped, which keeps the
						// inner stream aligned on tags.
						EMVDER.readValue(innerLength, reportDataInput);
					}
					}	
				}
				
				break;
			}
			default: {
				// Unknown top-level tags are skipped the same way.
				EMVDER.readValue(length, input);
			}
			}
		}	
		
		// Always true; outer read failures propagate as IOException.
		return true;
	}
	
	public String toString() {
		String text = "";
		text += "Is complete:"+(isReportComplete() ? "true" : "false");
		text += "\nReport type:"+getType().toString();
		text += "\nReport entries:";
		// Each entry follows on its own line after the header lines.
		for (ReportEntry entry: getReportEntries()) {
			text += "\n"+entry.toString();
		}
		return text;
	}

	byte [] getRequestTLVData() {
		// Encodes whatever type is set now.
		return getTLVData(reportType);
	}	
}
