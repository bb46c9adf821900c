package com.talbefen.domain;

import java.io.Serializable;

/**
 * The user's name, email and message, sent with the phone statistics.
 */
public class FeedbackReport extends Report implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private String message;

	public void setName(String name) {
		this.name = name;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
