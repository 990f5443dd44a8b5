/**
 * Percent-encodes a string for form bodies by replacing a fixed set of reserved and control
 * characters with %XX escapes and copying every other char unchanged. encode returns null for null
 * and builds the result in one pass, growing by two characters per escape.
 */
public class urlencode {
    //Urlencode text  %0A : \n ; %0D : \r ; %20 : space ; %2B : + ; %25 : %

    public urlencode() {
    }

    //Default encode
    public String encode(String text) {
        if (text == null) {
            return null;
        }

        // Capacity is the input length, a lower bound; the buffer grows as escapes add characters.
        StringBuffer resultStr = new StringBuffer(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
                case '+':
                    resultStr.append("%2B");
                    break;
                case ' ':
                    resultStr.append("%20");
                    break;
                case ':':
                    resultStr.append("%3A");
                    break;
                case '/':
                    resultStr.append("%2F");
                    break;
                case '\r':
                    resultStr.append("%0D");
                    break;
                case '\n':
                    resultStr.append("%0A");
                    break;
                case '-':
                    resultStr.append("%2D");
                    break;
                case '&':
                    resultStr.append("%26");
                    break;
                case '=':
                    resultStr.append("%3D");
                    break;
                case '#':
                    resultStr.append("%23");
                    break;
                case '~':
                    resultStr.append("%7E");
                    break;
                case '?':
                    resultStr.append("%3F");
                    break;
                // '%' is escaped so the server does not read it as the start of an escape.
                case '%':
                    resultStr.append("%25");
                    break;
                // Letters, digits, '.', '_' and any non-ASCII char pass through as-is; for example
                // "a b&c" becomes "a%20b%26c".
                default:
                    resultStr.append(c);
                    break;
            }
        }
        return resultStr.toString();
    }
}
