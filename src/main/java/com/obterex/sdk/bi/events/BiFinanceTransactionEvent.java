/*
 * Builds a Finance-tagged "transaction" event. After the base constructor sets the shared envelope
 * and context, the eight currency and item arguments are added to properties as given. Because the
 * tag is Finance, there is no loop_id.
 */
package com.obterex.sdk.bi.events;

import org.json.JSONException;

public class BiFinanceTransactionEvent extends BiBaseEvent {

    /**
     * Received and spent values sit side by side in properties. A null argument leaves its key
     * out, since org.json's put removes a key given a null value.
     */
    public BiFinanceTransactionEvent(String dCurrencyReceivedType,
                                     String mCurrencyReceived,
                                     String dCurrencySpentType,
                                     String mCurrencySpent,
                                     String dTransactionType,
                                     String dAction,
                                     String cItemsReceived,
                                     String cItemsUsed) {
        super("transaction", EventTag.Finance);
        try {
            properties.put("d_currency_received_type", dCurrencyReceivedType);
            properties.put("m_currency_received", mCurrencyReceived);
            properties.put("d_currency_spent_type", dCurrencySpentType);
            properties.put("m_currency_spent", mCurrencySpent);
            properties.put("d_transaction_type", dTransactionType);
            properties.put("d_action", dAction);
            properties.put("c_items_received", cItemsReceived);
            properties.put("c_items_used", cItemsUsed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
