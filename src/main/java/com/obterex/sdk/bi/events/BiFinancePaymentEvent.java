/*
 * Builds a "payment" event tagged Finance. The base constructor fills the shared envelope and
 * device context, then the ten purchase arguments are added to properties unchanged. Because the
 * tag is Finance, the event carries no loop_id.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiFinancePaymentEvent extends BiBaseEvent {

    /**
     * Each argument is stored under a fixed snake_case key. A null argument leaves its key absent,
     * because org.json's put removes the mapping for a null value.
     */
    public BiFinancePaymentEvent(String amount,
                                 String currency,
                                 String iapProductId,
                                 String iapProductName,
                                 String iapProductType,
                                 String transactionId,
                                 String paymentProcessor,
                                 String dCurrencyReceivedType,
                                 String mCurrencyReceived,
                                 String cItemsReceived) {
        super("payment", EventTag.Finance);
        try {
            properties.put("amount", amount);
            properties.put("currency", currency);
            properties.put("iap_product_id", iapProductId);
            properties.put("iap_product_name", iapProductName);
            properties.put("iap_product_type", iapProductType);
            properties.put("transaction_id", transactionId);
            properties.put("payment_processor", paymentProcessor);
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("c_items_received", cItemsReceived);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
