/*
 * Connects an Android in-app billing library to native game code. Construction hands this object
 * to native code. `Initialise` then registers it as the library's configuration and observer and
 * starts the billing-support check, whose result is cached for `IsInAppBillingSupported`. Library
 * callbacks about purchase requests and purchase states are turned into native success, failure,
 * refund or cancellation calls, and several failures also send an analytics event with the
 * response code as the reason. `Purchase` starts a purchase, `FinishTransaction` confirms its
 * notifications, and `Destroy` unregisters the observer.
 */
package com.qualario.pigame;

import android.util.Log;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class PiGameOnlineIap extends AbstractBillingObserver implements BillingController.IConfiguration
{
  private PiGame m_Context;
  private boolean m_InAppBillingSupported = false;
	
	@Override
	public byte[] getObfuscationSalt()
	{
		return new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}
	
	@Override
	public String getPublicKey()
	{
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}

	@Override
	public void onBillingChecked(boolean supported)
	{
	  // The restore request below runs whether `supported` is true or false, and only when the
	  // observer base reports transactions as not yet restored.
	  m_InAppBillingSupported = supported;
		if (!this.isTransactionsRestored())
		{
			BillingController.restoreTransactions(m_Context);
		}
	}

	@Override
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state)
	{
		// Only PURCHASED, CANCELLED and REFUNDED reach native code, and the transaction id passed
		// is always an empty string; any other state is ignored.
		switch( state )
		{
		  case PURCHASED:
		    nativePurchaseSuccessful(itemId, "");
		    Log.e("PiGame", "Purchased : " + itemId);
		    break;
		  case CANCELLED:
		    nativePurchaseFailed(itemId, "", "Charge failed on server");
		    Log.e("PiGame", "Cancelled : " + itemId);
		    break;
		  case REFUNDED:
		    nativePurchaseRefunded(itemId, "");
		    Log.e("PiGame", "Refunded : " + itemId);
		    break;
		  default:
		    break;
		}
	}
	
	@Override
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response)
	{
	  // RESULT_OK only logs, because success reaches native code from `onPurchaseStateChanged`. A
	  // user cancel calls `nativePurchaseCancelled` without analytics. Each of the five error
	  // codes calls `nativePurchaseFailed` with a readable description and sends an
	  // InAppBillingFailure event whose reason is the code's name.
	  switch( response )
	  {
	    case RESULT_OK:
	      Log.e("PiGame", "RESULT_OK : " + itemId);
	      break;
	    case RESULT_USER_CANCELED:
	      nativePurchaseCancelled(itemId);
	      Log.e("PiGame", "RESULT_USER_CANCELED : " + itemId);
	      break;
	    case RESULT_SERVICE_UNAVAILABLE:
	      m_Context.m_analyticsSystem.FromNativeSendEvent("InAppBillingFailure", "Reason", "RESULT_SERVICE_UNAVAILABLE");
	      nativePurchaseFailed(itemId, "", "In-App-Billing service unavailable");
	      Log.e("PiGame", "RESULT_SERVICE_UNAVAILABLE : " + itemId);
	      break;
	    case RESULT_BILLING_UNAVAILABLE:
	      m_Context.m_analyticsSystem.FromNativeSendEvent("InAppBillingFailure", "Reason", "RESULT_BILLING_UNAVAILABLE");
	      nativePurchaseFailed(itemId, "", "In-App-Billing unavailable");
	      Log.e("PiGame", "RESULT_BILLING_UNAVAILABLE : " + itemId);
	      break;
	    case RESULT_ITEM_UNAVAILABLE:
	      m_Context.m_analyticsSystem.FromNativeSendEvent("InAppBillingFailure", "Reason", "RESULT_ITEM_UNAVAILABLE");
	      nativePurchaseFailed(itemId, "", "In-App-Billing item unavailable");
	      Log.e("PiGame", "RESULT_ITEM_UNAVAILABLE : " + itemId);
	      break;
	    case RESULT_DEVELOPER_ERROR:
	      nativePurchaseFailed(itemId, "", "In-App-Billing developer error");
	      m_Context.m_analyticsSystem.FromNativeSendEvent("InAppBillingFailure", "Reason", "RESULT_DEVELOPER_ERROR");
	      Log.e("PiGame", "RESULT_DEVELOPER_ERROR : " + itemId);
	      break;
	    case RESULT_ERROR:
	      nativePurchaseFailed(itemId, "", "In-App-Billing unknown error");
	      m_Context.m_analyticsSystem.FromNativeSendEvent("InAppBillingFailure", "Reason", "RESULT_ERROR");
	      Log.e("PiGame", "RESULT_ERROR : " + itemId);
	      break;
	    default:
	      break;
	  }
	}
	
  PiGameOnlineIap(PiGame context)
  {
    super(context);
    // Passes this instance to native code before `m_Context` is assigned below.
    nativeIapInit(this);
    m_Context = context;
    m_InAppBillingSupported = false;
  }
  
  public boolean Initialise( )
  {
    // The configuration is set before the observer is registered and the check starts. Until
    // `onBillingChecked` arrives, `IsInAppBillingSupported` returns false; this method itself
    // always returns true.
    BillingController.setConfiguration(this);
    BillingController.registerObserver(this);
    BillingController.checkBillingSupported(m_Context);
    return true;
  }

  public boolean IsInAppBillingSupported()
  {
    return m_InAppBillingSupported;
  }
  
  public void Destroy()
  {
    BillingController.unregisterObserver(this);
  }

  public void Purchase(String productId)
  {
    // The outcome arrives later, through `onRequestPurchaseResponse` and `onPurchaseStateChanged`.
    BillingController.requestPurchase(m_Context, productId, false);
  }
  
  public boolean FinishTransaction(String productId, String AppStoreTransactionId)
  {
    // Only `productId` is passed to the library; the result is the library's return value.
    return BillingController.confirmNotifications(m_Context, productId);
  }

  public static native void nativeIapInit(PiGameOnlineIap iap);
  public static native void nativePurchaseSuccessful(String productId, String AppStoreTransactionId);
  public static native void nativePurchaseFailed(String productId, String AppStoreTransactionId, String description);
  public static native void nativePurchaseRefunded(String productId, String AppStoreTransactionId);
  public static native void nativePurchaseCancelled(String productId);
}
