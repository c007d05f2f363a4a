package com.torvono.zlyx;

/**
 * Callbacks into Unity for verified purchase data and purchase analytics.
 */
public interface GooglePay2Unity {
    void FinishPay(String owkey, String checkstr, String ordernum);
    void FinishPayEvent(String item, String call, float price, String orderId);
}
