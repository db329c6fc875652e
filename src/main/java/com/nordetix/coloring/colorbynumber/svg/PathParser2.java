/*
 * Turns an SVG path data string into a PathCommands record. A cursor, position running up to end,
 * walks the trimmed text. parse reads a command letter, then pulls numbers and flags through the
 * cursor and NumberScanner, turns relative coordinates into absolute ones from the current point,
 * and sends each segment to PathCommands. A missing value travels on as NaN or null from one read
 * to the next, so each command checks only its last value.
 */
package com.nordetix.coloring.colorbynumber.svg;

public class PathParser2 {
    String text;
    int position = 0;
    int end = 0;

    private NumberScanner scanner = new NumberScanner();

    PathParser2(String text) {
        // Trimming lets the first readChar see the M past leading whitespace and lets isAtEnd be
        // reached despite trailing whitespace.
        this.text = text.trim();
        this.end = this.text.length();
    }

    /**
     * Parses SVG path data (M L H V C S Q T A Z, absolute or relative) into commands. Extra
     * argument sets repeat the command, those after a move being lines. Parsing stops at the first
     * malformed command and keeps what was read before it; data must begin with a move.
     */
    public static PathCommands parse(String data) {
        PathCommands commands = new PathCommands();
        PathParser2 parser = new PathParser2(data);
        // Empty or whitespace-only text gives null here, and so an empty record.
        Integer first = parser.readChar();
        if (first == null || (first != 'M' && first != 'm'))
            return commands;

        int command = first;
        // Holds the upper-case type of the last finished command, which S and T check before
        // reflecting controlX and controlY.
        int previous = 0;
        float currentX = 0, currentY = 0;   // current point
        float startX = 0, startY = 0;       // start of the figure, where Z returns
        float controlX = 0, controlY = 0;   // last control point, reflected by S and T
        float x, y, x1, y1, x2, y2;

        while (true) {
            parser.skipSpaces();
            int type = Character.toUpperCase(command);
            // The offset is taken once per segment, before anything is read, so all points of a
            // relative segment share one origin. Example: "m10 10 5 5" gives a move to (10,10) and
            // then a line to (15,15).
            float offsetX = (type != command) ? currentX : 0;
            float offsetY = (type != command) ? currentY : 0;

            switch (type) {
                case 'M':
                    x = parser.readNumber();
                    // readNumber(prev) returns NaN without reading when prev was NaN, so checking
                    // y also covers a missing x.
                    y = parser.readNumber(x);
                    if (Float.isNaN(y))
                        return commands;
                    currentX = startX = x + offsetX;
                    currentY = startY = y + offsetY;
                    commands.moveTo(currentX, currentY);
                    // Further coordinate pairs after a move are lines
                    command = (type != command) ? 'l' : 'L';
                    break;

                case 'L':
                    x = parser.readNumber();
                    y = parser.readNumber(x);
                    if (Float.isNaN(y))
                        return commands;
                    currentX = x + offsetX;
                    currentY = y + offsetY;
                    commands.lineTo(currentX, currentY);
                    break;

                case 'H':
                    x = parser.readNumber();
                    if (Float.isNaN(x))
                        return commands;
                    currentX = x + offsetX;
                    commands.lineTo(currentX, currentY);
                    break;

                case 'V':
                    y = parser.readNumber();
                    if (Float.isNaN(y))
                        return commands;
                    currentY = y + offsetY;
                    commands.lineTo(currentX, currentY);
                    break;

                case 'C':
                case 'S':
                    if (type == 'C') {
                        // NaN plus an offset is still NaN, so a missing x1 still reaches the check
                        // on y.
                        x1 = parser.readNumber() + offsetX;
                        y1 = parser.readNumber(x1) + offsetY;
                        x2 = parser.readNumber(y1);
                    } else {
                        // The first control point mirrors the last one of a previous C or S
                        boolean smooth = previous == 'C' || previous == 'S';
                        // Example: a last control point of (8,2) with the current point at (10,4)
                        // reflects to (12,6).
                        x1 = smooth ? 2 * currentX - controlX : currentX;
                        y1 = smooth ? 2 * currentY - controlY : currentY;
                        x2 = parser.readNumber();
                    }
                    y2 = parser.readNumber(x2);
                    x = parser.readNumber(y2);
                    y = parser.readNumber(x);
                    if (Float.isNaN(y))
                        return commands;
                    // Stored as an absolute point so that a following S can reflect it.
                    controlX = x2 + offsetX;
                    controlY = y2 + offsetY;
                    currentX = x + offsetX;
                    currentY = y + offsetY;
                    commands.cubicTo(x1, y1, controlX, controlY, currentX, currentY);
                    break;

                case 'Q':
                case 'T':
                    if (type == 'Q') {
                        x1 = parser.readNumber();
                        y1 = parser.readNumber(x1);
                        x = parser.readNumber(y1);
                        controlX = x1 + offsetX;
                        controlY = y1 + offsetY;
                    } else {
                        // The control point mirrors the last one of a previous Q or T
                        boolean smooth = previous == 'Q' || previous == 'T';
                        // Without a preceding Q or T, even right after a C, the control point
                        // equals the current point, so the curve is straight.
                        controlX = smooth ? 2 * currentX - controlX : currentX;
                        controlY = smooth ? 2 * currentY - controlY : currentY;
                        x = parser.readNumber();
                    }
                    y = parser.readNumber(x);
                    if (Float.isNaN(y))
                        return commands;
                    currentX = x + offsetX;
                    currentY = y + offsetY;
                    commands.quadTo(controlX, controlY, currentX, currentY);
                    break;

                case 'A':
                    float rx = parser.readNumber();
                    float ry = parser.readNumber(rx);
                    float rotation = parser.readNumber(ry);
                    // A NaN rotation becomes null so the flag reads stop. Flags are single
                    // characters, so "A5 5 0 1110 20" reads both flags as 1, x as 10 and y as 20.
                    Boolean largeArc = parser.readFlag(Float.isNaN(rotation) ? null : rotation);
                    Boolean sweep = parser.readFlag(largeArc);
                    x = parser.readNumber(sweep);
                    y = parser.readNumber(x);
                    if (Float.isNaN(y))
                        return commands;
                    currentX = x + offsetX;
                    currentY = y + offsetY;
                    // A numeric y proves both flags were read, so neither is null when unboxed.
                    // Radii and rotation are stored as written; only the end point is made
                    // absolute.
                    commands.arcTo(rx, ry, rotation, largeArc, sweep, currentX, currentY);
                    break;

                case 'Z':
                    commands.close();
                    // A following relative command is measured from the figure start.
                    currentX = startX;
                    currentY = startY;
                    break;

                default:
                    return commands;
            }

            previous = type;
            // A comma may follow a command. With no new letter, the loop runs the same command
            // again on the next arguments.
            parser.skipComma();
            if (parser.isAtEnd())
                return commands;
            if (parser.isLetter())
                command = parser.readChar();
            else if (type == 'Z')
                // Z takes no arguments, so a number after it is malformed
                return commands;
        }
    }

    boolean isSeparator(int c) {
        return c == 32 || c == 10 || c == 13 || c == 9;
    }

    boolean isAtEnd() {
        return position == end;
    }

    void skipSpaces() {
        while (position < end && isSeparator(text.charAt(position)))
            position++;
    }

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

    float readNumber() {
        // On NaN the position stays where it was, so a failed read consumes nothing.
        float num = scanner.parseNumber(text, position, end);
        if (!Float.isNaN(num))
            position = scanner.getPosition();
        return num;
    }

    float readNumber(float previous) {
        if (Float.isNaN(previous))
            return Float.NaN;
        skipComma();
        return readNumber();
    }

    float readNumber(Boolean previousFlag) {
        if (previousFlag == null)
            return Float.NaN;
        skipComma();
        return readNumber();
    }

    Integer readChar() {
        return (position == end) ? null : (int) text.charAt(position++);
    }

    Boolean readFlag() {
        Boolean result = null;

        if (position != end) {
            char f = text.charAt(position);
            // Only a single 0 or 1 counts as a flag; anything else gives null and leaves the
            // position unchanged.
            if (f == '0' || f == '1') {
                position++;
                result = (f == '1');
            }
        }

        return result;
    }

    /**
     * Takes Object so it can follow either the rotation Float or a Boolean flag; null stops the
     * chain.
     */
    Boolean readFlag(Object previous) {
        if (previous == null)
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

    /**
     * Reads one decimal number: an optional sign, digits with an optional fraction, and an
     * optional exponent. parseNumber returns NaN when no digit is found at start; otherwise
     * getPosition() tells where the number ended.
     */
    static class NumberScanner {
        private int position;

        float parseNumber(String text, int start, int end) {
            // Parsing begins exactly at start, so callers must skip spaces first. A lone sign or
            // point gives NaN, while ".5" and "5." are numbers.
            int digitsStart = skipSign(text, start, end);
            int pos = skipDigits(text, digitsStart, end);
            boolean digits = pos > digitsStart;
            if (pos < end && text.charAt(pos) == '.') {
                int fractionEnd = skipDigits(text, pos + 1, end);
                digits |= fractionEnd > pos + 1;
                pos = fractionEnd;
            }
            if (!digits)
                return Float.NaN;

            // An exponent counts only when digits follow the e and its sign
            if (pos < end && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                int exponentStart = skipSign(text, pos + 1, end);
                int exponentEnd = skipDigits(text, exponentStart, end);
                // In "1e" or "2e+" the e is left unread, and the number ends before it.
                if (exponentEnd > exponentStart)
                    pos = exponentEnd;
            }

            position = pos;
            // Reading stops at the first character that cannot continue a number, so "10-5" is 10
            // then -5, and "0.5.5" is 0.5 then .5.
            return Float.parseFloat(text.substring(start, pos));
        }

        int getPosition() {
            return position;
        }

        private static int skipSign(String text, int pos, int end) {
            return (pos < end && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) ? pos + 1 : pos;
        }

        private static int skipDigits(String text, int pos, int end) {
            while (pos < end && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
                pos++;
            return pos;
        }
    }
}
