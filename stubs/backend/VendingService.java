package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the dealer's vending web service, which cannot be had here. It is not the real
 * service: a small server on the JDK's HttpServer that keeps dealers, wallets, electricity
 * customers, sales and inbox messages in memory, seeded from stubs/seed.txt, and answers the
 * endpoints the app's screens call through HttpGETConnection in the wire format their parsers
 * read: a JSON object with one string member, "1|fields..." for success and "0|reason" for a
 * refusal. Every answer is computed from the request.
 *
 * Run: java stubs/backend/VendingService.java [port] [seed file], then point the app at the
 * printed URL with the system property ahjenti.ws.url. Tests start it in-process with start(0, seed).
 */
public class VendingService {

    static final String BASE_PATH = "/PwkRESTWS/PawakadRESTWSNew2.svc";
    static final BigDecimal TELCO_COMMISSION = new BigDecimal("0.03");
    static final BigDecimal ELECTRICITY_COMMISSION = new BigDecimal("0.015");
    static final BigDecimal VAT_RATE = new BigDecimal("0.075");
    static final BigDecimal MINIMUM_RECHARGE = new BigDecimal("50");
    static final List<String> NETWORKS = Arrays.asList("mtn", "airtel", "globacom", "etisalat");
    static final List<String> NETWORK_NAMES = Arrays.asList("MTN", "Airtel", "Glo", "Etisalat");
    static final Pattern PHONE = Pattern.compile("^0[789]\\d{9}$");
    static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static class Dealer {
        String username, password, fullName, email, dateCreated, agentId, imageLink;
        BigDecimal balance;
    }

    static class Customer {
        String provider, type, meterNo, accountNo, name, address, district, tariffClass;
        BigDecimal rate, minimum;
    }

    /** A validated electricity sale waiting for its purchase, by channel reference. */
    static class Validation {
        Dealer dealer;
        Customer customer;
    }

    static class Sale {
        Dealer dealer;
        String time, service, serviceCode, serviceFullName, recipient, phone, channelRef, txnUniqueNo, receiptNo, ref;
        BigDecimal amount, commission, debited;
        Customer customer;          // electricity only
        String network, rechargeType; // airtime and data only
        String token, units, vat;
    }

    static class Message {
        String dealer, id, status, subject, body, date;
    }

    final Map<String, Dealer> dealers = new LinkedHashMap<>();
    final List<Customer> customers = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Sale> sales = new ArrayList<>();
    final Map<String, Validation> validations = new HashMap<>();
    final Set<String> loggedIn = new HashSet<>();
    final Set<String> invitedEmails = new HashSet<>();
    final Random random = new Random();
    long sequence = 100000;
    HttpServer server;

    public static VendingService start(int port, Path seed) throws IOException {
        VendingService service = new VendingService();
        service.load(seed);
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.txt");
        VendingService service = start(port, seed);
        System.out.println("Vending service stand-in listening; start the app with -Dahjenti.ws.url=" + service.url());
    }

    void load(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "dealer":
                    Dealer d = new Dealer();
                    d.username = f[1]; d.password = f[2]; d.fullName = f[3]; d.email = f[4];
                    d.dateCreated = f[5]; d.agentId = f[6]; d.imageLink = f[7]; d.balance = new BigDecimal(f[8]);
                    dealers.put(d.username, d);
                    break;
                case "customer":
                    Customer c = new Customer();
                    c.provider = f[1]; c.type = f[2]; c.meterNo = f[3]; c.accountNo = f[4]; c.name = f[5]; c.address = f[6];
                    c.district = f[7]; c.tariffClass = f[8]; c.rate = new BigDecimal(f[9]); c.minimum = new BigDecimal(f[10]);
                    customers.add(c);
                    break;
                case "message":
                    Message m = new Message();
                    m.dealer = f[1]; m.id = f[2]; m.status = f[3]; m.subject = f[4]; m.body = f[5]; m.date = f[6];
                    messages.add(m);
                    break;
                case "sale":
                    Dealer seller = dealers.get(f[1]);
                    BigDecimal amount = new BigDecimal(f[5]);
                    if (f[3].contains(":")) {
                        String[] telco = f[3].split(":");
                        recordTelcoSale(seller, f[2], telco[0], telco[1], f[4], amount);
                    } else {
                        recordElectricitySale(seller, f[2], findCustomer(f[3], f[4]), amount, f[6]);
                    }
                    break;
                default:
                    throw new IOException("unknown seed line: " + line);
            }
        }
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String body;
        if (endpoint.equals("GetUnreadMessagesCount")) {
            body = "{\"GetUnreadMessagesCountResult\":" + unreadCount(q.getOrDefault("username", "")) + "}";
        } else {
            String reply = answer(endpoint, q);
            body = reply == null ? null : "{\"" + endpoint + "Result\":\"" + reply.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        byte[] bytes = (body == null ? "Endpoint not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static final List<String> DEALER_ENDPOINTS = Arrays.asList("GetAvailableCredit", "SubmitPaymentTelco", "IEValidate",
            "EkoValidate", "IEPurchase", "EkoPurchase", "FetchTransactions", "GetEnergyReceipt", "GetTelcoReceipt",
            "ReferUser", "GetMsgs", "GetMsg");

    String answer(String endpoint, Map<String, String> q) {
        switch (endpoint) {
            case "Login": return login(q);
            case "ResetPassword": return resetPassword(q);
            case "logout": return loggedIn.remove(q.getOrDefault("dealerUserName", "")) ? "1" : "0";
            case "ChangePassword": return changePassword(q);
        }
        if (!DEALER_ENDPOINTS.contains(endpoint)) {
            return null;
        }
        Dealer dealer = authenticate(q);
        if (dealer == null) {
            return "0|Invalid username or password";
        }
        switch (endpoint) {
            case "GetAvailableCredit": return "1|" + money(dealer.balance);
            case "SubmitPaymentTelco": return recharge(dealer, q);
            case "IEValidate": return validate(dealer, "ikeja", q);
            case "EkoValidate": return validate(dealer, "eko", q);
            case "FetchTransactions": return fetchTransactions(dealer, q);
            case "GetEnergyReceipt": return energyReceipt(dealer, q);
            case "GetTelcoReceipt": return telcoReceipt(dealer, q);
            case "ReferUser": return referUser(q);
            case "GetMsgs": return getMessages(dealer);
            case "GetMsg": return getMessage(dealer, q);
            default: return purchase(dealer, q);
        }
    }

    Dealer authenticate(Map<String, String> q) {
        Dealer dealer = dealers.get(q.getOrDefault("dealerUserName", ""));
        return dealer != null && dealer.password.equals(q.get("dealerPassword")) ? dealer : null;
    }

    String login(Map<String, String> q) {
        Dealer d = authenticate(q);
        if (d == null) {
            return "0|Invalid username or password";
        }
        loggedIn.add(d.username);
        return String.join("|", "1", d.fullName, d.email, d.dateCreated, d.agentId, d.username, d.imageLink, money(d.balance));
    }

    String resetPassword(Map<String, String> q) {
        Dealer d = dealers.get(q.getOrDefault("dealerUserName", ""));
        if (d == null || !d.email.equalsIgnoreCase(q.getOrDefault("dealerEmail", ""))) {
            return "0|The username and email address do not match our records";
        }
        d.password = Long.toString(Math.abs(random.nextLong()) % 100000000L + 100000000L, 36);
        System.out.println("mail to " + d.email + ": your new Ahjenti password is " + d.password);
        return "1|A new password has been sent to " + d.email;
    }

    String changePassword(Map<String, String> q) {
        String username = q.getOrDefault("dealerUserName", "");
        String password = q.getOrDefault("dealerPassword", "");
        if (!loggedIn.contains(username)) {
            return "0|Please log in to change your password";
        }
        if (password.length() < 4) {
            return "0|The new password must have at least 4 characters";
        }
        dealers.get(username).password = password;
        return "1|Your password has been changed successfully";
    }

    String referUser(Map<String, String> q) {
        String email = q.getOrDefault("referredEmail", "").trim();
        String name = q.getOrDefault("referredName", "").trim();
        if (name.length() < 2 || !EMAIL.matcher(email).matches()) {
            return "0|Please give your friend's name and a valid email address";
        }
        for (Dealer d : dealers.values()) {
            if (d.email.equalsIgnoreCase(email)) {
                return "0|" + email + " already belongs to a dealer";
            }
        }
        if (!invitedEmails.add(email.toLowerCase())) {
            return "0|" + email + " has already been invited";
        }
        return "1|Your invitation has been sent to " + name + " at " + email;
    }

    String getMessages(Dealer dealer) {
        List<String> rows = new ArrayList<>();
        for (Message m : messages) {
            if (m.dealer.equals(dealer.username)) {
                rows.add(m.id + "^" + m.subject + "^" + m.date + "^" + m.status);
            }
        }
        // an empty inbox is the success code alone
        return rows.isEmpty() ? "1" : "1|" + String.join("|", rows);
    }

    String getMessage(Dealer dealer, Map<String, String> q) {
        for (Message m : messages) {
            if (m.dealer.equals(dealer.username) && m.id.equals(q.get("qId"))) {
                m.status = "read";
                return String.join("|", "1", m.status, m.subject, m.body, m.date);
            }
        }
        return "0|Message not found";
    }

    int unreadCount(String username) {
        int count = 0;
        for (Message m : messages) {
            if (m.dealer.equals(username) && m.status.equals("unread")) {
                count++;
            }
        }
        return count;
    }

    String recharge(Dealer dealer, Map<String, String> q) {
        String phone = q.getOrDefault("phoneNo", "");
        String network = q.getOrDefault("networkType", "");
        String type = q.getOrDefault("rechargeType", "");
        BigDecimal amount = amount(q.get("amt"));
        if (!PHONE.matcher(phone).matches()) {
            return "0|The phone number " + phone + " is not valid";
        }
        if (!NETWORKS.contains(network) || !(type.equals("Airtime") || type.equals("Data"))) {
            return "0|Unknown network or recharge type";
        }
        if (amount == null || amount.compareTo(MINIMUM_RECHARGE) < 0) {
            return "0|The minimum recharge is N" + MINIMUM_RECHARGE;
        }
        BigDecimal debit = amount.subtract(amount.multiply(TELCO_COMMISSION));
        if (dealer.balance.compareTo(debit) < 0) {
            return "0|Insufficient wallet balance. Your balance is N" + money(dealer.balance);
        }
        dealer.balance = dealer.balance.subtract(debit);
        Sale sale = recordTelcoSale(dealer, LocalDateTime.now().format(TIME), network, type, phone, amount);
        return "1|Recharge of N" + money(amount) + " " + sale.serviceFullName + " to " + phone + " was successful. Txn Id " + sale.txnUniqueNo;
    }

    Sale recordTelcoSale(Dealer dealer, String time, String network, String type, String phone, BigDecimal amount) {
        int index = NETWORKS.indexOf(network) + 1;
        Sale s = newSale(dealer, time, amount, TELCO_COMMISSION);
        s.network = NETWORK_NAMES.get(index - 1);
        s.rechargeType = type;
        s.service = network + ":" + type;
        s.serviceCode = type.equals("Airtime") ? "A0" + index + "E" : "D0" + index + "D";
        s.serviceFullName = s.network + " " + type;
        s.recipient = phone;
        s.phone = phone;
        return s;
    }

    Customer findCustomer(String service, String meterOrAccount) {
        for (Customer c : customers) {
            if (service.equals(c.provider + "_" + c.type) && (c.meterNo.equals(meterOrAccount) || c.accountNo.equals(meterOrAccount))) {
                return c;
            }
        }
        return null;
    }

    String validate(Dealer dealer, String provider, Map<String, String> q) {
        String service = q.getOrDefault("paymentType", "");
        String meter = q.getOrDefault("acctNo", "");
        if (!service.startsWith(provider + "_")) {
            return "0|Unknown payment type " + service;
        }
        Customer c = findCustomer(service, meter);
        if (c == null) {
            return "0|No customer found with meter or account number " + meter;
        }
        BigDecimal amount = amount(q.get("amt"));
        if (amount == null || amount.compareTo(c.minimum) < 0) {
            return "0|The minimum amount for this customer is N" + money(c.minimum);
        }
        Validation v = new Validation();
        v.dealer = dealer;
        v.customer = c;
        String channelRef = "CH" + (++sequence);
        validations.put(channelRef, v);
        String type = c.type.toUpperCase();
        if (provider.equals("ikeja")) {
            return String.join("|", "1", c.accountNo, c.name, c.address, type, money(c.minimum), channelRef);
        }
        return String.join("|", "1", "VALID", c.accountNo, type, c.address, c.district, c.meterNo, c.name, c.tariffClass,
                "Customer validated successfully", money(c.minimum), channelRef);
    }

    String purchase(Dealer dealer, Map<String, String> q) {
        Validation v = validations.get(q.getOrDefault("channelrefno", ""));
        if (v == null || v.dealer != dealer) {
            return "0|No validated customer for this channel reference. Please validate again";
        }
        BigDecimal amount = amount(q.get("amt"));
        if (amount == null || amount.compareTo(v.customer.minimum) < 0) {
            return "0|The minimum amount for this customer is N" + money(v.customer.minimum);
        }
        BigDecimal debit = amount.subtract(amount.multiply(ELECTRICITY_COMMISSION));
        if (dealer.balance.compareTo(debit) < 0) {
            return "0|Insufficient wallet balance. Your balance is N" + money(dealer.balance);
        }
        validations.remove(q.get("channelrefno"));
        dealer.balance = dealer.balance.subtract(debit);
        Sale s = recordElectricitySale(dealer, LocalDateTime.now().format(TIME), v.customer, amount, q.getOrDefault("phoneNo", ""));
        return electricityFields(s, false);
    }

    Sale recordElectricitySale(Dealer dealer, String time, Customer c, BigDecimal amount, String phone) {
        Sale s = newSale(dealer, time, amount, ELECTRICITY_COMMISSION);
        s.customer = c;
        s.service = c.provider + "_" + c.type;
        s.serviceCode = (c.provider.equals("ikeja") ? "IKE" : "EKO") + (c.type.equals("prepaid") ? "PRE" : "POS");
        s.serviceFullName = (c.provider.equals("ikeja") ? "Ikeja Electric " : "Eko Electric ") + (c.type.equals("prepaid") ? "Prepaid" : "Postpaid");
        s.recipient = c.type.equals("prepaid") ? c.meterNo : c.accountNo;
        s.phone = phone;
        s.ref = (c.provider.equals("ikeja") ? "IE" : "EK") + sequence;
        BigDecimal vat = amount.multiply(VAT_RATE).divide(BigDecimal.ONE.add(VAT_RATE), 2, RoundingMode.HALF_UP);
        s.vat = money(vat);
        if (c.type.equals("prepaid")) {
            s.units = amount.subtract(vat).divide(c.rate, 2, RoundingMode.HALF_UP).toPlainString();
            s.token = token(c.meterNo + "|" + amount + "|" + s.txnUniqueNo);
        } else {
            s.units = "N/A";
            s.token = "N/A";
        }
        return s;
    }

    Sale newSale(Dealer dealer, String time, BigDecimal amount, BigDecimal commissionRate) {
        Sale s = new Sale();
        long n = ++sequence;
        s.dealer = dealer;
        s.time = time;
        s.amount = amount;
        s.commission = amount.multiply(commissionRate).setScale(2, RoundingMode.HALF_UP);
        s.debited = amount.subtract(s.commission);
        s.channelRef = "CH" + n;
        s.txnUniqueNo = "TXN" + n;
        s.receiptNo = "RC" + n;
        sales.add(s);
        return s;
    }

    /** A 20-digit token from the meter, amount and transaction. */
    static String token(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder digits = new StringBuilder();
            for (int i = 0; digits.length() < 20; i++) {
                digits.append((hash[i] & 0xff) % 10);
            }
            return digits.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Purchase reply (Ikeja 26 fields, Eko 20), or the history receipt that adds debit, commission and agent. */
    String electricityFields(Sale s, boolean receipt) {
        Customer c = s.customer;
        String type = c.type.toUpperCase();
        List<String> f;
        if (c.provider.equals("ikeja")) {
            f = new ArrayList<>(Arrays.asList("SUCCESSFUL", "Payment Successful", s.time, s.ref, s.token, c.address, c.name,
                    money(s.amount), type, c.tariffClass, c.type.equals("prepaid") ? "600417" : "N/A", c.district, c.accountNo, "kWh",
                    s.units, c.type.equals("prepaid") ? money(c.rate) : "N/A", s.vat, "0.00", nonEmpty(s.phone), s.txnUniqueNo,
                    s.dealer.username, s.channelRef, s.receiptNo, type, "1.0", c.meterNo));
            if (receipt) {
                f.addAll(Arrays.asList(money(s.debited), money(s.commission), s.dealer.username, s.txnUniqueNo));
            }
        } else {
            f = new ArrayList<>(Arrays.asList("SUCCESSFUL", "PAID", c.accountNo, money(s.amount), s.time, type, c.address,
                    c.district, c.meterNo, c.name, s.ref, "Payment Successful", s.token, s.units, s.vat, s.receiptNo,
                    "OR" + s.txnUniqueNo.substring(3), s.txnUniqueNo, type, "1.0"));
            if (receipt) {
                f.addAll(Arrays.asList(money(s.debited), money(s.commission), s.dealer.username));
            }
        }
        return "1|" + String.join("|", f);
    }

    String fetchTransactions(Dealer dealer, Map<String, String> q) {
        String start = q.getOrDefault("startDate", "");
        String end = q.getOrDefault("endDate", "");
        String phone = q.getOrDefault("phoneNo", "");
        if (!start.matches("\\d{4}-\\d{2}-\\d{2}") || !end.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return "0|Dates must be given as yyyy-MM-dd";
        }
        List<String> rows = new ArrayList<>();
        for (Sale s : sales) {
            String day = s.time.substring(0, 10);
            if (s.dealer == dealer && day.compareTo(start) >= 0 && day.compareTo(end) <= 0 && (phone.isEmpty() || phone.equals(s.phone))) {
                String customerName = s.customer != null ? s.customer.name : s.recipient;
                rows.add(String.join("+", money(s.amount), s.time, s.txnUniqueNo, customerName, s.recipient, s.channelRef,
                        s.serviceFullName, s.serviceCode));
            }
        }
        if (rows.isEmpty()) {
            return "0|No transaction found between " + start + " and " + end;
        }
        return "1|" + String.join("|", rows);
    }

    Sale findSale(Dealer dealer, String channelRef) {
        for (Sale s : sales) {
            if (s.dealer == dealer && s.channelRef.equals(channelRef)) {
                return s;
            }
        }
        return null;
    }

    String energyReceipt(Dealer dealer, Map<String, String> q) {
        Sale s = findSale(dealer, q.getOrDefault("channelRefNo", ""));
        if (s == null || s.customer == null) {
            return "0|No electricity receipt found for reference " + q.get("channelRefNo");
        }
        return electricityFields(s, true);
    }

    String telcoReceipt(Dealer dealer, Map<String, String> q) {
        Sale s = findSale(dealer, q.getOrDefault("channelRefNo", ""));
        if (s == null || s.customer != null) {
            return "0|No recharge receipt found for reference " + q.get("channelRefNo");
        }
        return String.join("|", "1", "SUCCESSFUL", s.recipient, s.rechargeType, s.network, money(s.amount), s.time,
                money(s.debited), money(s.commission), s.txnUniqueNo, s.serviceFullName + " Receipt");
    }

    static BigDecimal amount(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String nonEmpty(String value) {
        return value == null || value.isEmpty() ? "N/A" : value;
    }
}
