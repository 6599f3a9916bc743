package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertFalse(OutlookUtils.isOutlookAccount("@outlook.com"));
    }

    @Test
    public void signatureStartsOnItsOwnLine() {
        assertEquals("\r\nBest, Ann", Signature.formatSignature("Best, Ann"));
        assertEquals("\r\nBest, Ann", Signature.formatSignature("\r\nBest, Ann"));
        assertEquals("", Signature.formatSignature(""));
        assertNull(Signature.formatSignature(null));
    }
}
