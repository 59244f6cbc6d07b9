package com.brivovia.payment.lib.country;

/**
 * The countries a user can pay from, as country id and name; the country page lists them.
 */
public class CountryCodeUtils {

    /** Country ids (ISO 3166 alpha-2) with their names. */
    public static final String[][] COUNTRIES = {
            {"IN", "India"},
            {"ID", "Indonesia"},
            {"MY", "Malaysia"},
            {"TH", "Thailand"},
            {"VN", "Vietnam"},
            {"PH", "Philippines"},
            {"SG", "Singapore"},
            {"EG", "Egypt"},
            {"SA", "Saudi Arabia"},
            {"AE", "United Arab Emirates"},
            {"BR", "Brazil"},
            {"US", "United States"},
    };

    /**
     * The country id for a saved country id or name, ignoring case; empty for one not in the
     * table.
     */
    public static String getCountryCode(String saved) {
        // Either column matches, and the first hit wins, so "in", "IN" and "india" all give "IN".
        // Null matches nothing and gives "".
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(saved) || country[1].equalsIgnoreCase(saved)) {
                return country[0];
            }
        }
        return "";
    }
}
