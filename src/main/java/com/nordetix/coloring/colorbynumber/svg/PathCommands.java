package com.nordetix.coloring.colorbynumber.svg;

/**
 * Records path commands as byte codes plus one flat float array so a path can be replayed later
 * into any PathSink. Each command uses a fixed number of floats: move and line 2, quad 4, arc 5,
 * cubic 6, close 0.
 */
public class PathCommands implements PathSink {

    private static final byte MOVE_TO = 0;
    private static final byte LINE_TO = 1;
    private static final byte CUBIC_TO = 2;
    private static final byte QUAD_TO = 3;
    // Arc commands keep their flags in the two low bits
    private static final byte ARC_TO = 4;
    private static final byte ARC_LARGE_FLAG = 2;
    private static final byte ARC_SWEEP_FLAG = 1;
    /**
     * CLOSE is 8 so it stays apart from every arc code, which spans 4 to 7 once the flags are
     * added.
     */
    private static final byte CLOSE = 8;

    /**
     * Both arrays start small and double when full.
     */
    private byte[] commands = new byte[8];
    private int commandCount = 0;
    private float[] coords = new float[16];
    private int coordCount = 0;

    PathCommands() {
    }

    boolean isEmpty() {
        return commandCount == 0;
    }

    private void addCommand(byte command) {
        if (commandCount == commands.length) {
            byte[] newCommands = new byte[commands.length * 2];
            System.arraycopy(commands, 0, newCommands, 0, commands.length);
            commands = newCommands;
        }

        commands[commandCount++] = command;
    }

    /**
     * A single doubling is always enough, because the array never holds fewer than 16 floats and
     * one command adds at most 6.
     */
    private void ensureCapacity(int extraCoords) {
        if (coords.length < coordCount + extraCoords) {
            float[] newCoords = new float[coords.length * 2];
            System.arraycopy(coords, 0, newCoords, 0, coords.length);
            coords = newCoords;
        }
    }

    @Override
    public void moveTo(float x, float y) {
        addCommand(MOVE_TO);
        ensureCapacity(2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    @Override
    public void lineTo(float x, float y) {
        addCommand(LINE_TO);
        ensureCapacity(2);
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    @Override
    public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
        addCommand(CUBIC_TO);
        ensureCapacity(6);
        coords[coordCount++] = c1x;
        coords[coordCount++] = c1y;
        coords[coordCount++] = c2x;
        coords[coordCount++] = c2y;
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    @Override
    public void quadTo(float cx, float cy, float x, float y) {
        addCommand(QUAD_TO);
        ensureCapacity(4);
        coords[coordCount++] = cx;
        coords[coordCount++] = cy;
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    @Override
    public void arcTo(float rx, float ry, float rotationAngle,
                      boolean largeArc, boolean sweep, float x, float y) {
        // For example, a large arc with sweep is stored as 4 | 2 | 1 = 7.
        addCommand((byte) (ARC_TO | (largeArc ? ARC_LARGE_FLAG : 0) | (sweep ? ARC_SWEEP_FLAG : 0)));
        ensureCapacity(5);
        coords[coordCount++] = rx;
        coords[coordCount++] = ry;
        coords[coordCount++] = rotationAngle;
        coords[coordCount++] = x;
        coords[coordCount++] = y;
    }

    @Override
    public void close() {
        addCommand(CLOSE);
    }

    /**
     * Reads the floats back in the order they were written. The coordinate index must advance
     * exactly as the recording methods did, or every later command gets shifted values.
     */
    void replay(PathSink sink) {
        int coordindex = 0;

        for (int cmdindex = 0; cmdindex < commandCount; cmdindex++) {
            switch (commands[cmdindex]) {
                case MOVE_TO:
                    // Java evaluates arguments left to right, so consecutive coordindex++ reads
                    // give x first and then y.
                    sink.moveTo(coords[coordindex++], coords[coordindex++]);
                    break;

                case LINE_TO:
                    sink.lineTo(coords[coordindex++], coords[coordindex++]);
                    break;

                case CUBIC_TO:
                    sink.cubicTo(coords[coordindex++], coords[coordindex++],
                            coords[coordindex++], coords[coordindex++],
                            coords[coordindex++], coords[coordindex++]);
                    break;

                case QUAD_TO:
                    sink.quadTo(coords[coordindex++], coords[coordindex++],
                            coords[coordindex++], coords[coordindex++]);
                    break;

                case CLOSE:
                    sink.close();
                    break;

                // Arc codes 4 to 7 land here. The flags are taken back from the two low bits.
                default:
                    boolean largeArc = (commands[cmdindex] & ARC_LARGE_FLAG) != 0;
                    boolean sweep = (commands[cmdindex] & ARC_SWEEP_FLAG) != 0;
                    sink.arcTo(coords[coordindex++], coords[coordindex++],
                            coords[coordindex++], largeArc, sweep,
                            coords[coordindex++], coords[coordindex++]);
                    break;
            }
        }
    }
}
