/*
 * An unchecked exception with no message or fields of its own beyond its serial id.
 */
package com.alnolia.phone.data;

public class InvalidApiVersionException extends RuntimeException {
    private static final long serialVersionUID = 1662198403682805716L;
}
