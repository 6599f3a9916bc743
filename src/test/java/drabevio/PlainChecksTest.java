/*
 * Plain checks of logic under Robolectric: address validation, recognising providers by domain,
 * signature formatting, which folders are hidden, and the status bar colour helpers.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import drabevio.oauth.OauthUtils;
import drabevio.utils.EmailUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlainChecksTest {

    @Test
    public void emailIsValid() {
        assertTrue(EmailUtils.isValid("ann@example.com"));
        assertFalse(EmailUtils.isValid("ann.example.com"));
        assertFalse(EmailUtils.isValid(null));
    }

    @Test
    public void outlookAccountIsTheExactDomainInAnyCase() {
        assertTrue(OutlookUtils.isOutlookAccount("Ann@Outlook.COM"));
        assertFalse(OutlookUtils.isOutlookAccount("ann@hotmail.com"));
        assertFalse(OutlookUtils.isOutlookAccount("ann@myoutlook.com"));
        // Only the exact domain after '@' counts, and the part before it must not be empty: a
        // longer domain ending in outlook.com fails, and so does a bare "@outlook.com".
        assertFalse(OutlookUtils.isOutlookAccount("@outlook.com"));
    }

    @Test
    public void signatureStartsOnItsOwnLine() {
        assertEquals("\r\nBest, Ann", Signature.formatSignature("Best, Ann"));
        // A signature that already starts with CRLF gets no second one; empty and null are
        // returned unchanged.
        assertEquals("\r\nBest, Ann", Signature.formatSignature("\r\nBest, Ann"));
        assertEquals("", Signature.formatSignature(""));
        assertNull(Signature.formatSignature(null));
    }

    @Test
    public void oauthProvidersAreKnownByAddressAndDomain() {
        assertTrue(OauthUtils.isOauthAccount("ann@googlemail.com"));
        assertTrue(OauthUtils.isOauthAccount("ann@Hotmail.co.uk"));
        assertTrue(OauthUtils.isOauthAccount("ann@yandex.ru"));
        // Yahoo's OAuth is switched off on purpose
        assertFalse(OauthUtils.isOauthAccount("ann@yahoo.com"));
        assertFalse(OauthUtils.isOauthAccount("ann@gmx.com"));
        // A bare domain with no '@' is not taken as an account.
        assertFalse(OauthUtils.isOauthAccount("gmail.com"));
        assertTrue(MicrosoftUtils.isDomain("live.com") && YandexUtils.isDomain("yandex.com"));
        assertTrue(YahooUtils.isDomain("ymail.com") && AolUtils.isDomain("aol.de"));
        // Domain matching is exact, so a name that merely contains aol is rejected.
        assertFalse(MicrosoftUtils.isDomain("gmail.com") || AolUtils.isDomain("myaol.com"));
        assertTrue(MicrosoftUtils.isValidAccount("ann@msn.com") && YandexUtils.isValidAccount("ann@yandex.com"));
        // An empty local part or a null address is rejected rather than causing an exception.
        assertFalse(MicrosoftUtils.isValidAccount("@msn.com") || YandexUtils.isValidAccount(null));
    }

    @Test
    public void errorFoldersAreHiddenAndColoursAdjusted() {
        assertTrue(App.isFolderEnabled("INBOX"));
        assertFalse(App.isFolderEnabled("Mail-Errors") || App.isFolderEnabled("K9mail-errors"));
        // adjustDark takes (100,20,240) to (70,0,210): each channel drops by 30, with 20 clamped
        // at 0, and the result is opaque although the input alpha was 10.
        assertEquals(Color.rgb(70, 0, 210), StatusBar.adjustDark(Color.argb(10, 100, 20, 240)));
        // adjustTransp keeps the colour and sets the alpha to 100 out of 255.
        assertEquals(Color.argb(100, 100, 20, 240), StatusBar.adjustTransp(Color.rgb(100, 20, 240)));
    }
}
