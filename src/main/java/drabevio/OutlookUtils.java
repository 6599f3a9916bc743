/*
 * True only for strings that match Android's email pattern and whose lower-cased form ends with
 * "@outlook.com".
 */
package drabevio;

import android.util.Patterns;

public class OutlookUtils {
    public static boolean isOutlookAccount(String accountName) {
        return Patterns.EMAIL_ADDRESS.matcher(accountName).matches() && accountName.toLowerCase().endsWith("@outlook.com");
    }

}
