import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The texts by id, read from the UTF-8 resource "t" beside "m" (one "id=text" a line), and the
 * other resources by id.
 */
public final class Strings {
    private static Hashtable texts;

    /** The text with this id, or null when it has none. */
    public static String get(int id) {
        // Loaded on first use only; if reading fails the table stays empty, every id gives null
        // and there is no second try.
        if (texts == null) {
            texts = new Hashtable();
            try {
                String all = new String(read("t"), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end == -1)
                        end = all.length();
                    // Lines with no '=' or with '=' first are skipped; "12=Hi" gives id 12 and
                    // text Hi. An id that is not a decimal number ends the loading there, keeping
                    // the earlier texts.
                    int equals = all.indexOf('=', start);
                    if (equals > start && equals < end)
                        texts.put(Integer.valueOf(all.substring(start, equals)), all.substring(equals + 1, end));
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        return (String) texts.get(new Integer(id));
    }

    /** The text with each "%s" replaced by the next argument. */
    public static String format(int id, String[] args) {
        // An id with no text throws here, as StringBuffer takes no null.
        StringBuffer sb = new StringBuffer(get(id));
        int at = 0;
        for (int i = 0; i < args.length; i++) {
            at = sb.toString().indexOf("%s", at);
            if (at == -1)
                break;
            sb.delete(at, at + 2).insert(at, args[i]);
            // Stepping past the inserted text keeps a "%s" inside an argument from being replaced;
            // extra arguments are dropped and extra "%s" stay.
            at += args[i].length();
        }
        return sb.toString();
    }

    /** A blank placeholder: the game ships no art. Null for -1, no image. */
    public static Image getImage(int id) {
        // Each call makes a new blank 16 by 16 image.
        return id == -1 ? null : Image.createImage(16, 16);
    }

    /** The resource "r" followed by the id, such as the menu music "r0". */
    public static byte[] getBytes(int id) {
        return read("r" + id);
    }

    private static byte[] read(String name) {
        try {
            // Read byte by byte, as the length is not known beforehand; a missing resource gives
            // null.
            InputStream in = Strings.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
                out.write(b);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
