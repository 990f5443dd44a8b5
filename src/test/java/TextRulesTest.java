/*
 * Checks the form encoder, the null that getinfo.value gives for an absent tag, and tone-mark
 * composition.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextRulesTest {

    @Test
    public void formValuesAreEscapedAndMissingTagsAreNull() {
        assertEquals("a%26b%3Dc%2Bd%0D%0Ae", new urlencode().encode("a&b=c+d\r\ne"));
        assertNull(new getinfo().value("quota", "<info>Ok</info>"));
    }

    @Test
    public void toneMarksAreComposed() {
        DecomposeUnicode converter = new DecomposeUnicode();
        assertEquals("Tiếng Việt gửi hỏa tốc Ở đâu, mấy lần và chữ?", converter.getUnicodeComposeString(
                "Tiê\u0301ng Viê\u0323t gư\u0309i ho\u0309a tô\u0301c Ơ\u0309 đâu, mâ\u0301y lâ\u0300n va\u0300 chư\u0303?"));
        // Text with no combining marks comes back unchanged.
        assertEquals("Tin nhan: ok", converter.getUnicodeComposeString("Tin nhan: ok"));
    }
}
