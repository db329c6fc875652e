/*
 * Checks PathParser2 by replaying its parsed commands into a PathSink that writes them as text, so
 * relative, shorthand and repeated commands can be compared as absolute ones. Arcs are recorded as
 * arc commands, while assertBounds builds an Android Path from the same commands with
 * PathCommands.PathBuilder and measures the points the arc passes through. The last test feeds a
 * small SVG to SvgBitmapLoader.parseSvg and checks the size, the colour numbering, the region
 * counts, the anchors and the border paths it fills into an SvgEntity.
 */
package com.nordetix.coloring.colorbynumber.svg;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;

import com.nordetix.coloring.colorbynumber.AppTest;
import com.nordetix.coloring.colorbynumber.util.SvgBitmapLoader;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.util.List;

/** The SVG path data rules of PathParser2 / PathCommands, and the colour counting of the loader. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathParsingTest extends AppTest {

    @Test
    public void linesAndMovesAbsoluteRelativeAndRepeated() {
        // Traced: l5,5 from 30,40 gives 35,45; h-10 from 50,45 gives 40,45; after z the point
        // returns to 10,20, so m5,5 is 15,25, and the extra pairs are relative lines to 16,26 and
        // 17,28.
        assertEquals("M10,20 L30,40 L35,45 L50,45 L40,45 L40,0 L40,10 Z M15,25 L16,26 L17,28",
                commands("M10,20L30,40l5,5H50h-10V0v10zm5,5 1,1 1 2"));
        // A sign or a second dot starts a new number, so "1-2" is 1 and -2 and ".5.5" is 0.5 and
        // 0.5; -1e2 is -100 and 2E+1 is 20.
        assertEquals("M1,-2 L0.5,0.5 L-100,3 L0.1,20", commands("M1-2L.5.5-1e2+3 1e-1,2E+1"));
    }

    @Test
    public void curvesReflectTheirLastControlPoint() {
        // S reflects the control point 2,2 about 3,3 to give 4,4; T reflects 7,7 about 8,8 to give
        // 9,9; lower-case forms add the current point, so c1 0 from 11,11 starts at 12,11.
        assertEquals("M0,0 C1,1,2,2,3,3 C4,4,5,5,6,6 C7,7,7,7,8,8 Q7,7,8,8 Q9,9,10,10 Q11,11,11,11"
                        + " C12,11,12,12,11,12 Q12,12,12,13",
                commands("M0 0C1 1 2 2 3 3S5 5 6 6s1 1 2 2Q7 7 8 8T10 10t1 1c1 0 1 1 0 1q1 0 1 1"));
        // Without a curve of the same kind before, the control point is the current point
        assertEquals("M1,1 C1,1,2,2,3,3 Q3,3,4,4", commands("M1 1S2 2 3 3T4 4"));
    }

    @Test
    public void arcsKeepTheirFlagsAndBecomeCurves() {
        // Arc flags are single digits, so "1110" reads as large 1, sweep 1 and x 10, relative to
        // 20,0.
        assertEquals("M0,0 A10,10,30,0,1,20,0 A5,5,0,1,1,30,0",
                commands("M0 0A10,10 30 0,1 20 0a5 5 0 1110 0"));
        assertBounds(0, -10, 20, 0, "M0 0A10 10 0 0 1 20 0");   // sweep: the upper half
        // A chord of 20 needs a radius of at least 10, so radius 1 becomes 10 and the arc is a
        // half circle below the chord.
        assertBounds(0, 0, 20, 10, "M0 0A1 1 0 0 0 20 0");      // radius too small: scaled up
        assertBounds(0, -10, 20, 10, "M0 0A10 10 0 1 1 10 10"); // the large of the two arcs
        assertBounds(0, -20, 20, 0, "M0 0A20 10 90 0 1 20 0");  // rotated ellipse
        assertBounds(0, 0, 20, 0, "M0 0A0 5 0 0 1 20 0");       // zero radius: a line
    }

    @Test
    public void malformedDataKeepsWhatCameBefore() {
        // Data that does not start with a move records nothing.
        assertEquals("", commands("L1 1"));
        // An incomplete pair drops the whole command and stops parsing.
        assertEquals("M0,0", commands("M0 0L1"));
        assertEquals("M0,0 L1,1", commands("M0 0L1 1X2 2"));
        // Numbers after z have no command to repeat, so parsing stops there.
        assertEquals("M0,0 Z", commands("M0 0z5 5"));
    }

    @Test
    public void theLoaderNumbersColoursInFirstSeenOrderAndCountTheirRegions() {
        // Five filled paths in a 100 by 50 picture: red, green, red again, blue in three-digit
        // form and white, plus one path in the line group.
        String svg = "<svg viewBox=\"0 0 100 50\"><g id=\"block\">"
                + "<path d=\"M10,20L30,20L30,40Z\" style=\"fill:#ff0000\"/>"
                + "<path d=\"M40 5L50,5v10z\" style=\"fill:#00ff00\"/>"
                + "<path d=\"M60,5h10v10z\" style=\"fill:#ff0000\"/>"
                + "<path d=\"M80,5h10v10z\" style=\"fill:#00f\"/>"
                + "<path d=\"M80,30h10v10z\" style=\"fill:#ffffff\"/>"
                + "</g><g id=\"line\"><path d=\"M0,0H100\"/></g></svg>";
        SvgEntity entity = new SvgEntity();
        SvgBitmapLoader.parseSvg(entity, new ByteArrayInputStream(svg.getBytes()), true);
        assertEquals(100, entity.getWidth());
        assertEquals(50, entity.getHeight());
        assertEquals(Color.RED, entity.getPairs().get(0).getFirst());
        assertEquals(2, entity.getPairs().get(1).getSecond());
        // Colours are numbered from 1 in first-seen order, each mapped to its region count; red
        // has two, and white is numbered like any other.
        assertEquals("{1=2, 2=1, 3=1, 4=1}", entity.getColorMap().toString());
        List<SvgPath> regions = entity.getRegions();
        String ids = "";
        for (SvgPath region : regions) {
            ids += region.getIndex() + ":" + region.getColorIndex() + " ";
        }
        // Each region is index:colour number in document order; the second red square reuses
        // number 1.
        assertEquals("0:1 1:2 2:1 3:3 4:4 ", ids);
        // "#00f" is read as the full blue.
        assertEquals(Color.BLUE, regions.get(3).getColor());
        // The anchor is a 1 by 1 square at the path's first point, whether its numbers are split
        // by a comma or a space.
        assertEquals(new RectF(10, 20, 11, 21), regions.get(0).getAnchor());
        assertEquals(new RectF(40, 5, 41, 6), regions.get(1).getAnchor());
        assertEquals(new RectF(10, 20, 30, 40), regions.get(0).getPathBounds());
        // The one path in the line group.
        assertEquals(1, entity.getBorderRegions().size());
    }

    /** The recorded commands, such as "M0,0 L1,1 A5,5,0,1,0,20,0 Z" (arc flags as 1 or 0). */
    private static String commands(String data) {
        StringBuilder out = new StringBuilder();
        PathParser2.parse(data).replay(new PathSink() {
            public void moveTo(float x, float y) { add("M", x, y); }
            public void lineTo(float x, float y) { add("L", x, y); }
            public void close() { add("Z"); }
            public void cubicTo(float a, float b, float c, float d, float x, float y) { add("C", a, b, c, d, x, y); }
            public void quadTo(float a, float b, float x, float y) { add("Q", a, b, x, y); }
            public void arcTo(float rx, float ry, float angle, boolean large, boolean sweep, float x, float y) {
                add("A", rx, ry, angle, large ? 1 : 0, sweep ? 1 : 0, x, y);
            }

            private void add(String name, float... values) {
                // A space goes before every command but the first.
                out.append(out.length() > 0 ? " " : "").append(name);
                for (int i = 0; i < values.length; i++) {
                    float v = values[i];
                    // Whole values drop the decimal part, so 5.0 prints as "5" while 0.5 stays
                    // "0.5".
                    out.append(i == 0 ? "" : ",").append(v == (int) v ? String.valueOf((int) v) : String.valueOf(v));
                }
            }
        });
        return out.toString();
    }

    /** The bounds of the points on the built path (not of its control points). */
    private static void assertBounds(float left, float top, float right, float bottom, String data) {
        Path path = new PathCommands.PathBuilder(PathParser2.parse(data)).build();
        // Path.approximate returns triples of fraction, x and y; the loop reads only x and y.
        float[] points = path.approximate(0.01f);
        // Starting from the first point keeps the origin out of the bounds unless the path passes
        // through it.
        RectF bounds = new RectF(points[1], points[2], points[1], points[2]);
        for (int i = 0; i < points.length; i += 3) {
            bounds.union(points[i + 1], points[i + 2]);
        }
        float[] expected = {left, top, right, bottom};
        float[] actual = {bounds.left, bounds.top, bounds.right, bounds.bottom};
        for (int i = 0; i < 4; i++) {
            // The 0.05 tolerance covers the error of the 0.01 approximation.
            assertEquals(data, expected[i], actual[i], 0.05f);
        }
    }
}
