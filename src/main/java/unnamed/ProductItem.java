/*
 * Holds one product row. Only id, code and imageUrl are set, through the constructor.
 */
package unnamed;

/**
 * A shop product image row; name, description and points are only read by ProductAdapter2.
 */
public class ProductItem {

    private String id;
    private String code;
    private String imageUrl;
    private String name;
    private String description;
    private String points;

    /**
     * This is the only way to set fields, so name, description and points stay null for every
     * instance.
     */
    public ProductItem(String id, String code, String imageUrl) {
        this.id = id;
        this.code = code;
        this.imageUrl = imageUrl;
    }

    public String getCode() {
        return code;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Always returns null, like getDescription and getPoints, because nothing in the class assigns
     * these fields.
     */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPoints() {
        return points;
    }
}
