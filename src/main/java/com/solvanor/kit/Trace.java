package com.solvanor.kit;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A very simple tracer class to write trace lines to a logfile.
 */
public class Trace {

	private static Writer out = null;

	/**
	 * In case more objects should write trace information, a {@link Writer} can be registered here to get more tracing information.
	 * 
	 * @param w
	 *            registered {@link Writer} object.
	 */

	static public void registerWriter(Writer w) {

		outputs.add(w);
	}

	/**
	 * Removes the {@link Writer} interface, and no more data is written to this {@link Writer}.
	 * 
	 * @param w
	 *            the registered {@link Writer} to be removed.
	 */

	static public void deregisterWriter(Writer w) {

		outputs.remove(w);
	}

	private static LinkedList<Writer> outputs = new LinkedList<Writer>();

	static void writeTrace(String _tag) {

		// Without a trace file nothing is written, not even to registered writers.
		if (out == null) {
			return;
		}
		try {
			String tag = DateUtils.now("yyyy-MM-dd:HH:mm:ss:SSS") + " " + _tag;
			out.write(tag);
			out.append('\n');
			out.flush();
			Iterator<Writer> iter = outputs.iterator();
			while (iter.hasNext()) {
				Writer writer = iter.next();
				// An IOException from any writer is swallowed, and the writers after it miss this
				// line.
				writer.write(tag);
				writer.append('\n');
				writer.flush();
			}
		}
		catch (IOException e) {
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	static void setTraceFile(String _filename) {

		if (_filename == null) {
			return;
		}
		try {
			// The true flag appends to an existing file. On IOException the previous out stays in
			// place.
			out = new BufferedWriter(new FileWriter(_filename, true));
		}
		catch (IOException e) {
		}
	}
}
