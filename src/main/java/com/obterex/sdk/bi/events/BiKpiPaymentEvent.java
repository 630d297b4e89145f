/*
 * Builds the same "payment" event with the same ten properties as the Finance variant, but tagged
 * Core. That tag makes the base constructor add loop_id from the KPI counter.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiKpiPaymentEvent extends BiBaseEvent {

    public BiKpiPaymentEvent(String amount,
                             String currency,
                             String iapProductId,
                             String iapProductName,
                             String iapProductType,
                             String transactionId,
                             String paymentProcessor,
                             String dCurrencyReceivedType,
                             String mCurrencyReceived,
                             String cItemsReceived) {
        // The Core tag is the only difference from BiFinancePaymentEvent. It picks the loop
        // counter in the base constructor and is the value getEventTag reports.
        super("payment", EventTag.Core);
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
