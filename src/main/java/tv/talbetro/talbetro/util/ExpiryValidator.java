package tv.talbetro.talbetro.util;

import android.util.Patterns;

/**
 * Checks the form of what the user types: card expiry dates, e-mail addresses and phone numbers.
 */
public final class ExpiryValidator {
    private ExpiryValidator() {
    }

    /**
     * True for a card expiry date written as MM/YY, such as "07/27".
     */
    public static boolean isValid(String expiryDate) {
        // The whole string must match, with months 01 to 12 and any two-digit year, so "7/27" and
        // "13/27" fail. A null argument throws.
        return expiryDate.matches("(0[1-9]|1[0-2])/[0-9]{2}");
    }

    public static boolean isValidExpiry(String expiryDate) {
        return isValid(expiryDate);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for a phone number of 7 to 15 digits, with an optional leading "+".
     */
    public static boolean isValidPhone(String phone) {
        // Spaces, dashes and brackets are not allowed, so "555 1234" fails.
        return phone.matches("\\+?[0-9]{7,15}");
    }
}
