/*
 * Holds a brand name set at construction; toString returns that name unchanged.
 */
package com.solvanor.kit;

public class Brand{
	protected void setName(String name) {
		this.name = name;
	}

	String name;

	public String getName() {
		return name;
	}
	Brand(String name) {
		setName(name);
	}
	@Override
	public String toString() {
		return name;
	}
}
