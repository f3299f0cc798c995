// Stand-in for the mobile-banking server's request handlers: one per path the app posts to, each
// answering from the data in Bank in the shape the app's screens read.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import server.MobileBankingServer.Request;

final class Paths {

    static final String APPROVED = "Approved or completed successfully";

    /** A request the server turns down; its message becomes the reply's "error". */
    static final class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    static Refused refuse(String message) {
        return new Refused(message);
    }

    static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("is_successful", true);
        reply.addProperty("error", "");
        return reply;
    }

    static JsonObject fail(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("is_successful", false);
        reply.addProperty("error", error);
        return reply;
    }

    private final Bank bank;
    private final MobileBankingServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Request, JsonObject>> routes = new HashMap<>();

    Paths(Bank bank, MobileBankingServer server) {
        this.bank = bank;
        this.server = server;
        // landing screens
        routes.put("getActiveSaccos", this::getActiveSaccos);
        routes.put("getCorporateNumber", this::getCorporateNumber);
        routes.put("getMemberDetails", this::getMemberDetails);
        routes.put("virtualRegistration", this::virtualRegistration);
        routes.put("sendSms2", this::sendSms2);
        routes.put("login", this::login);
        routes.put("resetPin", this::resetPin);
        routes.put("changePin", this::changePin);
        // dashboard and account
        routes.put("getSaccoFeatures", this::getSaccoFeatures);
        routes.put("getLoanTypes", this::getLoanTypes);
        routes.put("getActiveFosaAccounts", this::getActiveFosaAccounts);
        routes.put("getAllAccounts", this::getAllAccounts);
        routes.put("getCreditableAccounts", r -> accountNumbers(r, false));
        routes.put("getDebitableAccounts", r -> accountNumbers(r, true));
        routes.put("getAccountBalance", this::getAccountBalance);
        routes.put("getBalanceEnquiry", this::getBalanceEnquiry);
        routes.put("getMiniStatement", this::getMiniStatement);
        routes.put("getNextOfKin", this::getNextOfKin);
        routes.put("submitForm", this::submitForm);
        // loans
        routes.put("getActiveLoans", this::getActiveLoans);
        routes.put("getLoanGuaranteed", this::getLoanGuaranteed);
        routes.put("getLoanGuarantors", this::getLoanGuarantors);
        routes.put("getLoanStatus", this::getLoanStatus);
        routes.put("getMaximumLoanAmount", this::getMaximumLoanAmount);
        routes.put("requiresGuarantors", this::requiresGuarantors);
        routes.put("requiresInstallments", this::requiresInstallments);
        routes.put("requestLoan", this::requestLoan);
        routes.put("repayLoan", this::repayLoan);
        // transfers and payments
        routes.put("fundsTransfer", this::fundsTransfer);
        routes.put("getBanks", this::getBanks);
        routes.put("transferToBank", this::transferToBank);
        routes.put("getTransferDestinations", this::getTransferDestinations);
        routes.put("airtimeTopUp", this::airtimeTopUp);
        routes.put("withdrawFunds", this::withdrawFunds);
        routes.put("getPaybillKeywords", this::getPaybillKeywords);
        routes.put("stkPush", this::stkPush);
        // Interswitch wallet
        routes.put("iswGetWalletDetails", this::iswGetWalletDetails);
        routes.put("iswCreateWallet", this::iswCreateWallet);
        routes.put("iswWalletTopUp", this::iswWalletTopUp);
        routes.put("iswGetWalletBalance", this::iswGetWalletBalance);
        routes.put("iswGetBanks", this::iswGetBanks);
        routes.put("iswWalletTransaction", this::iswWalletTransaction);
        routes.put("iswMiniStatement", this::iswMiniStatement);
        routes.put("iswBillersEnquiry", this::iswBillersEnquiry);
        routes.put("iswBillersPaymentAdvice", this::iswBillersPaymentAdvice);
    }

    boolean has(String path) {
        return routes.containsKey(path);
    }

    JsonObject answer(String path, Request request) {
        return routes.get(path).apply(request);
    }

    // ---- lookups shared by the handlers

    private JsonObject member(Request r, String field) {
        JsonObject member = bank.member(r.text(field));
        if (member == null) throw refuse("Customer not Registered");
        return member;
    }

    /** The wallet screens send a number that may not be the member's: fall back to the number the credentials were issued to. */
    private JsonObject holder(Request r, String field) {
        JsonObject member = bank.member(r.text(field));
        if (member == null) member = bank.member(r.caller);
        if (member == null) throw refuse("Customer not Registered");
        return member;
    }

    /** The active sacco named by the field; with a member given, one the member belongs to. */
    private JsonObject sacco(Request r, String field, JsonObject member) {
        JsonObject sacco = bank.sacco(r.text(field));
        if (sacco == null || !sacco.get("active").getAsBoolean()) throw refuse("Sacco not found");
        if (member != null && !bank.belongs(member, sacco)) throw refuse("Customer not Registered");
        return sacco;
    }

    private static BigDecimal amount(Request r, String field) {
        BigDecimal amount = Bank.amount(r.body, field);
        if (amount == null || amount.signum() <= 0) throw refuse("Invalid amount");
        return amount;
    }

    /** One of the member's own accounts, or null. */
    private static JsonObject ownAccount(JsonObject member, String accountNo) {
        String number = accountNo.split(":")[0].trim();
        for (JsonObject account : Bank.objects(member.getAsJsonArray("accounts"))) {
            if (Bank.text(account, "AccountNo").equals(number)) return account;
        }
        return null;
    }

    private static JsonObject own(JsonObject member, String accountNo) {
        JsonObject account = ownAccount(member, accountNo);
        if (account == null) throw refuse("Account not found");
        return account;
    }

    /** The member's account in the field; the member number, which the app prefills, is the member's FOSA account in the sacco asked for. */
    private JsonObject own(Request r, JsonObject member, String field) {
        if (r.text(field).equals(Bank.text(member, "member_no"))) {
            for (JsonObject account : bank.accounts(member, sacco(r, "corporate_no", member))) {
                if (Bank.text(account, "type").equals("FOSA")) return account;
            }
        }
        return own(member, r.text(field));
    }

    /** Money leaves members' FOSA accounts only. */
    private void debit(JsonObject account, BigDecimal amount, String description) {
        if (!Bank.text(account, "type").equals("FOSA")) throw refuse("This account cannot be debited");
        if (account.get("balance").getAsBigDecimal().compareTo(amount) < 0) throw refuse("Insufficient funds");
        bank.post(account, amount.negate(), description);
    }

    private static JsonObject loan(JsonObject member, String loanNo) {
        for (JsonObject loan : Bank.objects(member.getAsJsonArray("loans"))) {
            if (Bank.text(loan, "loan_no").equalsIgnoreCase(loanNo.trim())) return loan;
        }
        throw refuse("Loan not found");
    }

    private static JsonObject wallet(JsonObject member) {
        JsonElement wallet = member.get("wallet");
        if (wallet == null || !wallet.isJsonObject()) throw refuse("Wallet not found");
        return wallet.getAsJsonObject();
    }

    private JsonObject biller(Request r) {
        for (JsonObject biller : Bank.objects(bank.root.getAsJsonArray("billers"))) {
            if (Bank.text(biller, "payment_code").equals(r.text("payment_code"))) return biller;
        }
        throw refuse("Unknown biller");
    }

    // ---- landing screens

    /** Logo addresses point at this server, which answers them with 404, so the app shows its own fallback. */
    private JsonArray saccoList(List<JsonObject> saccos) {
        JsonArray list = new JsonArray();
        for (JsonObject sacco : saccos) {
            JsonObject item = new JsonObject();
            for (String name : new String[]{"sacco_name", "corporate_no", "corporate_no2", "logo", "email", "contact", "CompanyID"}) {
                item.addProperty(name, Bank.text(sacco, name));
            }
            item.addProperty("logo", server.url() + Bank.text(sacco, "logo"));
            list.add(item);
        }
        return list;
    }

    /** Every active sacco (to register with); a member's own saccos come from getCorporateNumber. */
    private JsonObject getActiveSaccos(Request r) {
        List<JsonObject> saccos = new ArrayList<>();
        for (JsonObject sacco : bank.saccos()) if (sacco.get("active").getAsBoolean()) saccos.add(sacco);
        JsonObject reply = ok();
        reply.add("sacco_details", saccoList(saccos));
        return reply;
    }

    private JsonObject getCorporateNumber(Request r) {
        JsonObject member = member(r, "msisdn");
        List<JsonObject> saccos = bank.saccosOf(member);
        if (saccos.isEmpty() || !member.get("registered").getAsBoolean()) {
            throw refuse("Please contact your sacco to Activate you on Msacco+");
        }
        JsonObject reply = ok();
        reply.add("sacco_info", saccoList(saccos));
        return reply;
    }

    private JsonObject getMemberDetails(Request r) {
        JsonObject member = member(r, "msisdn");
        sacco(r, "corporate_no", member);
        JsonObject reply = ok();
        reply.addProperty("registered", member.get("registered").getAsBoolean());
        reply.addProperty("member_no", Bank.text(member, "member_no"));
        reply.addProperty("member_name", Bank.text(member, "member_name"));
        reply.addProperty("member_ID", Bank.text(member, "national_id"));
        for (String name : new String[]{"gender", "address", "date_of_birth", "registration_date", "employer_code", "monthly_contribution"}) {
            reply.addProperty(name, Bank.text(member, name));
        }
        reply.addProperty("Email", Bank.text(member, "email"));
        return reply;
    }

    private JsonObject virtualRegistration(Request r) {
        if (Bank.key(r.text("msisdn")).isEmpty() || r.text("national_id").isEmpty()) throw refuse("Phone number and ID number required");
        JsonObject sacco = sacco(r, "corporate_no", null);
        JsonObject member = bank.member(r.text("msisdn"));
        if (member != null && bank.belongs(member, sacco)) throw refuse("Already registered to " + Bank.text(sacco, "sacco_name"));
        JsonObject request = new JsonObject();
        for (String name : new String[]{"msisdn", "corporate_no", "national_id"}) request.addProperty(name, r.text(name));
        bank.root.getAsJsonArray("registration_requests").add(request);
        server.sendSms(r.text("msisdn"), "Your request to join " + Bank.text(sacco, "sacco_name") + " has been received. You will be contacted shortly.");
        return ok();
    }

    private JsonObject sendSms2(Request r) {
        if (Bank.key(r.text("msisdn")).isEmpty() || r.text("message").isEmpty()) throw refuse("Phone number and message required");
        server.sendSms(r.text("msisdn"), Bank.text(r.body, "message"));
        return ok();
    }

    private JsonObject login(Request r) {
        JsonObject member = member(r, "msisdn");
        sacco(r, "corporate_no", member);
        if (!member.get("registered").getAsBoolean()) throw refuse("Please contact your sacco to Activate you on Msacco+");
        if (!Bank.text(member, "pin").equals(r.text("pin"))) throw refuse("Incorrect PIN");
        return ok();
    }

    /** Sets a temporary PIN and texts it to the member. */
    private JsonObject resetPin(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        String pin = String.format("%04d", random.nextInt(10000));
        member.addProperty("pin", pin);
        server.sendSms(Bank.text(member, "msisdn"), "Your " + Bank.text(sacco, "sacco_name") + " temporary PIN is " + pin + ". Log in with it and set a new PIN.");
        return ok();
    }

    /** Request: msisdn, old_pin, new_pin. */
    private JsonObject changePin(Request r) {
        JsonObject member = member(r, "msisdn");
        if (!Bank.text(member, "pin").equals(r.text("old_pin"))) throw refuse("Incorrect PIN");
        if (!r.text("new_pin").matches("\\d{4}")) throw refuse("The new PIN must be 4 digits");
        member.addProperty("pin", r.text("new_pin"));
        return ok();
    }

    // ---- dashboard and account

    private JsonObject getSaccoFeatures(Request r) {
        JsonObject sacco = sacco(r, "corporate_no", null);
        JsonObject reply = ok();
        reply.add("supported_features", sacco.getAsJsonObject("features").deepCopy());
        return reply;
    }

    /** Each type as "name:rate:code:Yes|No" (Yes: can be requested on the phone). */
    private JsonObject getLoanTypes(Request r) {
        JsonObject sacco = sacco(r, "corporate_no", null);
        JsonArray types = new JsonArray();
        for (JsonObject type : Bank.objects(sacco.getAsJsonArray("loan_types"))) {
            types.add(Bank.text(type, "name") + ":" + Bank.text(type, "rate") + ":" + Bank.text(type, "code") + ":"
                    + (type.get("mobile").getAsBoolean() ? "Yes" : "No"));
        }
        JsonObject reply = ok();
        reply.add("loan_types", types);
        return reply;
    }

    private JsonObject getActiveFosaAccounts(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonArray accounts = new JsonArray();
        for (JsonObject account : bank.accounts(member, sacco(r, "corporate_no", member))) {
            if (!Bank.text(account, "type").equals("FOSA")) continue;
            JsonObject item = new JsonObject();
            item.addProperty("AccountNo", Bank.text(account, "AccountNo"));
            item.addProperty("account_name", Bank.text(account, "account_name"));
            accounts.add(item);
        }
        JsonObject reply = ok();
        reply.add("accounts", accounts);
        return reply;
    }

    private JsonObject getAllAccounts(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonArray accounts = new JsonArray();
        for (JsonObject account : bank.accounts(member, sacco(r, "corporate_no", member))) {
            JsonObject item = new JsonObject();
            item.addProperty("AccountNumber", Bank.text(account, "AccountNo"));
            item.addProperty("AccountName", Bank.text(account, "account_name"));
            accounts.add(item);
        }
        JsonObject reply = ok();
        reply.add("Accounts", accounts);
        return reply;
    }

    /** Accounts as "number:name"; debitable ones are FOSA accounts. "Accounts" is there on a refusal too (the callers read it). */
    private JsonObject accountNumbers(Request r, boolean debitable) {
        JsonObject reply;
        JsonArray accounts = new JsonArray();
        try {
            JsonObject member = member(r, "msisdn");
            for (JsonObject account : bank.accounts(member, sacco(r, "corporate_no", member))) {
                if (debitable && !Bank.text(account, "type").equals("FOSA")) continue;
                JsonObject item = new JsonObject();
                item.addProperty("AccountNumber", Bank.text(account, "AccountNo") + ":" + Bank.text(account, "account_name"));
                accounts.add(item);
            }
            reply = ok();
        } catch (Refused e) {
            reply = fail(e.getMessage());
        }
        reply.add("Accounts", accounts);
        return reply;
    }

    private JsonObject getAccountBalance(Request r) {
        JsonObject account = own(r, member(r, "msisdn"), "account_no");
        JsonObject reply = ok();
        reply.addProperty("balance", Bank.money(account.get("balance").getAsBigDecimal()));
        return reply;
    }

    /** Each balance as "account name:12,345.00". */
    private JsonObject getBalanceEnquiry(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonArray balances = new JsonArray();
        for (JsonObject account : bank.accounts(member, sacco(r, "corporate_no", member))) {
            balances.add(Bank.text(account, "account_name") + ":"
                    + String.format(Locale.US, "%,.2f", account.get("balance").getAsBigDecimal()));
        }
        JsonObject reply = ok();
        reply.add("balance", balances);
        return reply;
    }

    /** The last 10 transactions, newest first, of the account asked for, else of all the member's accounts (in the sacco, if one is named). */
    private JsonObject getMiniStatement(Request r) {
        JsonObject member = member(r, "msisdn");
        List<JsonObject> accounts = new ArrayList<>();
        JsonObject account = ownAccount(member, r.text("account_number"));
        if (account != null) {
            accounts.add(account);
        } else if (r.text("corporate_no").isEmpty()) {
            accounts = Bank.objects(member.getAsJsonArray("accounts"));
        } else {
            accounts = bank.accounts(member, sacco(r, "corporate_no", member));
        }
        List<JsonObject> transactions = new ArrayList<>();
        for (JsonObject a : accounts) transactions.addAll(Bank.objects(a.getAsJsonArray("transactions")));
        transactions.sort((x, y) -> date(Bank.text(x, "posting_date")).compareTo(date(Bank.text(y, "posting_date"))));
        Collections.reverse(transactions);
        JsonArray list = new JsonArray();
        for (JsonObject t : transactions.subList(0, Math.min(10, transactions.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("posting_date", Bank.text(t, "posting_date"));
            item.addProperty("description", Bank.text(t, "description"));
            item.addProperty("amount", t.get("amount").getAsBigDecimal().setScale(0, RoundingMode.HALF_UP).intValue());
            list.add(item);
        }
        JsonObject reply = ok();
        reply.add("transactions", list);
        return reply;
    }

    /** "MM/dd/yyyy" as "yyyyMMdd", for ordering. */
    private static String date(String postingDate) {
        String[] p = postingDate.split("/");
        return p.length == 3 ? p[2] + p[0] + p[1] : postingDate;
    }

    private JsonObject getNextOfKin(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject reply = ok();
        reply.add("next_of_kins", member.getAsJsonArray("next_of_kin").deepCopy());
        return reply;
    }

    /** ProductDetails' form: function "images" (the product's pictures) or "redeem" (a purchase request). */
    private JsonObject submitForm(Request r) {
        JsonObject product = null;
        for (JsonObject p : Bank.objects(bank.root.getAsJsonArray("products"))) {
            if (Bank.text(p, "code").equals(r.text("code"))) product = p;
        }
        JsonObject reply = product == null ? fail("Product not found") : ok();
        if (product != null && r.text("function").equals("images")) {
            JsonArray images = new JsonArray();
            for (JsonObject image : Bank.objects(product.getAsJsonArray("images"))) {
                JsonObject item = image.deepCopy();
                item.addProperty("code", Bank.text(product, "code"));
                images.add(item);
            }
            reply.add("data", images);
        } else if (product != null && r.text("function").equals("redeem")) {
            // Through FOSA the price is paid from the caller's first FOSA account; through a loan, later.
            BigDecimal price = Bank.amount(product, "points");
            JsonObject fosa = null;
            for (JsonObject a : Bank.objects(bank.member(r.caller).getAsJsonArray("accounts"))) {
                if (fosa == null && Bank.text(a, "type").equals("FOSA")) fosa = a;
            }
            if (r.text("paymentMode").equals("fosa") && (fosa == null || fosa.get("balance").getAsBigDecimal().compareTo(price) < 0)) {
                reply = fail("Insufficient funds in your FOSA account");
            } else {
                if (r.text("paymentMode").equals("fosa")) bank.post(fosa, price.negate(), "Purchase of " + Bank.text(product, "name"));
                JsonObject purchase = new JsonObject();
                for (String name : new String[]{"code", "points", "accountNumber", "paymentMode"}) purchase.addProperty(name, r.text(name));
                purchase.addProperty("msisdn", r.caller);
                bank.root.getAsJsonArray("purchases").add(purchase);
            }
        } else if (product != null) {
            reply = fail("Unknown function");
        }
        reply.addProperty("success", reply.get("is_successful").getAsBoolean());
        reply.addProperty("message", reply.get("is_successful").getAsBoolean() ? "Request received" : Bank.text(reply, "error"));
        return reply;
    }

    // ---- loans

    /** "active_loans" is there on a refusal too (Mobiloan reads it first). */
    private JsonObject getActiveLoans(Request r) {
        JsonObject reply;
        JsonArray loans = new JsonArray();
        try {
            JsonObject member = member(r, "msisdn");
            for (JsonObject loan : bank.loans(member, sacco(r, "corporate_no", member))) {
                if (Bank.outstanding(loan).signum() <= 0) continue;
                JsonObject item = new JsonObject();
                item.addProperty("loan_no", Bank.text(loan, "loan_no"));
                item.addProperty("product_type", Bank.text(loan, "product_type"));
                item.addProperty("amount_payable", Bank.money(Bank.outstanding(loan)));
                loans.add(item);
            }
            reply = ok();
        } catch (Refused e) {
            reply = fail(e.getMessage());
        }
        reply.add("active_loans", loans);
        return reply;
    }

    /** Other members' loans in this sacco that the member guarantees. */
    private JsonObject getLoanGuaranteed(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        JsonArray list = new JsonArray();
        for (JsonObject borrower : bank.members()) {
            for (JsonObject loan : bank.loans(borrower, sacco)) {
                for (JsonObject g : Bank.objects(loan.getAsJsonArray("guarantors"))) {
                    if (!Bank.key(Bank.text(g, "msisdn")).equals(Bank.key(Bank.text(member, "msisdn")))) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("name", Bank.text(borrower, "member_name"));
                    item.addProperty("amount", Bank.money(g.get("amount").getAsBigDecimal()));
                    list.add(item);
                }
            }
        }
        JsonObject reply = ok();
        reply.add("loans_guaranteed", list);
        return reply;
    }

    private JsonObject getLoanGuarantors(Request r) {
        JsonObject loan = loan(member(r, "msisdn"), r.text("loan_no"));
        JsonArray list = new JsonArray();
        for (JsonObject g : Bank.objects(loan.getAsJsonArray("guarantors"))) {
            JsonObject item = new JsonObject();
            item.addProperty("name", Bank.text(g, "name"));
            item.addProperty("amount", Bank.money(g.get("amount").getAsBigDecimal()));
            list.add(item);
        }
        JsonObject reply = ok();
        reply.add("loan_guarantors", list);
        return reply;
    }

    private JsonObject getLoanStatus(Request r) {
        JsonObject loan = loan(member(r, "msisdn"), r.text("loan_no"));
        JsonObject reply = ok();
        reply.addProperty("outstanding_interest", Bank.money(loan.get("interest").getAsBigDecimal()));
        reply.addProperty("loan_pricipal", Bank.money(loan.get("balance").getAsBigDecimal()));
        reply.addProperty("outstanding_amount", Bank.money(Bank.outstanding(loan)));
        reply.addProperty("product_name", Bank.text(loan, "product_type"));
        return reply;
    }

    private JsonObject loanType(Request r, String field) {
        JsonObject type = bank.loanType(sacco(r, "corporate_no", null), r.text(field));
        if (type == null) throw refuse("Loan type not found");
        return type;
    }

    /** The type's maximum less what the member still owes on loans of that type. */
    private BigDecimal qualified(JsonObject member, JsonObject sacco, JsonObject type) {
        BigDecimal limit = type.get("max_amount").getAsBigDecimal();
        for (JsonObject loan : bank.loans(member, sacco)) {
            if (Bank.text(loan, "loan_code").equals(Bank.text(type, "code"))) limit = limit.subtract(Bank.outstanding(loan));
        }
        return limit.max(BigDecimal.ZERO);
    }

    private JsonObject getMaximumLoanAmount(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        JsonObject type = loanType(r, "loan_type");
        JsonObject reply = ok();
        reply.addProperty("amount", Bank.money(qualified(member, sacco, type)));
        reply.addProperty("minimum_amount", Bank.money(type.get("min_amount").getAsBigDecimal()));
        return reply;
    }

    private JsonObject requiresGuarantors(Request r) {
        JsonObject reply = ok();
        reply.addProperty("requires_guarantors", loanType(r, "loan_code").get("requires_guarantors").getAsBoolean());
        return reply;
    }

    private JsonObject requiresInstallments(Request r) {
        JsonArray installments = loanType(r, "loan_code").getAsJsonArray("installments");
        JsonObject reply = ok();
        reply.addProperty("requires_installments", installments.size() > 0);
        reply.add("installments", installments.deepCopy());
        return reply;
    }

    /** Creates the loan (first month's interest charged) and pays it into the member's FOSA account. */
    private JsonObject requestLoan(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        JsonObject type = bank.loanType(sacco, r.text("loan_code"));
        if (type == null) type = bank.loanType(sacco, r.text("loan_prod_type"));
        if (type == null || !type.get("mobile").getAsBoolean()) throw refuse("This loan cannot be requested on the phone");
        BigDecimal amount = amount(r, "requested_amount");
        BigDecimal max = qualified(member, sacco, type);
        if (amount.compareTo(max) > 0) throw refuse("You qualify for at most KES " + Bank.money(max));
        if (amount.compareTo(type.get("min_amount").getAsBigDecimal()) < 0) {
            throw refuse("The minimum amount is KES " + Bank.money(type.get("min_amount").getAsBigDecimal()));
        }
        JsonObject account = own(r, member, "acct_no");
        if (!Bank.text(account, "type").equals("FOSA")) throw refuse("Choose a FOSA account");
        List<String> phones = new ArrayList<>();
        for (String phone : r.text("guarantors").split(",")) if (!Bank.key(phone).isEmpty()) phones.add(phone.trim());
        if (type.get("requires_guarantors").getAsBoolean() && phones.isEmpty()) throw refuse("This loan needs guarantors");
        JsonArray installments = type.getAsJsonArray("installments");
        boolean validInstallments = installments.size() == 0;
        for (JsonObject i : Bank.objects(installments)) validInstallments |= Bank.text(i, "installment").equals(r.text("installments"));
        if (!validInstallments) throw refuse("Choose the number of installments");

        JsonObject loan = new JsonObject();
        loan.addProperty("loan_no", bank.next("LN"));
        loan.addProperty("corporate_no", Bank.text(sacco, "corporate_no"));
        loan.addProperty("product_type", Bank.text(type, "name"));
        loan.addProperty("loan_code", Bank.text(type, "code"));
        loan.addProperty("amount", amount);
        loan.addProperty("balance", amount);
        loan.addProperty("interest", amount.multiply(type.get("rate").getAsBigDecimal())
                .divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP));
        loan.addProperty("installments", installments.size() == 0 ? "1" : r.text("installments"));
        JsonArray guarantors = new JsonArray();
        for (String phone : phones) {
            JsonObject guarantor = bank.member(phone);
            JsonObject g = new JsonObject();
            g.addProperty("msisdn", phone);
            g.addProperty("name", guarantor == null ? phone : Bank.text(guarantor, "member_name"));
            g.addProperty("amount", amount.divide(BigDecimal.valueOf(phones.size()), 2, RoundingMode.HALF_UP));
            guarantors.add(g);
            server.sendSms(phone, Bank.text(member, "member_name") + " has named you as a guarantor for a "
                    + Bank.text(type, "name") + " of KES " + Bank.money(amount) + ".");
        }
        loan.add("guarantors", guarantors);
        member.getAsJsonArray("loans").add(loan);
        bank.post(account, amount, Bank.text(type, "name") + " " + Bank.text(loan, "loan_no") + " disbursement");
        server.sendSms(Bank.text(member, "msisdn"), "Your " + Bank.text(type, "name") + " " + Bank.text(loan, "loan_no")
                + " of KES " + Bank.money(amount) + " has been paid into account " + Bank.text(account, "AccountNo") + ".");
        return ok();
    }

    private JsonObject repayLoan(Request r) {
        JsonObject member = member(r, "msisdn");
        sacco(r, "corporate_no", member);
        JsonObject loan = loan(member, r.text("loan_no"));
        BigDecimal amount = amount(r, "repayment_amount");
        if (amount.compareTo(Bank.outstanding(loan)) > 0) {
            throw refuse("The loan balance is KES " + Bank.money(Bank.outstanding(loan)));
        }
        debit(own(member, r.text("acct_no")), amount, "Repayment of " + Bank.text(loan, "product_type") + " " + Bank.text(loan, "loan_no"));
        Bank.repay(loan, amount);
        return ok();
    }

    // ---- transfers and payments

    private JsonObject fundsTransfer(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        JsonObject from = own(member, r.text("acc_from"));
        JsonObject to = bank.account(r.text("acc_to"));
        if (to == null || !Bank.text(to, "corporate_no").equals(Bank.text(sacco, "corporate_no"))) throw refuse("Destination account not found");
        if (to == from) throw refuse("Choose two different accounts");
        BigDecimal amount = amount(r, "amount");
        debit(from, amount, "Transfer to " + Bank.text(to, "AccountNo"));
        bank.post(to, amount, "Transfer from " + Bank.text(from, "AccountNo"));
        return ok();
    }

    private JsonObject getBanks(Request r) {
        JsonArray banks = new JsonArray();
        for (JsonObject b : Bank.objects(bank.root.getAsJsonArray("banks"))) {
            JsonObject item = new JsonObject();
            item.addProperty("name", Bank.text(b, "name"));
            item.addProperty("paybill_no", Bank.text(b, "paybill_no"));
            banks.add(item);
        }
        JsonObject reply = ok();
        reply.add("bank_details", banks);
        return reply;
    }

    /** TransferToBank takes an absent or null "error" as success. */
    private JsonObject transferToBank(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject target = null;
        for (JsonObject b : Bank.objects(bank.root.getAsJsonArray("banks"))) {
            if (Bank.text(b, "paybill_no").equals(r.text("paybill_no"))) target = b;
        }
        if (target == null) throw refuse("Bank not found");
        if (r.text("dest_account_no").isEmpty()) throw refuse("Enter the bank account number");
        debit(own(member, r.text("source_account_no")), amount(r, "amount"),
                "Transfer to " + Bank.text(target, "name") + " account " + r.text("dest_account_no"));
        JsonObject reply = ok();
        reply.add("error", JsonNull.INSTANCE);
        return reply;
    }

    private JsonObject getTransferDestinations(Request r) {
        JsonObject reply = ok();
        reply.add("destinations", sacco(r, "corporate_no", null).getAsJsonArray("transfer_destinations").deepCopy());
        return reply;
    }

    private JsonObject airtimeTopUp(Request r) {
        JsonObject member = member(r, "requesting_msisdn");
        sacco(r, "corporate_no", member);
        String recipient = r.text("recipient_msisdn");
        if (Bank.key(recipient).length() < 9) throw refuse("Enter a valid phone number");
        BigDecimal amount = amount(r, "amount");
        debit(own(r, member, "selected_account_no"), amount, "Airtime for " + recipient);
        server.sendSms(recipient, "You have received KES " + Bank.money(amount) + " airtime from " + Bank.text(member, "member_name") + ".");
        return ok();
    }

    private JsonObject withdrawFunds(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = sacco(r, "corporate_no", member);
        BigDecimal amount = amount(r, "amount");
        debit(own(member, r.text("selected_account_no")), amount, "Withdrawal to M-PESA " + r.text("msisdn"));
        server.sendSms(r.text("msisdn"), "M-PESA: you have received KES " + Bank.money(amount) + " from " + Bank.text(sacco, "sacco_name") + ".");
        return ok();
    }

    private JsonObject getPaybillKeywords(Request r) {
        JsonArray keywords = new JsonArray();
        for (JsonObject k : Bank.objects(sacco(r, "corporate_no", null).getAsJsonArray("paybill_keywords"))) {
            if (!Bank.text(k, "Type").equals(r.text("Type"))) continue;
            JsonObject item = new JsonObject();
            item.addProperty("destination", Bank.text(k, "destination"));
            item.addProperty("keyword", Bank.text(k, "keyword"));
            keywords.add(item);
        }
        JsonObject reply = ok();
        reply.add("keywords", keywords);
        return reply;
    }

    /**
     * An M-PESA payment to the sacco's paybill, taken as confirmed on the phone. The account
     * reference is a loan number, a paybill keyword (or its destination text) or an account number.
     */
    private JsonObject stkPush(Request r) {
        JsonObject member = member(r, "msisdn");
        JsonObject sacco = bank.saccoByPaybill(r.text("paybill_no"));
        if (sacco == null) throw refuse("Paybill not found");
        if (!bank.belongs(member, sacco)) throw refuse("Customer not Registered");
        String reference = r.text("account_reference");
        BigDecimal amount = amount(r, "amount");
        JsonObject loan = null;
        JsonObject account = null;
        for (JsonObject l : bank.loans(member, sacco)) if (Bank.text(l, "loan_no").equalsIgnoreCase(reference)) loan = l;
        for (JsonObject k : Bank.objects(sacco.getAsJsonArray("paybill_keywords"))) {
            if (loan != null || account != null) break;
            if (!reference.equalsIgnoreCase(Bank.text(k, "keyword")) && !reference.equalsIgnoreCase(Bank.text(k, "destination"))) continue;
            for (JsonObject l : bank.loans(member, sacco)) {
                if (loan == null && Bank.text(l, "loan_code").equals(Bank.text(k, "loan_code")) && Bank.outstanding(l).signum() > 0) loan = l;
            }
            for (JsonObject a : bank.accounts(member, sacco)) {
                if (account == null && Bank.text(a, "type").equals(Bank.text(k, "account_type"))) account = a;
            }
        }
        if (loan == null && account == null) account = ownAccount(member, reference);
        if (loan == null && account == null) throw refuse("Unknown account reference " + reference);
        if (loan != null) {
            if (amount.compareTo(Bank.outstanding(loan)) > 0) throw refuse("The loan balance is KES " + Bank.money(Bank.outstanding(loan)));
            Bank.repay(loan, amount);
        } else {
            bank.post(account, amount, "M-PESA deposit from " + Bank.text(member, "msisdn"));
        }
        server.sendSms(Bank.text(member, "msisdn"), "Confirmed. KES " + Bank.money(amount) + " paid to "
                + Bank.text(sacco, "sacco_name") + " for account " + reference + ".");
        return ok();
    }

    // ---- Interswitch wallet

    private JsonObject iswGetWalletDetails(Request r) {
        JsonElement wallet = holder(r, "phone_number").get("wallet");
        if (wallet == null || !wallet.isJsonObject()) {
            JsonObject reply = fail("Wallet not found");
            reply.addProperty("responseCode", "25");
            return reply;
        }
        JsonObject details = new JsonObject();
        for (String name : new String[]{"product", "firstName", "midName", "mobile", "walletAccount", "walletCard"}) {
            details.addProperty(name, Bank.text(wallet.getAsJsonObject(), name));
        }
        details.addProperty("walletCardSerno", wallet.getAsJsonObject().get("walletCardSerno").getAsInt());
        JsonObject reply = ok();
        reply.add("wallet", details);
        reply.addProperty("responseCode", "00");
        return reply;
    }

    /** The member is found by customer_number (member number), else by the caller's number. */
    private JsonObject iswCreateWallet(Request r) {
        JsonObject member = null;
        for (JsonObject m : bank.members()) if (Bank.text(m, "member_no").equals(r.text("customer_number"))) member = m;
        if (member == null) member = holder(r, "mobile");
        sacco(r, "sacco_id", member);
        if (member.get("wallet") != null && member.get("wallet").isJsonObject()) throw refuse("You already have a wallet");
        JsonObject wallet = new JsonObject();
        wallet.addProperty("product", "Verve Wallet");
        wallet.addProperty("firstName", r.text("first_name"));
        wallet.addProperty("midName", r.text("mid_name"));
        wallet.addProperty("lastName", r.text("last_name"));
        wallet.addProperty("embossingName", r.text("embossing_name"));
        wallet.addProperty("mobile", Bank.text(member, "msisdn"));
        wallet.addProperty("walletAccount", String.format("11%08d", random.nextInt(100000000)));
        wallet.addProperty("walletCard", String.format("506102%010d", random.nextLong() & 0x1FFFFFFFFL));
        wallet.addProperty("walletCardSerno", 1 + random.nextInt(9999));
        wallet.addProperty("balance", BigDecimal.ZERO);
        wallet.add("transactions", new JsonArray());
        member.add("wallet", wallet);
        JsonObject reply = ok();
        reply.addProperty("responseMessage", "Wallet created successfully");
        reply.addProperty("wallet_account", Bank.text(wallet, "walletAccount"));
        return reply;
    }

    /** Tops the wallet up from the member's M-PESA ("phone"), the payment taken as confirmed on the phone. */
    private JsonObject iswWalletTopUp(Request r) {
        JsonObject member = holder(r, "phone");
        JsonObject wallet = wallet(member);
        sacco(r, "sacco_id", member);
        BigDecimal amount = amount(r, "amount");
        bank.postWallet(wallet, amount, Bank.text(member, "msisdn"), "Top up from M-PESA", APPROVED, bank.next("ISW"));
        server.sendSms(Bank.text(member, "msisdn"), "Confirmed. KES " + Bank.money(amount) + " paid to Verve wallet "
                + Bank.text(wallet, "walletAccount") + ".");
        return ok();
    }

    private JsonObject iswGetWalletBalance(Request r) {
        JsonObject reply = ok();
        reply.addProperty("availableBalance", Bank.money(wallet(holder(r, "phone_number")).get("balance").getAsBigDecimal()));
        return reply;
    }

    private JsonObject iswGetBanks(Request r) {
        JsonArray providers = new JsonArray();
        for (JsonObject b : Bank.objects(bank.root.getAsJsonArray("banks"))) {
            JsonObject item = new JsonObject();
            item.addProperty("ID", Bank.text(b, "code"));
            item.addProperty("Name", Bank.text(b, "name"));
            providers.add(item);
        }
        JsonObject reply = ok();
        reply.add("providers", providers);
        return reply;
    }

    /** transaction_type 9001 wallet, 9002 bank (provider_id: the bank's ID), 9004 M-PESA, 9007 T-Kash; a refusal for want of funds is kept in the statement. */
    private JsonObject iswWalletTransaction(Request r) {
        JsonObject member = holder(r, "phone_number");
        JsonObject wallet = wallet(member);
        BigDecimal amount = amount(r, "amount");
        String type = r.text("transaction_type");
        String beneficiary = r.text("beneficiary_account");
        if (!type.matches("900[1247]")) throw refuse("Transaction not permitted");
        if (beneficiary.isEmpty()) throw refuse("Enter the beneficiary account");
        boolean knownBank = false;
        for (JsonObject b : Bank.objects(bank.root.getAsJsonArray("banks"))) knownBank |= Bank.text(b, "code").equals(r.text("provider_id"));
        if (type.equals("9002") && !knownBank) throw refuse("Choose the bank");
        JsonObject target = type.equals("9001") ? bank.walletByAccount(beneficiary) : null;
        if (type.equals("9001") && (target == null || target == wallet)) throw refuse("Wallet account not found");
        String reference = bank.next("ISW");
        if (wallet.get("balance").getAsBigDecimal().compareTo(amount) < 0) {
            bank.postWallet(wallet, amount.negate(), beneficiary, r.text("narration"), "Insufficient funds", reference);
            throw refuse("Insufficient funds");
        }
        bank.postWallet(wallet, amount.negate(), beneficiary, r.text("narration"), APPROVED, reference);
        if (target != null) {
            bank.postWallet(target, amount, Bank.text(wallet, "walletAccount"), r.text("narration"), APPROVED, reference);
        }
        if (type.equals("9004") || type.equals("9007")) {
            server.sendSms(beneficiary, "You have received KES " + Bank.money(amount) + " from " + Bank.text(member, "member_name") + ".");
        }
        JsonObject details = new JsonObject();
        details.addProperty("responseMessage", APPROVED);
        details.addProperty("transactionReference", reference);
        details.addProperty("amount", Bank.money(amount));
        JsonObject reply = ok();
        reply.add("WalletTransDetails", details);
        return reply;
    }

    /** Request: phone_number, sacco_id. Reply: transactions, newest first: reference, fee, account, date ("yyyy-MM-dd HH:mm:ss"), status, amount, narration. */
    private JsonObject iswMiniStatement(Request r) {
        List<JsonObject> transactions = Bank.objects(wallet(holder(r, "phone_number")).getAsJsonArray("transactions"));
        JsonArray list = new JsonArray();
        for (int i = transactions.size() - 1; i >= 0; i--) list.add(transactions.get(i).deepCopy());
        JsonObject reply = ok();
        reply.add("transactions", list);
        return reply;
    }

    private JsonObject iswBillersEnquiry(Request r) {
        JsonObject customers = biller(r).getAsJsonObject("customers");
        JsonObject reply = ok();
        reply.addProperty("customer_name", customers.has(r.text("customer_id")) ? Bank.text(customers, r.text("customer_id")) : "");
        return reply;
    }

    /** Pays a biller from the wallet of customer_mobile (else the caller). */
    private JsonObject iswBillersPaymentAdvice(Request r) {
        JsonObject biller = biller(r);
        if (!biller.getAsJsonObject("customers").has(r.text("customer_id"))) throw refuse("Invalid customer reference " + r.text("customer_id"));
        JsonObject wallet = wallet(holder(r, "customer_mobile"));
        BigDecimal amount = amount(r, "amount");
        String reference = bank.next("ISW");
        String narration = Bank.text(biller, "name") + " " + r.text("customer_id");
        if (wallet.get("balance").getAsBigDecimal().compareTo(amount) < 0) {
            bank.postWallet(wallet, amount.negate(), r.text("customer_id"), narration, "Insufficient funds", reference);
            throw refuse("Insufficient funds");
        }
        bank.postWallet(wallet, amount.negate(), r.text("customer_id"), narration, APPROVED, reference);
        JsonObject advice = new JsonObject();
        advice.addProperty("isSuccessful", "true");
        advice.addProperty("ResponseCode", "90000");
        advice.addProperty("TransactionReference", reference);
        advice.addProperty("Amount", Bank.money(amount));
        advice.addProperty("ResponseDescription", APPROVED);
        JsonObject reply = ok();
        reply.add("biller_payment_advice", advice);
        return reply;
    }
}
