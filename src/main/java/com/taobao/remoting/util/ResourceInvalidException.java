/*
 * Checked exception built from either a message or a wrapped cause, so callers must catch or
 * declare it.
 */
package com.taobao.remoting.util;

/**
 * 共享资源不可用
 */
public class ResourceInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceInvalidException(String message) {
		super(message);
	}

	public ResourceInvalidException(Throwable cause) {
		super(cause);
	}
}
