/**
 * Extracts the text between the first <tag> and the first </tag> in a reply, returning null when
 * the text is null or either marker is missing.
 */
public class getinfo {

    public getinfo() {
    }

    public String value(String tag, String text) {
        String result = null;
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        if (text != null){
            int start = text.indexOf(open,0);
            int end = text.indexOf(close,0);
            if (start != -1 && end != -1){
                start = start + open.length();
                result = text.substring(start, end);
            }
        }
        return result;
    }
}
