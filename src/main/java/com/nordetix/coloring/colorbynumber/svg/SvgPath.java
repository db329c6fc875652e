/*
 * Keeps one drawable region: its Path and bounds, a number label with the paint and position to
 * draw it, the anchor point the label centers on, and painting state and colors. setAnchor must
 * run before setNumber, which reads the anchor to size and place the label. setPath computes the
 * bounds as soon as the path is given.
 */
package com.nordetix.coloring.colorbynumber.svg;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;

public class SvgPath {

    private int number;
    private int index;
    private Path path;
    private boolean filled;
    private RectF anchor;
    /**
     * The size is only ever halved and setNumber does not reset it, so a second call starts from
     * the size the first one left.
     */
    private float fontSize = 10;
    private float textX;
    private float textY;
    private TextPaint textPaint;
    private RectF pathBounds;
    private boolean painted;
    private int colorIndex;
    private int color;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;

        textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Уменьшаем шрифт текста до тех пор, пока его ширина не укладывается в выделенную ему область
        while (textPaint.measureText(String.valueOf(number)) > anchor.width()) {
            fontSize /= 2;
            textPaint.setTextSize(fontSize);
        }

        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Places the baseline so that the text's top-to-bottom extent is centered on the anchor's
        // middle.
        this.textY = 0.5f * (anchor.bottom + anchor.top - fontMetrics.bottom
                - fontMetrics.top);
        this.textX = anchor.centerX();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
        this.pathBounds = new RectF();
        path.computeBounds(pathBounds, true);
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public RectF getAnchor() {
        return anchor;
    }

    public void setAnchor(String x, String y) {
        anchor = new RectF();

        // A coordinate that is missing or does not parse falls back to 100.
        float tempX = 100;
        float tempY = 100;

        try {
            tempX = Float.valueOf(x);
        } catch (Exception ignored) {
        }

        try {
            tempY = Float.valueOf(y);
        } catch (Exception ignored) {
        }

        anchor.left = tempX;
        anchor.right = tempX + 1;
        anchor.top = tempY;
        anchor.bottom = tempY + 1;
    }

    public float getTextX() {
        return textX;
    }

    public float getTextY() {
        return textY;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public RectF getPathBounds() {
        return pathBounds;
    }

    public boolean isPainted() {
        return painted;
    }

    public void setPainted(boolean painted) {
        this.painted = painted;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColor() {
        return color;
    }

    public void setFillColor(int color) {
        this.color = color;
    }

    /**
     * A region without a color index has no color to be painted with.
     */
    public boolean isDisabled() {
        return colorIndex == 0;
    }

    /**
     * The number as text, or null until setNumber has laid it out.
     */
    public String getLabel() {
        return textPaint == null ? null : String.valueOf(number);
    }
}
