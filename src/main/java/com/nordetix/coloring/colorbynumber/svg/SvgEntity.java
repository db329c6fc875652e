/*
 * Holds the parts of one loaded SVG picture: its size, column and row counts, the fillable
 * regions, the border regions, a list of integer pairs and an integer-to-integer map. The getters
 * hand out the live collections, so a caller that changes one changes the entity. The add methods
 * append to or merge into these collections rather than replacing them.
 */
package com.nordetix.coloring.colorbynumber.svg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SvgEntity implements Cloneable {
    private int width;
    private int height;
    private int columns;
    private int rows;
    private List<SvgPath> regions = new ArrayList<>();
    private List<SvgPath> borderRegions = new ArrayList<>();
    private List<ColorItem> pairs = new ArrayList<>();
    private HashMap<Integer, Integer> colorMap = new HashMap<>();

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public List<SvgPath> getRegions() {
        return regions;
    }

    /**
     * Before adding, sets each region's index to its position in the given list; the color index
     * is left as the loader set it. The caller's SvgPath objects are changed. Indexes restart at 0
     * on every call, so two calls produce repeated indexes.
     */
    public void addRegions(List<SvgPath> regions) {
        for (int i = 0; i < regions.size(); i++) {
            regions.get(i).setIndex(i);
        }

        this.regions.addAll(regions);
    }

    public List<SvgPath> getBorderRegions() {
        return borderRegions;
    }

    public void addBorderRegions(List<SvgPath> regions) {
        // Unlike addRegions, this leaves each border region's index as it was.
        this.borderRegions.addAll(regions);
    }

    public List<ColorItem> getPairs() {
        return pairs;
    }

    public void addPairs(List<ColorItem> pairs) {
        // Items are appended in order, and duplicates are kept.
        this.pairs.addAll(pairs);
    }

    public HashMap<Integer, Integer> getColorMap() {
        return colorMap;
    }

    public void addColorMap(HashMap<Integer, Integer> colorMap) {
        // A key already present takes the new map's value.
        this.colorMap.putAll(colorMap);
    }

    public static class ColorItem {
        /**
         * The fields are package-private, so code in this package can read them directly.
         */
        int first;
        int second;

        public ColorItem(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }
}
