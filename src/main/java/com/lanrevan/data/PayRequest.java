/*
 * Holds the caller's payment request as plain fields, set once through the constructor and never
 * checked, so nulls and negative prices pass through as given. Only showUI has a public setter;
 * card is protected so that Billing can replace it.
 */
package com.lanrevan.data;

import android.app.Activity;

/**
 * What a caller fills in to ask for a payment.
 */
public class PayRequest {
    private final Activity activity;
    private final String transactionId;
    private final String propsName;
    private final int price;
    private final String cpPayType;
    private final int operator;
    private boolean showUI;
    protected String card;

    /**
     * Arguments are stored in the order shown; Billing's copy constructor depends on the getters
     * returning them unchanged.
     */
    public PayRequest(Activity activity, String transactionId, String propsName, int price,
            String cpPayType, int operator, boolean showUI, String card) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.propsName = propsName;
        this.price = price;
        this.cpPayType = cpPayType;
        this.operator = operator;
        this.showUI = showUI;
        this.card = card;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPropsName() {
        return propsName;
    }

    public int getPrice() {
        return price;
    }

    public String getCPPayType() {
        return cpPayType;
    }

    public int getOperator() {
        return operator;
    }

    public boolean getShowUI() {
        return showUI;
    }

    public void setShowUI(boolean showUI) {
        this.showUI = showUI;
    }

    public String getCard() {
        return card;
    }
}
