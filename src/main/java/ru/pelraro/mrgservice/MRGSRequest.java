/*
 * Builds request maps for the transfer manager: each request fills its GET, POST and
 * SENDING_PARAMS maps, and build returns one map holding all three under those keys.
 * BankCheckReceipt describes a purchase receipt check. Its constructor sets the action, platform
 * and sending flags, and each setter returns this so calls can chain. Product fields go into a
 * nested product map that is placed under POST in the constructor.
 */
package ru.pelraro.mrgservice;

public abstract class MRGSRequest {
	protected final MRGSMap mGet = new MRGSMap();
	protected final MRGSMap mPost = new MRGSMap();
	protected final MRGSMap mSendingParams = new MRGSMap();

	public MRGSMap build() {
		return new MRGSMap()
				.addObject("GET", mGet)
				.addObject("POST", mPost)
				.addObject("SENDING_PARAMS", mSendingParams);
	}
	
	static final class BankCheckReceipt extends MRGSRequest {
		private final MRGSMap mProduct = new MRGSMap();

		BankCheckReceipt(boolean statOnly) {
			super();
			mGet.put("action", "BankCheckReceipt");
			mPost.put("product", mProduct);
			mPost.put("platform", "Android");
			// Marks the request to be sent at once and securely; statOnly is passed through
			// unchanged as PAYMENT_STAT_ONLY.
			mSendingParams.put("SEND_NOW", true);
			mSendingParams.put("SECURE", true);
			mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
		}

		BankCheckReceipt setBilling(String billing) {
			mPost.put("billing", billing);
			return this;
		}

		BankCheckReceipt setTransactionId(String transactionId) {
			mPost.put("transactionId", transactionId);
			return this;
		}

		BankCheckReceipt setTransactionReceipt(String receipt) {
			mPost.put("transactionReceipt", receipt);
			return this;
		}

		BankCheckReceipt setProductSku(String sku) {
			// The SKU is written in three places: GET as "sq", POST as "transactionIdentifier" and
			// the product map as "productIdentifier".
			mGet.put("sq", sku);
			mPost.put("transactionIdentifier", sku);
			mProduct.put("productIdentifier", sku);
			return this;
		}

		BankCheckReceipt setProductTitle(String title) {
			mProduct.put("localizedTitle", title);
			return this;
		}

		BankCheckReceipt setProductDescription(String description) {
			mProduct.put("localizedDescription", description);
			return this;
		}

		BankCheckReceipt setPrice(double price, String currencyCode) {
			// Both overloads write the same "price" key. This one also records the currency code
			// as "localeIdentifier"; the string overload leaves any earlier code in place.
			mProduct.put("price", price);
			mProduct.put("localeIdentifier", currencyCode);
			return this;
		}

		BankCheckReceipt setPrice(String price) {
			mProduct.put("price", price);
			return this;
		}

		BankCheckReceipt setProductType(String type) {
			mProduct.put("type", type);
			return this;
		}

		/** Kept in SENDING_PARAMS, where the analytics and Firebase modules read them. */
		BankCheckReceipt setGooglePurchaseInfo(String purchaseJson, String signedData, String signature) {
			mSendingParams.put("GOOGLE_ITEM", purchaseJson);
			mSendingParams.put("GOOGLE_DATA", signedData);
			mSendingParams.put("GOOGLE_SIGNATURE", signature);
			return this;
		}

		BankCheckReceipt setUserId(String userId) {
			mPost.put("userId", userId);
			return this;
		}

		BankCheckReceipt setPromoFlag(boolean isPromo) {
			// The promo flag is sent under the key "sandbox".
			mPost.put("sandbox", isPromo);
			return this;
		}
	}
}
