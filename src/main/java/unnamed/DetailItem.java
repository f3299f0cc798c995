package unnamed;

/**
 * A person with an amount and a title line (e.g. a guarantor with "Amount", or a next of kin with
 * the relationship).
 */
public class DetailItem {

    private String name;
    private String amount;
    private String title;

    /**
     * All three values are fixed at construction; the class has no setters.
     */
    public DetailItem(String name, String amount, String title) {
        this.name = name;
        this.amount = amount;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public String getTitle() {
        return title;
    }
}
