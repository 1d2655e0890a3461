/*
 * Declares a single package-private callback, onError, that hands an Error to its implementer.
 */
package com.solvanor.kit;

interface SocketClientCallbacks 
{
	void onError (Error err);
}
