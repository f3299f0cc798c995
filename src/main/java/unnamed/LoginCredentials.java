package unnamed;

/**
 * A name with its value.
 */
public class LoginCredentials {

    private String name;
    private String value;

    /**
     * Both values are fixed at construction, and this class exposes neither.
     */
    public LoginCredentials(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
