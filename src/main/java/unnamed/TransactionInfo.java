/*
 * Carries one wallet transaction in read-only fields that are set once in the constructor.
 * Reference, fee, account and date are kept as strings; status is an untyped Object that callers
 * must cast or print themselves.
 */
package unnamed;

/**
 * One wallet transaction for TransactionStatusAdapter; date is "yyyy-MM-dd HH:mm:ss".
 */
public class TransactionInfo {

    private String reference;
    private String fee;
    private String account;
    private String date;
    private Object status;

    public TransactionInfo(String reference, String fee, String account, String date, Object status) {
        this.reference = reference;
        this.fee = fee;
        this.account = account;
        this.date = date;
        this.status = status;
    }

    public String getReference() {
        return reference;
    }

    public String getFee() {
        return fee;
    }

    public String getAccount() {
        return account;
    }

    public String getDate() {
        return date;
    }

    public Object getStatus() {
        return status;
    }
}
