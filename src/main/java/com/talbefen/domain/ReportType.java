/*
 * The kinds of report the app tells apart, one constant per sort.
 */
package com.talbefen.domain;

public enum ReportType
{
	FEEDBACK,EXCEPTION,STATISTICS, CANCEL, PREVIEW, SURVEY
}
