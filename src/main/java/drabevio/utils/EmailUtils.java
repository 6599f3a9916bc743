/*
 * Checks an address against the platform's EMAIL_ADDRESS pattern; null is invalid.
 */
package drabevio.utils;

import android.util.Patterns;

public class EmailUtils {
    public static boolean isValid(String emailAddress) {
        return emailAddress != null && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }
}
