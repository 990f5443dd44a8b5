/**
 * Composes Vietnamese text written as a vowel followed by a combining tone mark into the
 * precomposed letters that phones show well.
 */
public class DecomposeUnicode {

    /**
     * Each vowel here owns five slots in COMPOSED, in the order of MARKS, so both strings must
     * keep this order.
     */
    private static final String VOWELS = "aăâeêioôơuưyAĂÂEÊIOÔƠUƯY";
    // grave, acute, tilde, hook above, dot below
    private static final String MARKS = "\u0300\u0301\u0303\u0309\u0323";
    // For each vowel, its letters with the marks in the order of MARKS.
    private static final String COMPOSED = "àáãảạằắẵẳặầấẫẩậèéẽẻẹềếễểệìíĩỉịòóõỏọồốỗổộờớỡởợùúũủụừứữửựỳýỹỷỵ"
            + "ÀÁÃẢẠẰẮẴẲẶẦẤẪẨẬÈÉẼẺẸỀẾỄỂỆÌÍĨỈỊÒÓÕỎỌỒỐỖỔỘỜỚỠỞỢÙÚŨỦỤỪỨỮỬỰỲÝỸỶỴ";

    public DecomposeUnicode() {
    }

    public String getUnicodeComposeString(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int vowel = VOWELS.indexOf(c);
            // A mark with no vowel before it, or a second mark after one, is copied as it stands.
            int mark = i + 1 < text.length() ? MARKS.indexOf(text.charAt(i + 1)) : -1;
            if (vowel != -1 && mark != -1) {
                // Example: ê is vowel 4 and acute is mark 1, so 4 * 5 + 1 = 21 picks ế.
                c = COMPOSED.charAt(vowel * MARKS.length() + mark);
                i++;
            }
            result.append(c);
        }
        return result.toString();
    }
}
