/*
 * Holds the result of a payment as the caller sees it. Code, transaction id, props name and pay
 * type are fixed in the constructor; price, desc, offline payment code and publisher can be
 * changed afterwards.
 */
package com.lanrevan.pay;

/**
 * The result of a payment, as the caller's IPayCallback receives it.
 */
public class BlueMessage {
    private final int code;
    private final String transactionId;
    private final String propsName;
    /**
     * Kept as text and, unlike code, writable after construction.
     */
    private String price;
    private final String payType;
    /**
     * desc, offlinePaymentCode and publisher stay null until a setter runs; the constructor does
     * not set them.
     */
    private String desc;
    private String offlinePaymentCode;
    private String publisher;

    /**
     * Price arrives as a String, not the int that PayRequest holds.
     */
    public BlueMessage(int code, String transactionId, String propsName, String price, String payType) {
        this.code = code;
        this.transactionId = transactionId;
        this.propsName = propsName;
        this.price = price;
        this.payType = payType;
    }

    public int getCode() {
        return code;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPropsName() {
        return propsName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPayType() {
        return payType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOfflinePaymentCode() {
        return offlinePaymentCode;
    }

    public void setOfflinePaymentCode(String offlinePaymentCode) {
        this.offlinePaymentCode = offlinePaymentCode;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }
}
