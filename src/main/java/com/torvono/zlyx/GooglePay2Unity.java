/*
 * Callback interface for forwarding finished purchases and their price details.
 */
package com.torvono.zlyx;

public interface GooglePay2Unity {
    void FinishPay(String originalJson, String signature, String orderId);
    void FinishPayEvent(String item, String currencyCode, float price, String sku);
}
