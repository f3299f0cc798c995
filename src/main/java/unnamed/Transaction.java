/*
 * Holds one mini-statement line: a date string, a message and an amount. The int amount passed in
 * is boxed into an Integer field.
 */
package unnamed;

/**
 * One mini-statement line.
 */
public class Transaction {

    private String date;
    private String message;
    private Integer amount;

    public Transaction(String date, String message, int amount) {
        this.date = date;
        this.message = message;
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public Integer getAmount() {
        return amount;
    }
}
