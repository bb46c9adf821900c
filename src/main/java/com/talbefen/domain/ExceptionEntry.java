package com.talbefen.domain;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * A Throwable kept as plain strings (class, message and stack trace with its causes), so that it
 * can be serialized as JSON.
 */
public class ExceptionEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String exceptionClass;
	private String message;
	private String stackTrace;

	public ExceptionEntry(Throwable ex)
	{
		exceptionClass = ex.getClass().getName();
		message = ex.getMessage();
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		stackTrace = writer.toString();
	}
}
