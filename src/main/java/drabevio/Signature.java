/*
 * Prefixes a non-empty signature with a CRLF line break unless it already starts with one.
 */
package drabevio;

import android.text.TextUtils;

public class Signature {

    public static String formatSignature(String orig) {
        return (!TextUtils.isEmpty(orig) && !orig.startsWith("\r\n")) ? "\r\n" + orig : orig;
    }
}
