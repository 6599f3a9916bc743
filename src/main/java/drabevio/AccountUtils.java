package drabevio;

public class AccountUtils {

    /**
     * @return the count as text, or "99+" for counts past 99 (CounterBadge widens its badge for those)
     */
    public static String getCounterStringLimited(int count) {
        if (count > 99) {
            return "99+";
        }
        return String.valueOf(count);
    }

    /**
     * Splits an address at its last '@'.
     *
     * @return {local part, domain}; without an '@' the domain is empty
     */
    public static String[] splitEmail(String email) {
        int at = email.lastIndexOf('@');
        if (at < 0) {
            return new String[]{email, ""};
        }
        return new String[]{email.substring(0, at), email.substring(at + 1)};
    }
}
