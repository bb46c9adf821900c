/*
 * Stand-in for the in-app billing client (stubs/): no billing service is reachable here, so
 * billing is never supported and every purchase request fails. Nothing is ever purchased through
 * it; only a test's own call to ResponseHandler.purchaseResponse reports a purchase.
 */
package com.talbefen.billing;

import android.content.Context;

public class BillingService {

	/** A purchase request, as handed back to PurchaseObserver.onRequestPurchaseResponse. */
	public class RequestPurchase {
	}

	/** A restore request, as handed back to PurchaseObserver.onRestoreTransactionsResponse. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public void unbind() {
	}
}
