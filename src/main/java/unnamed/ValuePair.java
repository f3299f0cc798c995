package unnamed;

/**
 * A label and its value, e.g. a balance name and amount.
 */
public class ValuePair {

    private String firstValue;
    private String secondValue;

    /**
     * Both values are stored as given; neither is checked for null or parsed.
     */
    public ValuePair(String firstValue, String secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }
}
