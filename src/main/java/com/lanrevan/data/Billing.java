/*
 * Carries one payment through PayLogic: it copies the caller's PayRequest and adds the fields the
 * server and later steps fill in. PayLogic writes checkNum, port, paymentCode and desc, and
 * PhoneUtil.sendSms reads port and writes desc; the object is shared between the worker thread and
 * the callbacks, with no locking.
 */
package com.lanrevan.data;

import android.app.Activity;

/**
 * A PayRequest on its way through PayLogic, with what the server answered for it.
 */
public class Billing extends PayRequest {
    /**
     * Public and unguarded; the latest text wins, whether it came from the server, an exception or
     * an SMS failure.
     */
    public String desc;
    private String orderTID;
    private int paytype;
    /**
     * Starts as "" so a charge that never had a serial number posts an empty value.
     */
    private String serialNo = "";
    private String checkNum;
    private String port;
    private String paymentCode;

    /**
     * Copies all eight request fields; paytype starts at 0 and the server fields start null.
     */
    public Billing(PayRequest request) {
        super(request.getActivity(), request.getTransactionId(), request.getPropsName(),
                request.getPrice(), request.getCPPayType(), request.getOperator(),
                request.getShowUI(), request.getCard());
    }

    /**
     * Leaves propsName and card empty, operator 0 and showUI false.
     */
    public Billing(Activity activity, String transactionId, int price, String cpPayType) {
        super(activity, transactionId, "", price, cpPayType, 0, false, "");
    }

    public String getOrderTID() {
        return orderTID;
    }

    public void setOrderTID(String orderTID) {
        this.orderTID = orderTID;
    }

    public int getPaytype() {
        return paytype;
    }

    public void setPaytype(int paytype) {
        this.paytype = paytype;
    }

    /**
     * The only way to change the card, since PayRequest's field is protected and has no public
     * setter.
     */
    public void setCard(String card) {
        this.card = card;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCheckNum() {
        return checkNum;
    }

    public void setCheckNum(String checkNum) {
        this.checkNum = checkNum;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }
}
