package com.nordetix.coloring.colorbynumber.svg;

/**
 * Cursor over path data text. The text is trimmed, so end never falls on trailing whitespace.
 */
public class PathParser2 {
    String text;
    int position = 0;
    int end = 0;

    private NumberScanner scanner = new NumberScanner();

    PathParser2(String text) {
        this.text = text.trim();
        this.end = this.text.length();
    }

    boolean isSeparator(int c) {
        // The codes 32, 10, 13 and 9 are space, line feed, carriage return and tab.
        return c == 32 || c == 10 || c == 13 || c == 9;
    }

    boolean isAtEnd() {
        return position == end;
    }

    void skipSpaces() {
        while (position < end && isSeparator(text.charAt(position)))
            position++;
    }

    /**
     * Consumes at most one comma together with the whitespace around it, and reports whether a
     * comma was found.
     */
    boolean skipComma() {
        boolean comma = false;

        skipSpaces();
        if (position != end && text.charAt(position) == ',') {
            position++;
            comma = true;
            skipSpaces();
        }

        return comma;
    }

    /**
     * position moves only when a number was parsed, so a failed read leaves the cursor where it
     * was.
     */
    float readNumber() {
        float num = scanner.parseNumber(text, position, end);
        if (!Float.isNaN(num))
            position = scanner.getPosition();
        return num;
    }

    /**
     * Once an earlier read has failed, this returns NaN without moving. A run of arguments can
     * then be read in a row and checked once at the end.
     */
    float readNumber(float isNaN) {
        if (Float.isNaN(isNaN))
            return Float.NaN;
        skipComma();
        return readNumber();
    }

    float readNumber(Boolean nil) {
        if (nil == null)
            return Float.NaN;
        skipComma();
        return readNumber();
    }

    /**
     * Returns null at the end of the text.
     */
    Integer readChar() {
        return (position == end) ? null : (int) text.charAt(position++);
    }

    /**
     * A flag is a single 0 or 1 and needs no separator after it, so "11" yields two flags.
     */
    Boolean readFlag() {
        Boolean result = null;

        if (position != end) {
            char f = text.charAt(position);
            if (f == '0' || f == '1') {
                position++;
                result = (f == '1');
            }
        }

        return result;
    }

    Boolean readFlag(Object nil) {
        if (nil == null)
            return null;
        skipComma();
        return readFlag();
    }

    boolean isLetter() {
        if (position == end)
            return false;

        char c = text.charAt(position);
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
