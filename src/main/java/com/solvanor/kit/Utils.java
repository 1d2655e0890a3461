package com.solvanor.kit;

/**
 * Small helpers shared by the library classes.
 */
class Utils {
	/**
	 * Returns the name of the method depth frames above the method that calls getCaller: inside
	 * testCallback, getCaller(1) names the library method that called testCallback.
	 */
	static String getCaller(int depth) {
		// Frame 0 is getCaller itself and frame 1 the method that called it.
		return new Throwable().getStackTrace()[depth + 1].getMethodName();
	}
}
