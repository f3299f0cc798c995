// Stand-in for the sacco core-banking records behind the mobile-banking server: the seed data kept
// as a JSON tree, looked up and changed by the requests the server answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Bank {

    final JsonObject root;
    /** New loan numbers and references count on from here, above the seed's. */
    private int serial = 5000;

    Bank(JsonObject root) {
        this.root = root;
    }

    /** Phone numbers match on their last nine digits: "+254712345678", "254712345678" and "0712345678" are one number. */
    static String key(String msisdn) {
        String digits = msisdn == null ? "" : msisdn.replaceAll("\\D", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) list.add(e.getAsJsonObject());
        }
        return list;
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static BigDecimal amount(JsonObject o, String name) {
        try {
            return new BigDecimal(text(o, name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String next(String prefix) {
        return prefix + (++serial);
    }

    // ---- members and saccos

    /** The member with this phone number (its "msisdn" field filled in), or null. */
    JsonObject member(String msisdn) {
        String key = key(msisdn);
        if (key.isEmpty()) return null;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("members").entrySet()) {
            if (key(e.getKey()).equals(key)) {
                JsonObject member = e.getValue().getAsJsonObject();
                member.addProperty("msisdn", e.getKey());
                return member;
            }
        }
        return null;
    }

    List<JsonObject> members() {
        List<JsonObject> list = new ArrayList<>();
        for (String msisdn : root.getAsJsonObject("members").keySet()) list.add(member(msisdn));
        return list;
    }

    List<JsonObject> saccos() {
        return objects(root.getAsJsonArray("saccos"));
    }

    JsonObject sacco(String corporateNo) {
        for (JsonObject sacco : saccos()) {
            if (text(sacco, "corporate_no").equals(corporateNo.trim())) return sacco;
        }
        return null;
    }

    JsonObject saccoByPaybill(String paybill) {
        for (JsonObject sacco : saccos()) {
            if (text(sacco, "corporate_no2").equals(paybill.trim())) return sacco;
        }
        return sacco(paybill);
    }

    boolean belongs(JsonObject member, JsonObject sacco) {
        for (JsonElement e : member.getAsJsonArray("saccos")) {
            if (e.getAsString().equals(text(sacco, "corporate_no"))) return true;
        }
        return false;
    }

    List<JsonObject> saccosOf(JsonObject member) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject sacco : saccos()) {
            if (sacco.get("active").getAsBoolean() && belongs(member, sacco)) list.add(sacco);
        }
        return list;
    }

    // ---- accounts

    List<JsonObject> accounts(JsonObject member, JsonObject sacco) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject account : objects(member.getAsJsonArray("accounts"))) {
            if (text(account, "corporate_no").equals(text(sacco, "corporate_no"))) list.add(account);
        }
        return list;
    }

    /** Any member's account; the app may send "number:name", so the text before ':' is the number. */
    JsonObject account(String accountNo) {
        String number = accountNo.split(":")[0].trim();
        for (JsonObject member : members()) {
            for (JsonObject account : objects(member.getAsJsonArray("accounts"))) {
                if (text(account, "AccountNo").equals(number)) return account;
            }
        }
        return null;
    }

    /** Moves the balance by a signed amount and records the transaction. */
    void post(JsonObject account, BigDecimal amount, String description) {
        account.addProperty("balance", account.get("balance").getAsBigDecimal().add(amount));
        JsonObject transaction = new JsonObject();
        transaction.addProperty("posting_date", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        transaction.addProperty("description", description);
        transaction.addProperty("amount", amount);
        account.getAsJsonArray("transactions").add(transaction);
    }

    // ---- loans

    List<JsonObject> loans(JsonObject member, JsonObject sacco) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject loan : objects(member.getAsJsonArray("loans"))) {
            if (text(loan, "corporate_no").equals(text(sacco, "corporate_no"))) list.add(loan);
        }
        return list;
    }

    static BigDecimal outstanding(JsonObject loan) {
        return loan.get("balance").getAsBigDecimal().add(loan.get("interest").getAsBigDecimal());
    }

    /** Pays the interest first, then the principal. */
    static void repay(JsonObject loan, BigDecimal amount) {
        BigDecimal interest = loan.get("interest").getAsBigDecimal();
        BigDecimal toInterest = amount.min(interest);
        loan.addProperty("interest", interest.subtract(toInterest));
        loan.addProperty("balance", loan.get("balance").getAsBigDecimal().subtract(amount.subtract(toInterest)));
    }

    JsonObject loanType(JsonObject sacco, String code) {
        for (JsonObject type : objects(sacco.getAsJsonArray("loan_types"))) {
            if (text(type, "code").equalsIgnoreCase(code.trim()) || text(type, "name").equalsIgnoreCase(code.trim())) return type;
        }
        return null;
    }

    // ---- Interswitch wallet

    JsonObject walletByAccount(String walletAccount) {
        for (JsonObject member : members()) {
            JsonElement wallet = member.get("wallet");
            if (wallet != null && wallet.isJsonObject() && text(wallet.getAsJsonObject(), "walletAccount").equals(walletAccount.trim())) {
                return wallet.getAsJsonObject();
            }
        }
        return null;
    }

    /** Moves the wallet balance (when the status is a success) and records the transaction with its status. */
    void postWallet(JsonObject wallet, BigDecimal amount, String account, String narration, String status, String reference) {
        if (status.equals(Paths.APPROVED)) {
            wallet.addProperty("balance", wallet.get("balance").getAsBigDecimal().add(amount));
        }
        JsonObject transaction = new JsonObject();
        transaction.addProperty("reference", reference);
        transaction.addProperty("fee", "0.00");
        transaction.addProperty("account", account);
        transaction.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        transaction.addProperty("status", status);
        transaction.addProperty("amount", money(amount));
        transaction.addProperty("narration", narration);
        wallet.getAsJsonArray("transactions").add(transaction);
    }
}
