/*
 * Keeps the fields of one purchase response in static strings reached through static getters and
 * setters, so the whole process shares one current response. Whatever sets the fields overwrites
 * the previous values one by one, and readers see the latest value of each. Everything is kept as
 * given except the token, which is returned without whitespace.
 */
package com.vellavex.ahjenti.ProviderResponseClasses;

public class IkejaPurchaseResponse {
    /**
     * Static storage means a new instance holds nothing of its own, and any field the latest
     * writer skips still holds the earlier response's value.
     */
    private static String message;
    private static String date;
    private static String ref;
    private static String token;
    private static String address;
    private static String payer;
    private static String amount;
    private static String accountType;
    private static String sgc;
    private static String tran_id;
    private static String unit;
    private static String unitValue;
    private static String unitCost;
    private static String vat;
    private static String txnUniqueNo;
    private static String txnId;
    private static String type;
    private static String meterNo;
    private static String originalAgent;

    /**
     * Getters return null before their setters run; getToken throws in that case because it calls
     * replaceAll on the field.
     */
    public static String getOriginalAgent() {
        return originalAgent;
    }

    public static void setOriginalAgent(String originalAgent) {
        IkejaPurchaseResponse.originalAgent = originalAgent;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        IkejaPurchaseResponse.message = message;
    }

    public static String getDate() {
        return date;
    }

    public static void setDate(String date) {
        IkejaPurchaseResponse.date = date;
    }

    public static String getRef() {
        return ref;
    }

    public static void setRef(String ref) {
        IkejaPurchaseResponse.ref = ref;
    }

    /**
     * Every whitespace run is removed on each read, so "1234 5678" becomes "12345678", while the
     * stored token keeps its spaces.
     */
    public static String getToken() {
        return token.replaceAll("\\s+","");
    }

    /**
     * A null token is accepted here but makes getToken throw later.
     */
    public static void setToken(String token) {
        IkejaPurchaseResponse.token = token;
    }

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String address) {
        IkejaPurchaseResponse.address = address;
    }

    public static String getPayer() {
        return payer;
    }

    public static void setPayer(String payer) {
        IkejaPurchaseResponse.payer = payer;
    }

    /**
     * amount, unitValue, unitCost and vat are plain strings, and nothing here converts or checks
     * them.
     */
    public static String getAmount() {
        return amount;
    }

    public static void setAmount(String amount) {
        IkejaPurchaseResponse.amount = amount;
    }

    public static String getAccountType() {
        return accountType;
    }

    public static void setAccountType(String accountType) {
        IkejaPurchaseResponse.accountType = accountType;
    }

    public static String getSgc() {
        return sgc;
    }

    public static void setSgc(String sgc) {
        IkejaPurchaseResponse.sgc = sgc;
    }

    /**
     * tran_id, txnId and txnUniqueNo are separate fields, and each is read and written only
     * through its own pair of methods.
     */
    public static String getTran_id() {
        return tran_id;
    }

    public static void setTran_id(String tran_id) {
        IkejaPurchaseResponse.tran_id = tran_id;
    }

    public static String getUnit() {
        return unit;
    }

    public static void setUnit(String unit) {
        IkejaPurchaseResponse.unit = unit;
    }

    public static String getUnitValue() {
        return unitValue;
    }

    public static void setUnitValue(String unitValue) {
        IkejaPurchaseResponse.unitValue = unitValue;
    }

    public static String getUnitCost() {
        return unitCost;
    }

    public static void setUnitCost(String unitCost) {
        IkejaPurchaseResponse.unitCost = unitCost;
    }

    public static String getVat() {
        return vat;
    }

    public static void setVat(String vat) {
        IkejaPurchaseResponse.vat = vat;
    }

    public static String getTxnUniqueNo() {
        return txnUniqueNo;
    }

    public static void setTxnUniqueNo(String txnUniqueNo) {
        IkejaPurchaseResponse.txnUniqueNo = txnUniqueNo;
    }

    public static String getTxnId() {
        return txnId;
    }

    public static void setTxnId(String txnId) {
        IkejaPurchaseResponse.txnId = txnId;
    }

    public static String getType() {
        return type;
    }

    public static void setType(String type) {
        IkejaPurchaseResponse.type = type;
    }

    /**
     * meterNo is stored and returned unchanged, with no trimming or format check.
     */
    public static String getMeterNo() {
        return meterNo;
    }

    public static void setMeterNo(String meterNo) {
        IkejaPurchaseResponse.meterNo = meterNo;
    }
}
