/*
 * Holds the fields of one purchase response as process-wide static strings behind static getters
 * and setters. A writer sets each field with its setter, and any later reader sees those values
 * until they are overwritten, so there is a single current response rather than one per object.
 * Values are kept exactly as given, except that the token is read back with its whitespace
 * stripped.
 */
package com.vellavex.ahjenti.ProviderResponseClasses;

public class EkoPurchaseResponse {
    /**
     * Every field is static, so creating an instance gives no separate copy. A second response
     * overwrites the first field by field, and a field that is not set again keeps its older
     * value.
     */
    private static String status;
    private static String customerId;
    private static String amount;
    private static String date;
    private static String accountType;
    private static String address;
    private static String customerBusinessUnit;
    private static String customerMeterNumber;
    private static String payer;
    private static String ref;
    private static String message;
    private static String token;
    private static String units;
    private static String tax;
    private static String receiptNumber;
    private static String orderId;
    private static String transactionID;
    private static String type;
    private static String apiVersion;
    private static String originalAgent;

    /**
     * Each getter returns null until its setter has been called, except getToken, which throws
     * instead.
     */
    public static String getStatus() {
        return status;
    }

    public static void setStatus(String status) {
        EkoPurchaseResponse.status = status;
    }

    public static String getCustomerId() {
        return customerId;
    }

    public static void setCustomerId(String customerId) {
        EkoPurchaseResponse.customerId = customerId;
    }

    /**
     * Amounts and other figures stay as text, with no parsing or rounding here, so "1000.00" is
     * returned as "1000.00".
     */
    public static String getAmount() {
        return amount;
    }

    public static void setAmount(String amount) {
        EkoPurchaseResponse.amount = amount;
    }

    public static String getDate() {
        return date;
    }

    public static void setDate(String date) {
        EkoPurchaseResponse.date = date;
    }

    public static String getAccountType() {
        return accountType;
    }

    public static void setAccountType(String accountType) {
        EkoPurchaseResponse.accountType = accountType;
    }

    public static String getAddress() {
        return address;
    }

    public static void setAddress(String address) {
        EkoPurchaseResponse.address = address;
    }

    public static String getCustomerBusinessUnit() {
        return customerBusinessUnit;
    }

    public static void setCustomerBusinessUnit(String customerBusinessUnit) {
        EkoPurchaseResponse.customerBusinessUnit = customerBusinessUnit;
    }

    public static String getCustomerMeterNumber() {
        return customerMeterNumber;
    }

    public static void setCustomerMeterNumber(String customerMeterNumber) {
        EkoPurchaseResponse.customerMeterNumber = customerMeterNumber;
    }

    public static String getPayer() {
        return payer;
    }

    public static void setPayer(String payer) {
        EkoPurchaseResponse.payer = payer;
    }

    public static String getRef() {
        return ref;
    }

    public static void setRef(String ref) {
        EkoPurchaseResponse.ref = ref;
    }

    public static String getMessage() {
        return message;
    }

    public static void setMessage(String message) {
        EkoPurchaseResponse.message = message;
    }

    /**
     * Every whitespace run is removed, including tabs and line breaks, so "1234 5678 9012" reads
     * back as "123456789012"; the stored value itself is left unchanged.
     */
    public static String getToken() {
        return token.replaceAll("\\s+","");
    }

    /**
     * The token is stored as given; passing null here makes the next getToken call throw a
     * NullPointerException.
     */
    public static void setToken(String token) {
        EkoPurchaseResponse.token = token;
    }

    public static String getUnits() {
        return units;
    }

    public static void setUnits(String units) {
        EkoPurchaseResponse.units = units;
    }

    public static String getTax() {
        return tax;
    }

    public static void setTax(String tax) {
        EkoPurchaseResponse.tax = tax;
    }

    public static String getReceiptNumber() {
        return receiptNumber;
    }

    public static void setReceiptNumber(String receiptNumber) {
        EkoPurchaseResponse.receiptNumber = receiptNumber;
    }

    public static String getOrderId() {
        return orderId;
    }

    public static void setOrderId(String orderId) {
        EkoPurchaseResponse.orderId = orderId;
    }

    /**
     * transactionID, orderId and receiptNumber are independent fields, and setting one never fills
     * the others.
     */
    public static String getTransactionID() {
        return transactionID;
    }

    public static void setTransactionID(String transactionID) {
        EkoPurchaseResponse.transactionID = transactionID;
    }

    public static String getType() {
        return type;
    }

    public static void setType(String type) {
        EkoPurchaseResponse.type = type;
    }

    public static String getApiVersion() {
        return apiVersion;
    }

    public static void setApiVersion(String apiVersion) {
        EkoPurchaseResponse.apiVersion = apiVersion;
    }

    public static String getOriginalAgent() {
        return originalAgent;
    }

    public static void setOriginalAgent(String originalAgent) {
        EkoPurchaseResponse.originalAgent = originalAgent;
    }
}
