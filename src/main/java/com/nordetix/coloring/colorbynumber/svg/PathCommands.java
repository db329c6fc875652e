/*
 * Records path drawing calls compactly so a parsed shape can be replayed later. Each call appends
 * a one-byte opcode to one growing array and its coordinates to another, and replay walks both
 * arrays in step, handing every command to another PathSink. PathBuilder is such a sink: it
 * rebuilds an Android Path, keeping the current point so that elliptical arcs, which Path has no
 * direct call for, can be turned into cubic curves.
 */
package com.nordetix.coloring.colorbynumber.svg;

import android.graphics.Path;

public class PathCommands implements PathSink {

    /**
     * The values never overlap: plain commands use 0 to 3 and 8, and an arc with any flags lies in
     * 4 to 7, all of which fall to replay's default branch.
     */
    private static final byte MOVE_TO = 0;
    private static final byte LINE_TO = 1;
    private static final byte CUBIC_TO = 2;
    private static final byte QUAD_TO = 3;
    // Arc commands keep their flags in the two low bits
    private static final byte ARC_TO = 4;
    private static final byte ARC_LARGE_FLAG = 2;
    private static final byte ARC_SWEEP_FLAG = 1;
    private static final byte CLOSE = 8;

    /**
     * Coordinates used per command: two for move and line, six for cubic, four for quad, five for
     * arc and none for close. Replay relies on these counts to stay aligned.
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

    private void ensureCapacity(int extraCoords) {
        // One doubling always suffices: the array starts at 16 and only grows, while no command
        // adds more than 6, so coordCount plus extra never exceeds twice the length.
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
        // Example: a large arc with sweep stores 4 | 2 | 1 = 7, and a small one without sweep
        // stores 4.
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
     * Coordinates are read in the order they were written, and Java evaluates arguments left to
     * right, so each x is consumed before its y.
     */
    void replay(PathSink sink) {
        int coordindex = 0;

        for (int cmdindex = 0; cmdindex < commandCount; cmdindex++) {
            switch (commands[cmdindex]) {
                case MOVE_TO:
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

    /**
     * Replays recorded commands into an android Path. Arcs become cubic curves, one for every
     * quarter turn or part of one.
     */
    public static class PathBuilder implements PathSink {
        private PathCommands commands;
        private Path path;
        // The current point and the start of the current figure, which an arc starts from
        private float lastX;
        private float lastY;
        private float startX;
        private float startY;

        public PathBuilder(PathCommands commands) {
            this.commands = commands;
        }

        /**
         * Every call starts a fresh Path with the state at the origin, so build can be repeated
         * and each result is independent.
         */
        public Path build() {
            path = new Path();
            lastX = lastY = startX = startY = 0;
            commands.replay(this);
            return path;
        }

        @Override
        public void moveTo(float x, float y) {
            path.moveTo(x, y);
            lastX = startX = x;
            lastY = startY = y;
        }

        @Override
        public void lineTo(float x, float y) {
            path.lineTo(x, y);
            lastX = x;
            lastY = y;
        }

        @Override
        public void close() {
            path.close();
            // After close the current point is the figure start, which a following arc must start
            // from.
            lastX = startX;
            lastY = startY;
        }

        @Override
        public void cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
            path.cubicTo(c1x, c1y, c2x, c2y, x, y);
            lastX = x;
            lastY = y;
        }

        @Override
        public void quadTo(float cx, float cy, float x, float y) {
            path.quadTo(cx, cy, x, y);
            lastX = x;
            lastY = y;
        }

        /**
         * Follows the SVG endpoint to center conversion: radii too small to reach the end point
         * are scaled up, a zero radius draws a line and an arc ending where it starts draws
         * nothing.
         */
        @Override
        public void arcTo(float rx, float ry, float rotationAngle,
                          boolean largeArc, boolean sweep, float x, float y) {
            // The comparison is exact, so only an end point identical to the current one is
            // skipped.
            if (lastX == x && lastY == y)
                return;
            if (rx == 0 || ry == 0) {
                lineTo(x, y);
                return;
            }

            double radiusX = Math.abs(rx);
            double radiusY = Math.abs(ry);
            // The rotation in degrees is reduced modulo 360 and converted to radians; x1 and y1
            // below apply the inverse rotation.
            double angle = Math.toRadians(rotationAngle % 360);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // The start point in the ellipse's own axes, relative to the chord's middle
            double dx = (lastX - x) / 2.0;
            double dy = (lastY - y) / 2.0;
            double x1 = cos * dx + sin * dy;
            double y1 = -sin * dx + cos * dy;

            // Example: unit radii from (0,0) to (4,0) give x1 = -2, y1 = 0 and scale 4, so both
            // radii double to 2, just enough to span the chord.
            double scale = (x1 * x1) / (radiusX * radiusX) + (y1 * y1) / (radiusY * radiusY);
            if (scale > 1) {
                radiusX *= Math.sqrt(scale);
                radiusY *= Math.sqrt(scale);
            }

            // The center, on the side that the two flags choose
            double rxx = radiusX * radiusX;
            double ryy = radiusY * radiusY;
            // In the example the numerator is 16 - 0 - 16 = 0, so the center is the chord middle
            // (2,0); clamping at 0 stops rounding from producing the square root of a negative.
            double factor = (rxx * ryy - rxx * y1 * y1 - ryy * x1 * x1) / (rxx * y1 * y1 + ryy * x1 * x1);
            factor = Math.sqrt(Math.max(0, factor)) * (largeArc == sweep ? -1 : 1);
            double cx1 = factor * radiusX * y1 / radiusY;
            double cy1 = -factor * radiusY * x1 / radiusX;
            double cx = cos * cx1 - sin * cy1 + (lastX + x) / 2.0;
            double cy = sin * cx1 + cos * cy1 + (lastY + y) / 2.0;

            // Start angle and sweep on the unit circle; sweep set means a positive turn
            double start = Math.atan2((y1 - cy1) / radiusY, (x1 - cx1) / radiusX);
            // In the example start is atan2(0, -1) = pi and the end angle is 0, so extent is -pi;
            // with sweep set it becomes +pi.
            double extent = Math.atan2((-y1 - cy1) / radiusY, (-x1 - cx1) / radiusX) - start;
            if (sweep && extent < 0)
                extent += 2 * Math.PI;
            else if (!sweep && extent > 0)
                extent -= 2 * Math.PI;

            // Example: an extent of pi gives 2 segments and 3pi/2 gives 3; the small epsilon stops
            // a value rounded just past a quarter multiple from adding a segment.
            int segments = Math.max(1, (int) Math.ceil(Math.abs(extent) / (Math.PI / 2) - 1e-7));
            double step = extent / segments;
            // Control point distance for a unit circle arc of this step
            double k = 4.0 / 3.0 * Math.tan(step / 4);
            double a = start;
            for (int i = 0; i < segments; i++) {
                double b = a + step;
                double cosA = Math.cos(a), sinA = Math.sin(a);
                double cosB = Math.cos(b), sinB = Math.sin(b);
                // Control points sit on the tangents at a and b, k units from the ends on the unit
                // circle (about 0.552 for a quarter turn), then are scaled by the radii, rotated
                // and moved like the center.
                double ux1 = (cosA - k * sinA) * radiusX, uy1 = (sinA + k * cosA) * radiusY;
                double ux2 = (cosB + k * sinB) * radiusX, uy2 = (sinB - k * cosB) * radiusY;
                double ux = cosB * radiusX, uy = sinB * radiusY;
                // The last end point is the given one, so no rounding drift is left over
                boolean last = i == segments - 1;
                path.cubicTo((float) (cx + cos * ux1 - sin * uy1), (float) (cy + sin * ux1 + cos * uy1),
                        (float) (cx + cos * ux2 - sin * uy2), (float) (cy + sin * ux2 + cos * uy2),
                        last ? x : (float) (cx + cos * ux - sin * uy), last ? y : (float) (cy + sin * ux + cos * uy));
                a = b;
            }

            // The current point becomes the requested end, not the computed one.
            lastX = x;
            lastY = y;
        }
    }
}
