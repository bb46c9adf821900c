/*
 * Stand-in for the in-app billing client (stubs/): keeps the registered observer. Only a test
 * calls purchaseResponse; the stand-in itself never reports a purchase.
 */
package com.talbefen.billing;

public class ResponseHandler {
	private static PurchaseObserver purchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		purchaseObserver = observer;
	}

	/** Reports a purchase state to the registered observer, on its handler. */
	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState,
			String productId, long purchaseTime, String developerPayload) {
		if (purchaseObserver != null) {
			purchaseObserver.postPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
		}
	}
}
