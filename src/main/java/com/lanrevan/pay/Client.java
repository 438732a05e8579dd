/*
 * Holds process-wide values that the server requests carry: product id and key, country code,
 * IMSIs, telco and carrier-billing settings. All are plain statics with no synchronization, so
 * they are meant to be set before payments start and read from worker threads afterwards.
 */
package com.lanrevan.pay;

import com.lanrevan.data.ResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The caller's product and the device's SIM, as the server requests carry them.
 */
public class Client {
    /**
     * PhoneUtil.normalizePhone strips this prefix and toMsisdn adds it back; PayLogic sends it as
     * countryCode.
     */
    public static String CONTRY_CODE = "62";
    /** The SIM's telco; numbers of another telco are refused where the check applies. */
    public static String telcoName = "";
    /**
     * Sent in every charge; m_iIMSI1 and m_iIMSI2 only feed PhoneUtil.isSingleSim.
     */
    public static String m_iIMSI = "";
    public static String m_iIMSI1 = "";
    public static String m_iIMSI2 = "";
    /** Result codes that onPayResult reports to the server. */
    public static List<Integer> m_uploadErrorCode = new ArrayList<>(Arrays.asList(
            ResultCode.ERROR, ResultCode.EXCEPTION, ResultCode.PREPARE_ERROR, ResultCode.WALLET_ERROR));
    public static DcbInfo m_DcbInfo = new DcbInfo();

    /**
     * Both stay "" until set; seal sends productId in the clear, while the key only drives the
     * digest and encryption.
     */
    private static String productId = "";
    private static String productKey = "";

    public static String getProductId() {
        return productId;
    }

    public static void setProductId(String productId) {
        Client.productId = productId;
    }

    /** The product key that requests are signed and encrypted with. */
    public static String getEncrypt() {
        return productKey;
    }

    public static void setEncrypt(String productKey) {
        Client.productKey = productKey;
    }

    /** Carrier billing settings. */
    public static class DcbInfo {
        /** 0: a number must belong to Client.telcoName. */
        public int numberCheckMode = 0;
    }
}
