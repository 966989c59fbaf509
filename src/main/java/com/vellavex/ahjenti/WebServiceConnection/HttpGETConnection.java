/*
 * Builds request URLs for a backend web service and returns the service's reply as text. Each
 * public method appends an endpoint path and query parameters to wsURLPrefix, then passes the URL
 * to one of three setResult variants. That variant calls makeConnection on the shared connection
 * helper, trims the returned text, and stores it in the result field, which the method then
 * returns. Most values are concatenated as given. submitPayment encodes every value, and
 * IEPurchase encodes only the name and address. Nearly every call sends the mtid joined to an app
 * version by "|".
 */
package com.vellavex.ahjenti.WebServiceConnection;

import android.util.Log;

import com.vellavex.ahjenti.IndexActivity;
import com.vellavex.ahjenti.TitlePageActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpGETConnection {
	
	/**
	 * Base that every request URL starts with; only the constructor sets it.
	 */
	String wsURLPrefix = ""; 
	
	private HttpURLConnection urlConnection;
	
	/**
	 * Reply text of the latest request, overwritten by every setResult variant. Each public method
	 * returns it right after its own call, so it always holds that call's reply.
	 */
	String result = "";
	
	public HttpGETConnection() {
		// If the system property ahjenti.ws.url is unset, the built-in default base is used.
		wsURLPrefix = System.getProperty("ahjenti.ws.url", "http://app.prod.backend.example/PwkRESTWS/PawakadRESTWSNew2.svc");
		urlConnection = new HttpURLConnection();
	}

	// a parameter value as a URL carries it, so '&', '#' or '=' in it stay part of the value
	private static String encode(String value) {
		// Applies form encoding, so a space becomes "+", "/" becomes "%2F", "|" becomes "%7C" and
		// "$" becomes "%24".
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback to the raw
			// value is not expected to run.
			return value;
		}
	}

	// hides the dealer password before a request URL is written to the log
	private static String maskPassword(String url) {
		// The pattern matches from "dealerPassword=" up to the next '&' or the end of the URL, at
		// each occurrence. For example "&dealerPassword=abc&mtid=7" becomes
		// "&dealerPassword=****&mtid=7".
		return url.replaceAll("dealerPassword=[^&]*", "dealerPassword=****");
	}

	public String loginDealer(String dealerUserName, String dealerPassword, String mtid, String longitude, String latitude){
		
		String requestURL = wsURLPrefix + "/Login?";
		
		// The mtid value carries the version after a pipe; mtid "42" with version "1.0.3" gives
		// "mtid=42|1.0.3". Only the spaces in these raw values are escaped later, by setResult.
		requestURL += "dealerUserName="+dealerUserName+"&dealerPassword="+dealerPassword+"&mtid="+mtid + "|" + TitlePageActivity.APP_VERSION + 
				"&longitude="+longitude+"&latitude="+ latitude;
		
		setResult(requestURL, String.class);
		
		Log.d("Webservice", "the login url is "+ maskPassword(requestURL));
		return result;
 	}
	@SuppressWarnings("deprecation")
	public String ResetPassword(String dealerUserName, String dealerEmail, String mtid, String longitude, String latitude){
		String requestURL = wsURLPrefix + "/ResetPassword?";
		
		// This URL has no dealerPassword parameter, so it is logged below without masking.
		requestURL += "dealerUserName="+dealerUserName+"&dealerEmail="+dealerEmail+"&mtid="+mtid+"|"
						+TitlePageActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;

		setResult(requestURL, String.class);
		
		Log.d("WebService", "reset url is "+ requestURL);
		return result;
		
	}
	
	
	public String logoutDealer(String dealerUserName) {

		String requestURL = wsURLPrefix + "/logout?";
		// Sends only the user name, with no mtid, version or coordinates.
		requestURL += "dealerUserName=" + dealerUserName;
		
		setResult(requestURL, String.class);
		return result;
	}
	@SuppressWarnings("deprecation")
	public String validateCustomerAndEPIN(String acctNo, String amt,
			String dealerUserName, String dealerPassword,
			String mtid,String businessUnit,String longitude,String latitude) {
		
		String requestURL = wsURLPrefix+ "/ValidateCustomerAndEPIN?";
		
		// The masked URL is logged both before and after the request.
		requestURL += "acctNo=" + acctNo + "&amt=" + amt + "&dealerUserName="
				+ dealerUserName + "&dealerPassword=" + dealerPassword + "&mtid="
				+ mtid+"|"+TitlePageActivity.APP_VERSION + "&businessUnit=" + businessUnit + "&longitude="+longitude+
				"&latitude="+latitude;
		
		Log.d("WebService", "the url is "+ maskPassword(requestURL));

		setResult(requestURL, String.class);
		
		Log.d("Webservice", "Validatecustomer url is "+maskPassword(requestURL));

		return result;

	}

	@SuppressWarnings("deprecation")
	public String submitPayment(String phoneNo,String amt, String acctNo,
			String dealerUserName, String custName, String custAddress,
			String crCode, String fixedCharge, String conlogTID,
			String dealerPassword, String mtid, String channelRefNo,
			String collectionType, String accountType, String orgName,
			String orgNo, String invoiceNo, String businessUnit,
			String longitude,String latitude) {

		String requestURL = wsURLPrefix+ "/SubmitPayment?";
		// Every value is encoded first, and the mtid is joined to the version before encoding, so
		// its pipe travels as %7C. The replacements below match encoded forms, so they must come
		// after this step. A custName "A$$$B" ends as "A+B", and a value of exactly "N/A" ends
		// empty.
		requestURL += "acctNo=" + encode(acctNo) + "&amt=" + encode(amt) + "&dealerUserName="
				+ encode(dealerUserName) + "&custName=" + encode(custName) + 
				"&custAddress=" + encode(custAddress) + "&crCode=" + encode(crCode)
				+ "&fixedCharge=" + encode(fixedCharge) + "&conlogTID=" + encode(conlogTID)
				+ "&dealerPassword=" + encode(dealerPassword) +
				"&mtid="+ encode(mtid+"|"+TitlePageActivity.APP_VERSION)
				+ "&collectionType="
				+ encode(collectionType) + "&accountType=" + encode(accountType)
				+ "&orgName=" + encode(orgName) + "&orgNo=" + encode(orgNo) + "&invoiceNo="
				+ encode(invoiceNo) + "&businessUnit=" + encode(businessUnit) + 
				"&channelRefNo="+encode(channelRefNo)+"&phoneNo="+encode(phoneNo)+
				"&longitude="+encode(longitude)+"&latitude="+encode(latitude);
		
		// the values are encoded by now: "N/A" reads "N%2FA", "$$$" reads "%24%24%24" and a space "+"
		requestURL = requestURL.replace("N%2FA", "");
		requestURL = requestURL.replace("%24%24%24", "+");
		requestURL = requestURL.replace(" ", "");

		setResult(requestURL, String.class);

		Log.d("Webservice", "submit payment url is "+maskPassword(requestURL));
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public String doRecharge(String phoneNo, String amt, String networkType, String rechargeType, String dealerUserName, String dealerPassword, String mtid, String longitude, String latitude){
		
		String requestURL = wsURLPrefix + "/SubmitPaymentTelco?";
		
		// Unlike loginDealer, the version comes from IndexActivity.APP_VERSION. The URL is logged
		// before it is sent.
		requestURL += "phoneNo="+phoneNo+"&amt="+amt+"&dealerUserName="+dealerUserName+"&networkType="+networkType +
				"&rechargeType="+rechargeType+"&dealerPassword="+dealerPassword+"&mtid="+mtid+"|"+IndexActivity.APP_VERSION+
				"&longitude="+longitude+"&latitude="+latitude;
		
		Log.d("Webservicerecharge", "Sending recharge values: " + maskPassword(requestURL));
		
		setResult(requestURL, String.class);
		
		
		
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getPaymentHistory(String phoneNo, String dealerUserName,
			String dealerPassword, String mtid, String longitude, String latitude) {

		String requestURL = wsURLPrefix
				+ "/GetPaymentLog?";

		// The phoneNo argument is sent under the parameter name acctNo.
		requestURL += "acctNo=" + phoneNo + "&dealerUserName=" + dealerUserName
				+ "&dealerPassword=" + dealerPassword + "&mtid=" + mtid+ "|" +TitlePageActivity.APP_VERSION+
				"&longitude="+longitude+"&latitude="+latitude;
		
		setResult(requestURL, String.class);
		
		Log.d("Webservice", "get payment history url is "+ maskPassword(requestURL));
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getCustomerReceipt(String receiptNo,String serviceCode, String dealerUserName,String dealerPassword,String mtid,
			String longitude,String latitude){

		String requestURL = wsURLPrefix + "/GetEnergyReceipt?";
		// The receiptNo argument goes out as channelRefNo. GetEnergyReceipt and getTelcoReceipt
		// build the same query and differ only in the endpoint path.
		requestURL += "channelRefNo="+receiptNo+"&serviceCode="+serviceCode+"&" +
				"dealerUserName=" + dealerUserName + "&dealerPassword=" + dealerPassword + 
				"&mtid=" + mtid+"|"+IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		
		Log.d("receipt", "the url is => "+maskPassword(requestURL));
		
		setResult(requestURL, String.class);
		Log.d("Webservice","THE VALUE OF THE URL FOR GET RECEIPT IS = " + maskPassword(requestURL));
		return result;

	}
	
	@SuppressWarnings("deprecation")
	public String getTelcoReceipt(String receiptNo,String serviceCode, String dealerUserName,String dealerPassword,String mtid,
			String longitude,String latitude){
		
		String requestURL = wsURLPrefix + "/GetTelcoReceipt?";
		requestURL += "channelRefNo="+receiptNo+"&serviceCode="+serviceCode+"&" +
							"dealerUserName=" + dealerUserName + "&dealerPassword=" + dealerPassword + 
								"&mtid=" + mtid+"|"+IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		
		
		Log.d("receipt", "the url is => "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		Log.d("Webservice","THE VALUE OF THE URL FOR GET RECEIPT IS = " + maskPassword(requestURL));
		
		return result;
		
	}
	
	/**
	 * The spaces left in unencoded values become %20 before sending. For String, the reply is cut
	 * from two past the first ':' up to the last '"', so {"d":"OK"} gives "OK". For Integer, it is
	 * cut from just past the first ':' to before the final character, so {"d":5} gives "5". A
	 * String reply with no ':' is kept whole.
	 */
	private void setResult(String url, Class c) {
		
		url =  url.replaceAll(" ", "%20");
		
		try {
			this.result = urlConnection.makeConnection(url);
			Log.d("WebService", "thus the result gotten "+this.result);
			String cn = c.getName();
			if (cn.equals("java.lang.Integer")) {
				this.result = this.result.substring(this.result.indexOf(":") + 1,
						this.result.length() - 1);
			} else if (cn.equals("java.lang.String") && this.result.contains(":")) {
				this.result = this.result.substring((this.result.indexOf(":") + 2),
						this.result.lastIndexOf("\""));
			}
		} catch (Exception e) {
			// a reply in no form this reads counts as no reply
			this.result = "";
		}
	}
	
	/**
	 * If the reply is empty, it is replaced by fallback text that has no ':', so that text is
	 * returned untrimmed. The String branch keeps everything from one past the first ':' to before
	 * the final character, so {"d":"3"} gives "\"3\"" with the quotes kept. Nothing here catches
	 * an exception, so a failure reaches the caller.
	 */
	private void setResultForUnreadMsgCount(String url, Class c) {
		
		url =  url.replaceAll(" ", "%20");

		this.result = urlConnection.makeConnection(url);
		Log.d("WebService", "thus the result gotten "+this.result);
		if (this.result.equals("")) {
			this.result = "No data received. Problem connecting to Tellumo servers. Please try again later..";
		}
		String cn = c.getName();
		if (cn.equals("java.lang.Integer")) {
			this.result = this.result.substring(this.result.indexOf(":") + 1,
					this.result.length() - 1);
		} else if (cn.equals("java.lang.String") && this.result.contains(":")) {
			this.result = this.result.substring((this.result.indexOf(":") + 1),
					this.result.length() - 1);
		}
	}
	
	/**
	 * Trims like the String branch of setResult, but an empty reply first becomes the fallback
	 * text. With no catch, a reply holding ':' with no closing quote after it throws to the
	 * caller.
	 */
	private void setResultIEPurchase(String url, Class c) {
		url =  url.replaceAll(" ", "%20");

		this.result = urlConnection.makeConnection(url);
		Log.d("WebService", "thus the result gotten "+this.result);
		if (this.result.equals("")) {
			this.result = "No data received. Problem connecting to Tellumo servers. Please try again later..";
		}
		String cn = c.getName();
		if (cn.equals("java.lang.Integer")) {
			this.result = this.result.substring(this.result.indexOf(":") + 1,
					this.result.length() - 1);
		} else if (cn.equals("java.lang.String") && this.result.contains(":")) {
			this.result = this.result.substring((this.result.indexOf(":") + 2),
					this.result.lastIndexOf("\""));
		}
	}

	@SuppressWarnings("deprecation")
	public String findTransaction(String transactionNbr) {
		String requestURL=wsURLPrefix+"/FindTransaction?";
		 // Sends only the transaction number, with no credentials or version.
		 requestURL += "transactionNumber="+transactionNbr;
		setResult(requestURL, String.class);
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getAvailableCredit(String dealerUserName,
			String dealerPassword, String mtid, String longitude, String latitude) {
		String requestURL=wsURLPrefix+"/GetAvailableCredit?";
		 // The masked URL is logged before the request is made.
		 requestURL += "dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword + "&mtid=" + mtid+"|" 
		 		+ IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		Log.d("availableCredit","URL is "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		return result;
	}

	@SuppressWarnings("deprecation")
	public String referUser(String dealerUserName, String dealerPassword, String referredEmail, String referredName, String mtid, String longitude, String latitude) {
		String requestURL=wsURLPrefix+"/ReferUser?";
		 // The referred email and name are sent unencoded, so an '&' or '#' in them would split or
		 // end the value.
		 requestURL += "dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword + "&referredEmail=" + referredEmail + "&referredName=" + referredName + "&mtid=" + mtid+"|" 
		 		+ IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		Log.d("referUser","URL is "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		return result;
	}

	@SuppressWarnings("deprecation")
	public String fetchTransactions(String dealerUserName,
			String dealerPassword,String startDate,String endDate, String mtid, String longitude, String latitude, String phoneNo) {
		String requestURL=wsURLPrefix+"/FetchTransactions?";
		 // The start and end dates are sent as given, and phoneNo comes last after the
		 // coordinates.
		 requestURL += "dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword + "&startDate="
				 		+startDate+"&endDate="+endDate+"&mtid=" + mtid+
				 		"|" + IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude+"&phoneNo="+phoneNo;
		Log.d("transactionHistory","URL is "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public String ResetPassword_new(String dealerUserName, String dealerEmail, String mtid, String longitude, String latitude){
		// Calls the same ResetPassword endpoint as ResetPassword, but takes the version from
		// IndexActivity instead of TitlePageActivity.
		String requestURL = wsURLPrefix + "/ResetPassword?";
		
		requestURL += "dealerUserName="+dealerUserName+"&dealerEmail="+dealerEmail+"&mtid="+mtid+"|"
						+IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		setResult(requestURL, String.class);
		
		Log.d("WebService", "reset url is "+ requestURL);
		return result;
		
	}


	@SuppressWarnings("deprecation")
	public String ChangePassword(String dealerUserName,
			String dealerPassword, String mtid, String longitude, String latitude) {
		String requestURL=wsURLPrefix+"/ChangePassword?";
		// Sends the password under dealerPassword; no separate new-password parameter is built
		// here.
		requestURL += "dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword
				+ "&mtid=" + mtid+"|" 
		 		+ IndexActivity.APP_VERSION+"&longitude="+longitude+"&latitude="+latitude;
		
		setResult(requestURL, String.class);
		
		Log.d("WebService", "change password "
		+ "url is "+ maskPassword(requestURL));
		
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getDealerMessages(String dealerUserName, String dealerPassword, String mtid) {

		String requestURL = wsURLPrefix + "/GetMsgs?";
		// Unlike most calls, this one sends no coordinates. The mtid with its version is the last
		// parameter.
		requestURL += "dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword
				+ "&mtid=" + mtid+"|" 
		 		+ IndexActivity.APP_VERSION;

		Log.d("receipt", "the url is => "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		Log.d("Webservice","THE VALUE OF THE URL FOR GET RECEIPT IS = " + maskPassword(requestURL));
		return result;
	}

	@SuppressWarnings("deprecation")
	public String getMessageByID(String qId, String dealerUserName, String dealerPassword, String mtid) {

		String requestURL = wsURLPrefix + "/GetMsg?";
		// Adds qId ahead of the credentials that getDealerMessages sends.
		requestURL += "qId=" + qId + "&dealerUserName="+ dealerUserName + "&dealerPassword=" + dealerPassword
				+ "&mtid=" + mtid+"|" 
		 		+ IndexActivity.APP_VERSION;

		Log.d("receipt", "the url is => "+maskPassword(requestURL));
		setResult(requestURL, String.class);
		Log.d("Webservice","THE VALUE OF THE URL FOR GET RECEIPT IS = " + maskPassword(requestURL));
		return result;
	}

	@SuppressWarnings("deprecation")
	public String IEValidate(String paymentType, String acctNo, String amt, String dealerUserName, String dealerPassword, String mtid,
			String longitude, String latitude) {

		String requestURL = wsURLPrefix+ "/IEValidate?";

		// Same parameters as validateCustomerAndEPIN, with paymentType in place of businessUnit.
		requestURL += "paymentType=" + paymentType + "&acctNo=" + acctNo + "&amt=" + amt + "&dealerUserName="
				+ dealerUserName + "&dealerPassword=" + dealerPassword + "&mtid="
				+ mtid+"|"+IndexActivity.APP_VERSION + "&longitude="+longitude+
				"&latitude="+latitude;

		Log.d("IEValidate", "the url is => "+maskPassword(requestURL));

		setResult(requestURL, String.class);

		Log.d("Webservice", "THE URL FOR IE VALIDATE IS = "+maskPassword(requestURL));

		return result;

	}

	@SuppressWarnings("deprecation")
	public String IEPurchase(String paymentType, String acctNo, String amt, String phoneNo, String customerName, String address,
			String dealerUserName, String dealerPassword, String mtid, String channelRefNo, String longitude, String latitude) {

		String requestURL = wsURLPrefix + "/IEPurchase?";

		// Only customerName and address are encoded, so their spaces become "+". The %20 swap in
		// setResultIEPurchase reaches only spaces in the other values.
		requestURL += "paymentType=" + paymentType + "&acctNo=" + acctNo + "&amt=" + amt + "&phoneNo=" + phoneNo +
				"&customerName=" + encode(customerName) + "&address=" + encode(address) + "&dealerUserName="
				+ dealerUserName + "&dealerPassword=" + dealerPassword +
				"&mtid="+ mtid+"|"+IndexActivity.APP_VERSION + "&channelrefno="+channelRefNo+  
				"&longitude="+longitude+"&latitude="+latitude;

		Log.d("IEPurchase", "the url is => "+maskPassword(requestURL));
		
		// Uses the IE purchase variant, so an empty reply comes back as the fallback text, not as
		// an empty string.
		setResultIEPurchase(requestURL, String.class);

		Log.d("Webservice", "THE URL FOR IE PURCHASE IS = "+maskPassword(requestURL));

		return result;
	}

	@SuppressWarnings("deprecation")
	public String EkoValidate(String paymentType, String acctNo, String amt, String dealerUserName, String dealerPassword, String mtid,
			String longitude, String latitude) {

		String requestURL = wsURLPrefix+ "/EkoValidate?";

		requestURL += "paymentType=" + paymentType + "&acctNo=" + acctNo + "&amt=" + amt + "&dealerUserName="
				+ dealerUserName + "&dealerPassword=" + dealerPassword + "&mtid="
				+ mtid+"|"+IndexActivity.APP_VERSION + "&longitude="+longitude+
				"&latitude="+latitude;

		Log.d("EkoValidate", "the url is => "+maskPassword(requestURL));

		setResult(requestURL, String.class);

		Log.d("Webservice", "THE URL FOR Eko VALIDATE IS = "+maskPassword(requestURL));

		return result;

	}

	@SuppressWarnings("deprecation")
	public String EkoPurchase(String paymentType, String acctNo, String accountType, String meterNumber, String minPayAmt, String amt, String phoneNo,
			String dealerUserName, String dealerPassword, String mtid, String channelRefNo, String longitude, String latitude) {

		String requestURL = wsURLPrefix + "/EkoPurchase?";

		// Adds accountType, meterNumber and minPayAmt to the IE purchase parameters. No values are
		// encoded here, and the plain setResult is used.
		requestURL += "paymentType=" + paymentType + "&acctNo=" + acctNo + "&accountType=" + accountType + "&meterNumber=" + meterNumber
				+ "&minPayAmt=" + minPayAmt +
				"&amt=" + amt + "&phoneNo=" + phoneNo + "&dealerUserName="
				+ dealerUserName + "&dealerPassword=" + dealerPassword +
				"&mtid="+ mtid+"|"+IndexActivity.APP_VERSION + "&channelrefno="+channelRefNo+  
				"&longitude="+longitude+"&latitude="+latitude;

		Log.d("IEPurchase", "the url is => "+maskPassword(requestURL));

		setResult(requestURL, String.class);

		Log.d("Webservice", "THE URL FOR EKO PURCHASE IS = "+maskPassword(requestURL));

		return result;
	}
	
	@SuppressWarnings("deprecation")
	public String GetUnreadMessagesCount(String username){
		
		String requestURL = wsURLPrefix + "/GetUnreadMessagesCount?";
		
		// The parameter name is "username", not the "dealerUserName" the other calls use. The URL
		// has no password, so it is logged unmasked.
		requestURL += "username="+username;
		
		Log.d("GetUnreadMessagesCount", "the url to get inbox count is "+ requestURL);
		
		// Uses the unread-count variant, so the trimmed reply keeps its surrounding quotes.
		setResultForUnreadMsgCount(requestURL, String.class);
		
		return result;
	}
}
