/*
 * Unchecked exception with no message, fields or constructors of its own.
 */
package com.brileno.sns.app.http;

public class FileUploadException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
