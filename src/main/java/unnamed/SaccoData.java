/*
 * Holds fixed lookup lists as parallel arrays. Index i of saccoNames, saccoLogos and saccoWebsites
 * describe the same sacco, and index i of currencyCodes, buyRates and sellRates the same currency.
 * Adding or removing an entry means changing every array in its group.
 */
package unnamed;

/**
 * Fixed lists shown by the sacco directory and the forex screen (parallel arrays).
 */
public class SaccoData {

    public static String[] saccoNames = {"Umoja Teachers Sacco", "Harambee Farmers Sacco", "Jamii Traders Sacco", "Bidii Transport Sacco"};
    public static String[] saccoLogos = {"https://umoja-sacco.example/logo.png", "https://harambee-sacco.example/logo.png",
            "https://jamii-sacco.example/logo.png", "https://bidii-sacco.example/logo.png"};
    public static String[] saccoWebsites = {"https://umoja-sacco.example/", "https://harambee-sacco.example/",
            "https://jamii-sacco.example/", "https://bidii-sacco.example/"};

    public static String[] favouriteSaccos = {"Umoja Teachers Sacco", "Harambee Farmers Sacco"};
    /**
     * Refers to the same array object as saccoLogos, not a copy, so a change to an element through
     * either name shows through both.
     */
    public static String[] logoUrls = saccoLogos;

    public static String[] currencyCodes = {"USD", "GBP", "EUR", "UGX", "TZS"};
    /**
     * Rates are kept as strings, so any arithmetic needs parsing first.
     */
    public static String[] buyRates = {"128.50", "162.10", "139.40", "0.0335", "0.0490"};
    public static String[] sellRates = {"130.20", "164.80", "141.90", "0.0350", "0.0510"};
}
