/*
 * Stand-in for the net.robotmedia.billing library and the store behind it, which this program
 * does not rebuild: only the members that PiGame calls. It answers unpaid: billing is not
 * supported and nothing is bought unless a test delivers it.
 */
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController {
	public interface IConfiguration {
		byte[] getObfuscationSalt();

		String getPublicKey();
	}

	private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
	private static final Set<String> unconfirmed = new HashSet<String>();
	private static IConfiguration configuration;
	private static boolean supported = false;
	private static boolean transactionsRestored = false;

	public static void setConfiguration(IConfiguration config) {
		configuration = config;
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onBillingChecked(supported);
		}
	}

	public static void restoreTransactions(Context context) {
		transactionsRestored = true;
	}

	public static boolean isTransactionsRestored() {
		return transactionsRestored;
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		BillingRequest.ResponseCode response = supported ? BillingRequest.ResponseCode.RESULT_OK : BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE;
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onRequestPurchaseResponse(itemId, response);
		}
	}

	/** Confirms the store's notification for this item; false when there is none to confirm. */
	public static boolean confirmNotifications(Context context, String itemId) {
		return unconfirmed.remove(itemId);
	}

	/** For tests only: what the store says when billing is checked. */
	public static void setBillingSupported(boolean billingSupported) {
		supported = billingSupported;
	}

	/** For tests only: the store delivers a purchase state, which then waits for confirmation. */
	public static void deliverPurchaseState(String itemId, Transaction.PurchaseState state) {
		unconfirmed.add(itemId);
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onPurchaseStateChanged(itemId, state);
		}
	}
}
