/*
 * Stand-in: the enum base class of an outside library that cannot be had here.
 * It holds only what the callers in this project use: a constant's name.
 */
package com.alibaba.common.lang.enumeration;

import java.io.Serializable;

public abstract class Enum implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	protected Enum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
