package unnamed;

/**
 * An account number (name) with its account name (value).
 */
public class AccountItem {

    private String name;
    private String value;

    /**
     * value stays null until setValue is called.
     */
    public AccountItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
