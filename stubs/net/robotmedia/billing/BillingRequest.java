/*
 * Stand-in for the net.robotmedia.billing library and the store behind it, which this program
 * does not rebuild: only the members that PiGame calls. It answers unpaid: billing is not
 * supported and nothing is bought unless a test delivers it.
 */
package net.robotmedia.billing;

public class BillingRequest {
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
