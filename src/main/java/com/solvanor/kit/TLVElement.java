/*
 * Abstract package-private base storing an integer tag and length, both set by its only
 * constructor.
 */
package com.solvanor.kit;

abstract class TLVElement 
{
	int tag, length;
	
	TLVElement (int tag, int length)
	{
		this.tag = tag;
		this.length = length;
	}
}
