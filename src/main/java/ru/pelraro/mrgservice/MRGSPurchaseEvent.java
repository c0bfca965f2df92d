/*
 * Turns a purchase's JSON, its signed data and its signature into a BankCheckReceipt request
 * carrying product details, user, transaction id, receipt, billing name and price. The billing
 * name and statOnly flag are fixed per event object and applied to every request it builds.
 * Private helpers derive the transaction id, numeric price and currency from the parsed maps.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSPurchaseEvent {
    private final String billing;
    private final boolean statOnly;

    MRGSPurchaseEvent(String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    Optional<? extends MRGSRequest> createPurchaseRequest(String purchaseJson,
                                                          String signedData,
                                                          String signature) {
        // Logs and returns an empty Optional, without building a request, when
        // MRGSStringUtils.isEmpty holds for any of the three inputs.
        if (MRGSStringUtils.isEmpty(purchaseJson)
                || MRGSStringUtils.isEmpty(signedData)
                || MRGSStringUtils.isEmpty(signature)) {
            MRGSLog.error("MRGSMetrics.addPurchase some input params are null or empty");
            return Optional.empty();
        }

        MRGSMap signedDataMap   = MRGSJson.mapWithString(signedData);
        MRGSMap purchaseJsonMap = MRGSJson.mapWithString(purchaseJson);

        // Missing product fields default to empty strings.
        String productId   = (String) purchaseJsonMap.get("productId", "");
        String productName = (String) purchaseJsonMap.get("title", "");
        String description = (String) purchaseJsonMap.get("description", "");
        String type        = (String) purchaseJsonMap.get("type", "");
        String transactionId   = getTransactionId(productId, signedDataMap);
        Optional<Double> price = getPriceDouble(purchaseJsonMap);
        Optional<String> currency = getCurrency(purchaseJsonMap);
        String localizedPrice = (String) purchaseJsonMap.get("price", "");

        // The receipt is a JSON object wrapping the signature and the raw signed data string.
        final MRGSMap purchaseReceiptMap = new MRGSMap()
                .addObject("signature", signature)
                .addObject("data", signedData);
        String receipt = MRGSJson.stringWithMap(purchaseReceiptMap);

        MRGSRequest.BankCheckReceipt tr = new MRGSRequest.BankCheckReceipt(statOnly);
        tr.setProductSku(productId);
        tr.setProductDescription(description);
        tr.setProductTitle(productName);
        tr.setProductType(type);
        tr.setUserId(getUserId());
        tr.setTransactionId(transactionId);
        tr.setTransactionReceipt(receipt);
        tr.setBilling(billing);

        tr.setGooglePurchaseInfo(purchaseJson, signedData, signature);

        // A numeric price is sent only when both the micros amount and the currency code are
        // present. Otherwise the localized price text is sent, which may be empty.
        if (price.isPresent() && currency.isPresent()) {
            tr.setPrice(price.get(), currency.get());
        } else {
            tr.setPrice(localizedPrice);
        }

        return Optional.of(tr);
    }

    private String getTransactionId(String productId, MRGSMap signedDataMap) {
        // For these two test product ids, the id is a generated unique id followed by the current
        // Unix time; any order id in the signed data is not used.
        if ("android.test.purchased".equals(productId)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if ("android.test.reward".equals(productId)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            String orderId;
            // Without an orderId in the signed data, the id is MRGS.md5 of productId, purchaseTime
            // and purchaseToken joined as text. The leading empty string makes the first + a
            // string concatenation.
            if (!signedDataMap.containsKey("orderId")) {
                orderId = MRGS.md5("" + signedDataMap.get("productId")
                        + signedDataMap.get("purchaseTime")
                        + signedDataMap.get("purchaseToken"));
            } else {
                orderId = signedDataMap
                        .valueForKey("orderId")
                        .toString();
            }
            return orderId;
        }
    }

    private String getUserId() {
        // Empty string when no current user is set.
        return MRGSUsers.instance().getCurrentUserIdOptional().orElse("");
    }

    private Optional<Double> getPriceDouble(MRGSMap purchaseJsonMap) {
        final Object priceMicros = purchaseJsonMap.get("price_amount_micros");
        if (priceMicros != null) {
            // The amount is in micros, so price_amount_micros 990000 gives a price of 0.99. A
            // non-numeric value makes parseDouble throw NumberFormatException out of
            // createPurchaseRequest.
            Double price = Double.parseDouble(priceMicros.toString());
            price *= 1e-06;
            return Optional.of(price);
        }

        return Optional.empty();
    }

    private Optional<String> getCurrency(MRGSMap purchaseJsonMap) {
        final Object currency = purchaseJsonMap.get("price_currency_code");
        if (currency != null) {
            return Optional.of((String) currency);
        }

        return Optional.empty();
    }

}
