/*
 * Tests InAppPurchaseManagerImpl against a BillingClient whose catalogue, approved and bought
 * lists the tests fill directly. setUp puts coins100 in as an in-app product and premium as a
 * subscription, queries both kinds plus gems, which is not in the catalogue, and lets the queries
 * finish. Each outcome reaches the engine as a Native call logged by EngineLog with handle 21
 * first. last reads the latest such call, and buyCoins completes a paid purchase that later tests
 * build on.
 */
package com.e1c.mobile.inappbilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.e1c.mobile.App;

import engine.EngineLog;
import engine.Host;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmsBillingTest
{
	/**
	 * The purchase's JSON: it is not acknowledged, and a receipt is this text with the signature
	 * text appended right after it.
	 */
	private static final String COINS = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.kl1c.mobil.sklad\",\"productId\":\"coins100\","
		+ "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok1\",\"acknowledged\":false}";

	private InAppPurchaseManagerImpl manager;
	private BillingClient store;

	@Before
	public void setUp() throws Exception
	{
		Host.start();
		// 21 is the handle that comes back as the first argument of each Native call.
		manager = InAppPurchaseManagerImpl.getInstance(21, App.sActivity);
		Host.idle(0);
		// The client is read only after idling.
		store = manager.billingClient;
		store.catalogue.add(new SkuDetails("{\"productId\":\"coins100\",\"type\":\"inapp\",\"title\":\"100 coins\","
			+ "\"price\":\"0.99 USD\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
		store.catalogue.add(new SkuDetails("{\"productId\":\"premium\",\"type\":\"subs\",\"title\":\"Premium\","
			+ "\"price\":\"4.99 EUR\",\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\"}"));
		// Asking for gems, which the catalogue lacks, still returns true.
		assertTrue(manager.queryPurchasesList(new String[] {"coins100", "gems"}, false));
		assertTrue(manager.queryPurchasesList(new String[] {"premium"}, true));
		Host.idle(0);
	}

	/**
	 * Throws if nothing was logged under the name, since get(-1) fails.
	 */
	private static Object[] last(String name)
	{
		List<EngineLog.Call> calls = EngineLog.calls("InAppPurchaseManagerImpl." + name);
		return calls.get(calls.size() - 1).args;
	}

	/** The user buys coins100 (the store is told that the flow for it ends paid) and the purchase is delivered. */
	private void buyCoins() throws Exception
	{
		// The purchase is added with a signature text, so the next purchase flow for coins100 ends
		// paid.
		store.approved.add(new Purchase(COINS, "c2ln"));
		assertTrue(manager.queryPurchaseProcess("coins100"));
		Host.idle(0);
	}

	@Test
	public void productsAreListedAndNothingIsPaidFor()
	{
		assertEquals(3, EngineLog.calls("InAppPurchaseManagerImpl.NativeTaskFinish").size());
		assertTrue(manager.purchasesSupported());
		manager.getPurchasesList(false, new String[] {"coins100", "premium", "gems"});
		// gems is missing from the catalogue, so only coins100 and premium are listed, in that
		// order.
		SkuDetails[] listed = (SkuDetails[]) last("NativeQueryPurchases")[1];
		assertEquals(2, listed.length);
		assertEquals("100 coins", InAppPurchaseManagerImpl.getTitle(listed[0]));
		assertEquals(4990000, InAppPurchaseManagerImpl.getPriceAmountMicros(listed[1]));

		assertFalse(manager.queryPurchaseProcess("coins100"));
		// The arguments are: handle, success, product, receipt, detail pairs and error text.
		assertArrayEquals(new Object[] {21L, false, "coins100", null, new String[0], "Not paid for"}, last("NativeFinishPurchase"));
		assertFalse(manager.queryPurchaseProcess("gems"));
		assertEquals("Unknown SKU", last("NativeFinishPurchase")[5]);
		// null when nothing is owned.
		assertNull(manager.queryOwnedPurchasesList(true, true));
		assertFalse(manager.purchaseIsPurchased("coins100"));
		assertFalse(manager.queryAcknowledgeProcess("coins100"));
		assertFalse(manager.queryConsumeProcess("coins100"));
		assertEquals("", manager.getPurchaseReceipt("coins100"));
		manager.dispose();
		// After dispose the manager no longer reports support.
		assertFalse(manager.purchasesSupported());
	}

	@Test
	public void aPaidPurchaseIsOwnedAcknowledgedAndConsumed() throws Exception
	{
		buyCoins();
		// The receipt is COINS followed directly by the signature; the details alternate key and
		// value, and PaymentQuantity is empty.
		assertArrayEquals(new Object[] {21L, true, "coins100", COINS + "c2ln", new String[] {"TransactionId", "GPA.1", "ProductId",
			"coins100", "LocalizedTitle", "100 coins", "CurrencyCode", "USD", "ProductPrice", "0.99 USD", "PaymentQuantity", ""}, null},
			last("NativeFinishPurchase"));
		assertTrue(manager.purchaseIsPurchased("coins100"));
		manager.getPurchasesList(true, new String[] {"coins100", "premium"});
		// With true, premium is listed first.
		assertEquals("premium", ((SkuDetails[]) last("NativeQueryPurchases")[1])[0].getSku());
		assertArrayEquals(new String[] {"coins100"}, manager.queryOwnedPurchasesList(true, true));
		// COINS says acknowledged is false.
		assertFalse(manager.checkAcknowledged("coins100"));

		// The check reports back through NativeReceiptValidationFinish after idling.
		manager.validatePurchaseReceiptOld(manager.getPurchaseReceipt("coins100"));
		Host.idle(0);
		assertEquals(true, last("NativeReceiptValidationFinish")[1]);
		assertTrue(manager.queryAcknowledgeProcess("coins100"));
		Host.idle(0);
		assertEquals(true, last("NativeFinishAcknowledge")[1]);
		assertTrue(manager.checkAcknowledged("coins100"));
		assertTrue(manager.queryConsumeProcess("coins100"));
		Host.idle(0);
		assertEquals(true, last("NativeFinishConsume")[1]);
		// Once consumed, coins100 is no longer owned.
		assertFalse(manager.purchaseIsPurchased("coins100"));
	}

	@Test
	public void unverifiedOrLostPurchasesAreNotTakenAsOwned() throws Exception
	{
		buyCoins();
		// no google_inapps_key to check the signature with: the unacknowledged purchase is not taken
		assertNull(manager.queryOwnedPurchasesList(true, false));
		assertFalse(manager.purchaseIsPurchased("coins100"));

		// With false as the first flag, the purchase is taken as owned.
		manager.queryOwnedPurchasesList(false, false);
		assertTrue(manager.purchaseIsPurchased("coins100"));
		store.bought.clear(); // refunded
		assertTrue(manager.queryAcknowledgeProcess("coins100"));
		Host.idle(0);
		// The store no longer holds the purchase, so acknowledging fails and no consume is
		// reported.
		assertArrayEquals(new Object[] {21L, false}, last("NativeFinishAcknowledge"));
		assertTrue(EngineLog.calls("InAppPurchaseManagerImpl.NativeFinishConsume").isEmpty());
		manager.validatePurchaseReceiptOld(manager.getPurchaseReceipt("coins100"));
		Host.idle(0);
		assertArrayEquals(new Object[] {21L, false}, last("NativeReceiptValidationFinish"));
	}

	@Test
	public void receiptsAreCheckedAgainstTheKey() throws Exception
	{
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(COINS.getBytes());
		// The receipt is the JSON plus a Base64 SHA1withRSA signature over the JSON bytes. The key
		// is the public key's X.509 encoding in Base64.
		String receipt = COINS + Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

		assertTrue(manager.validatePurchaseReceipt(receipt, key));
		// Changing the token after signing makes the signature fail.
		assertFalse(manager.validatePurchaseReceipt(receipt.replace("tok1", "tok2"), key));
		// The token and time are read from the JSON part of the receipt.
		Purchase data = manager.getReceiptData(receipt);
		assertEquals("tok1", InAppPurchaseManagerImpl.getPurchaseToken(data));
		assertEquals(1700000000000L, InAppPurchaseManagerImpl.getPurchaseTime(data));
	}
}
