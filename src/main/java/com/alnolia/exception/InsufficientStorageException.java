/*
 * Checked exception with no state of its own beyond the serial version id.
 */
package com.alnolia.exception;

public class InsufficientStorageException extends Exception {
	private static final long serialVersionUID = 1808505400731910220L;
}
