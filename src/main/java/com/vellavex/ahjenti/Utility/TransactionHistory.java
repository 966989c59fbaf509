package com.vellavex.ahjenti.Utility;

/**
 * One row of the dealer's transaction history, in the order of the service's '+'-separated
 * cells. The list shows amount, date, service and recipient; a tap fetches the receipt by
 * channel reference and service code.
 */
public class TransactionHistory {

    public String amountPaid;
    public String transactionDate;
    public String CustomerUniqueID;
    public String channelReferenceNumber;
    public String serviceFullName;
    public String serviceCode;

    public TransactionHistory(String amount, String date, String txnUniqueNo, String customerName, String meterOrPhone,
                              String channelReferenceNumber, String serviceFullName, String serviceCode) {
        amountPaid = amount;
        transactionDate = date;
        CustomerUniqueID = meterOrPhone;
        this.channelReferenceNumber = channelReferenceNumber;
        this.serviceFullName = serviceFullName;
        this.serviceCode = serviceCode;
    }
}
