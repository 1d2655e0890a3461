/*
 * Prints diagnostics to standard error and the trace only when KITDriver.debug is set. The leveled
 * overloads first compare against debugLevel.
 */
package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

class Debug {
	static void println(String cmd,String msg) {
        if (KITDriver.debug){
            System.err.println("KIT:"+cmd+":"+msg);
            Trace.writeTrace("KIT:"+cmd+":"+msg);
        }
	}
	static int debugLevel;
	static void println(String cmd, String msg, int level) {
		// Level 1 messages pass when debugLevel is 1 or higher; the default 0 drops them.
		if(debugLevel>=level)
			println(cmd,msg);
	}
	static void println(String cmd, Exception e, int level) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(os);
		e.printStackTrace(pw);
		pw.flush();
		println(cmd, os.toString(),level);
	}	

}
