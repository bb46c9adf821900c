/*
 * A serializable StatisticsReport subtype with no fields of its own.
 */
package com.talbefen.domain;

import java.io.Serializable;

public class PreviewReport extends StatisticsReport implements Serializable
{
	private static final long serialVersionUID = 1L;

}
