/*
 * Iterates a string line by line, moving a cursor forward to each next line break.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The text's lines, each ended by \n, \r\n or \r. */
public final class TextLines implements Iterator<String> {

    private final String text;
    private int position;

    public TextLines(String text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        // A trailing terminator gives no empty last line, because the cursor then equals the
        // length.
        return position < text.length();
    }

    @Override
    public String next() {
        if (!hasNext()) throw new NoSuchElementException();
        int end = position;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') end++;
        final String line = text.substring(position, end);
        // For \r\n, step onto the \n so the +1 below skips it too; "a\r\nb" yields "a", then "b".
        if (text.startsWith("\r\n", end)) end++;
        position = end + 1;
        return line;
    }
}
