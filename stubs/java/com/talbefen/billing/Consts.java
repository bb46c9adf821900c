/*
 * Stand-in for the in-app billing client (stubs/): only the constants the app uses.
 */
package com.talbefen.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
