/*
 * Report that carries one ExceptionEntry built from a Throwable; the no-argument constructor
 * leaves it null. Both constructors still get Report's timestamp and version.
 */
package com.talbefen.domain;

import java.io.Serializable;

public class ExceptionReport extends Report implements Serializable
{
	private static final long serialVersionUID = 1L;
	ExceptionEntry exceptionEntry=null;

	public ExceptionReport(){};
	
	public ExceptionReport(Throwable ex)
	{
		this.exceptionEntry = new ExceptionEntry(ex);
	}
	
	public ExceptionEntry getExceptionEntry() {
		return exceptionEntry;
	}

	public void setExceptionEntry(ExceptionEntry exceptionEntry) {
		this.exceptionEntry = exceptionEntry;
	}
}
