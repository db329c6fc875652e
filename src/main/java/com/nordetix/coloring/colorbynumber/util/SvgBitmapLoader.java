/*
 * Turns an SVG stream into an SvgEntity for coloring, and into a plain preview bitmap. parseSvg
 * walks the XML with a pull parser, and the root viewBox gives the size. Paths inside a g with id
 * block become numbered fill regions grouped by fill colour, and paths inside a g with id line
 * become border regions. The colour tables are static and cleared at the start of each parse, so
 * both public methods are synchronized on the class to keep calls from mixing that state.
 * decodeSvgBitmap parses first and then paints every fill region in black on white.
 */
package com.nordetix.coloring.colorbynumber.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.nordetix.coloring.colorbynumber.svg.PathCommands;
import com.nordetix.coloring.colorbynumber.svg.PathCommands.PathBuilder;
import com.nordetix.coloring.colorbynumber.svg.PathParser2;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity;
import com.nordetix.coloring.colorbynumber.svg.SvgEntity.ColorItem;
import com.nordetix.coloring.colorbynumber.svg.SvgPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Svg Bitmap Loader
 */
public class SvgBitmapLoader {
	private static final String parserTag = "m";
	/**
	 * One ColorItem per distinct block fill colour, in the order first seen; each item's number is
	 * its 1-based position.
	 */
	private static ArrayList<ColorItem> blockList;
	private static ArrayList<Integer> blockColors;
	private static Paint fillPaint;
	/**
	 * Maps a colour index to how many block paths use that colour.
	 */
	private static HashMap<Integer, Integer> blockCounts;
	/**
	 * <pre>
	 * fill color --> index
	 * </pre>
	 */
	private static HashMap<Integer, Integer> blockIndexByColor;

	/**
	 * parse the svg
	 */
	public synchronized static void parseSvg(SvgEntity entity, InputStream is,
			boolean isSimpleSvg) {
		if (blockList == null) {
			blockList = new ArrayList<ColorItem>();
		}
		blockList.clear();
		if (blockIndexByColor == null) {
			blockIndexByColor = new HashMap<Integer, Integer>();
		}
		blockIndexByColor.clear();

		if (blockColors == null) {
			blockColors = new ArrayList<Integer>();
		}
		blockColors.clear();
		// A new map is made on every parse, while the other tables are reused and only cleared.
		blockCounts = new HashMap<Integer, Integer>();
		blockCounts.clear();

		ArrayList<SvgPath> fillPaths = new ArrayList<SvgPath>();
		ArrayList<SvgPath> linePaths = new ArrayList<SvgPath>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new InputStreamReader(is));
			int eventType = xpp.getEventType();
			// Holds the id of the last block or line group opened; it is not reset at end tags,
			// and paths seen before either group go into neither list.
			String currentType = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					if (tagName.equalsIgnoreCase("svg")) {
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attributeKey = xpp.getAttributeName(i);
							if ("viewBox".equalsIgnoreCase(attributeKey)) {
								String viewBox = xpp.getAttributeValue(i);
								// viewBox must hold four space-separated values whose last two, the
								// size, are integers; decimals there or comma separators make the
								// whole parse fail in the outer catch.
								String[] split = viewBox.split(" ");
								// For viewBox "0 0 800 600" the entity becomes 800 wide and 600
								// high; the first two values are ignored.
								entity.setWidth(Integer.parseInt(split[2]));
								entity.setHeight(Integer.parseInt(split[3]));
								break;
							}
						}
					} else if (tagName.equalsIgnoreCase("path")) {
						int count = xpp.getAttributeCount();
						SvgPath path = new SvgPath();
						Integer fillColor = null;
						for (int i = 0; i < count; i++) {
							String key = xpp.getAttributeName(i);
							if (key.equalsIgnoreCase("d")) {
								// svg path data
								String data = xpp.getAttributeValue(i);

								PathCommands pathCommands = PathParser2
										.parse(data);
								PathBuilder builder = new PathBuilder(
										pathCommands);

								path.setPath(builder.build());

								if (currentType.equalsIgnoreCase("block")) {
									// Parsing block index
									String id = data.substring(1).replaceAll(
											",.*", "");

									// For data "M12,34 L..." the text between the first character
									// and the first comma is "12", and its leading digits give the
									// first anchor value; with no digits it defaults to "1".
									StringBuilder sb = new StringBuilder();
									for (int k = 0; k < id.length(); k++) {
										char c = id.charAt(k);
										if (Character.isDigit(c)) {
											sb.append(c);
										} else {
											break;
										}
									}
									if (sb.toString().length() == 0) {
										sb.append("1");
									}

									// parsing index
                                    String subStr;
                                    // Skipping that text plus the command letter and the comma
                                    // leaves "34 L...", whose leading digits give the second
                                    // value. With no comma the substring runs past the end and
                                    // throws, so the first text is reused: "M7 9" gives 7 for both
                                    // values.
                                    try {
                                        subStr = data
                                                .substring(id.length() + 2);
                                    } catch (Exception ignored) {
                                        subStr = id;
                                    }
									StringBuilder tempSb = new StringBuilder();
									for (int k = 0; k < subStr.length(); k++) {
										char c = subStr.charAt(k);
										if (Character.isDigit(c)) {
											tempSb.append(c);
										} else {
											break;
										}
									}
									if (tempSb.toString().length() == 0) {
										tempSb.append("1");
									}
									path.setAnchor(sb.toString(), tempSb.toString());
								}
							} else if (key.equalsIgnoreCase("style")) {
								// The style must hold only a fill colour, such as "fill:#f80"; any
								// other property left in the string makes parseColor throw and
								// ends the whole parse.
								String color = xpp.getAttributeValue(i)
										.replace("fill:", "").trim();
								// A short "#rgb" colour is doubled to "#rrggbb", e.g. "#f80"
								// becomes "#ff8800".
								if (color.length() == 4) {
									// expand the short "#rgb" form
									StringBuilder sb = new StringBuilder("#");
									for (int k = 1; k < 4; k++) {
										char c = color.charAt(k);
										sb.append(c);
										sb.append(c);
									}
									fillColor = Color.parseColor(sb
											.toString());
								} else {
									fillColor = Color.parseColor(color);
								}

								path.setFillColor(fillColor);
							} else {
								if (currentType.equalsIgnoreCase("block")) {
									String key1 = xpp.getAttributeName(i);
									if (key1.equalsIgnoreCase("id")) {
										String value = xpp.getAttributeValue(i);
									}
								}
							}
						}

						if (currentType.equalsIgnoreCase("block")) {
							if (fillColor != null) {
								if (!blockColors.contains(fillColor)) {
									// A colour seen for the first time gets the list size after
									// adding as its index, so colours A, B, A get indexes 1, 2, 1
									// and counts {1=2, 2=1}.
									blockColors.add(fillColor);
									ColorItem item = new ColorItem(fillColor,
											blockList.size() + 1);
									blockList.add(item);
									blockIndexByColor
											.put(fillColor, blockList.size());
								}

								if (blockIndexByColor.get(fillColor) != 0) {
									int colorIndex = blockIndexByColor.get(fillColor);
									path.setColorIndex(colorIndex);
									path.setNumber(colorIndex);

									if (blockCounts.get(colorIndex) == null) {
										blockCounts.put(colorIndex, 1);
									} else {
										int count1 = blockCounts.get(colorIndex);
										blockCounts.put(colorIndex, ++count1);
									}
								}
							}

							// Every block path becomes a fill region, including one without a
							// style, which then has no colour index or number set.
							fillPaths.add(path);
						}

						if (currentType.equalsIgnoreCase("line")) {
							linePaths.add(path);
						}
					} else if (tagName.equalsIgnoreCase("g")) {
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String key = xpp.getAttributeName(i);
							if (key.equalsIgnoreCase("id")) {
								String value = xpp.getAttributeValue(i);
								// Group ids are matched ignoring case; a g with any other id
								// leaves currentType as it was.
								if (value.equalsIgnoreCase("block")) {
									currentType = "block";
								} else if (value.equalsIgnoreCase("line")) {
									currentType = "line";
								}
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xpp.next();
			}

			// The entity receives the tables only after the whole document parses; on any
			// exception it keeps at most the size set from viewBox.
			entity.addColorMap(blockCounts);
			entity.addPairs(blockList);
			entity.addRegions(fillPaths);
			entity.addBorderRegions(linePaths);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decode svg
	 */
	public synchronized static Bitmap decodeSvgBitmap(InputStream is) {
		// The paint is built once and shared by every later call.
		if (fillPaint == null) {
			initPaint();
		}

		SvgEntity entity = new SvgEntity();
		parseSvg(entity, is, false);

		Bitmap bm = null;
		List<SvgPath> fillPaths = entity.getRegions();

		// If the entity has no regions list, no bitmap is made and null is returned.
		if (fillPaths != null) {
			// RGB_565 has no alpha, and the white background plus the single black paint draw
			// every region as a black shape, whatever its fill colour.
			bm = Bitmap.createBitmap(entity.getWidth(), entity.getHeight(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bm);
			canvas.drawColor(Color.WHITE);

			for (int i = 0; fillPaths.size() > i; i++) {
				canvas.drawPath(fillPaths.get(i).getPath(), fillPaint);
			}

			// The stream is closed here only when a bitmap was drawn; otherwise the caller still
			// owns it.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}

		return bm;
	}

	private static void initPaint() {
		fillPaint = new Paint();
		fillPaint.setDither(true);
		fillPaint.setAntiAlias(true);
		fillPaint.setFilterBitmap(true);
		fillPaint.setColor(Color.BLACK);
		fillPaint.setStyle(Paint.Style.FILL);
	}
}
