package tv.talbetro.talbetro.model;

/**
 * A contact phone number with the country it serves and its logo.
 */
public class Contact {
    /**
     * The constructor stores all three values as given; none is checked or defaulted.
     */
    public String number, logo, country;

    public Contact(String number, String logo, String country) {
        this.number = number;
        this.logo = logo;
        this.country = country;
    }
}
