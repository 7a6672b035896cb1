package com.ge.med.iungo.graphics;

import com.ge.med.iungo.border.CSSBorder;
import com.ge.med.iungo.css.BackgroundInfo;
import com.ge.med.iungo.css.CSS;
import com.ge.med.iungo.css.CSSProperties;
import com.ge.med.iungo.util.Configuration;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.UIResource;

/**
 * Contains the utility functions that generate Graphics for the CSS library.
 */
public class Background {
	private static final Logger logger_ = Logger.getLogger(Background.class.getName());

	private static final Color TRANSPARENT = new Color(0, true);

	/**
	 * Keyed by URL with no eviction, so each loaded image, already zoomed, stays for the life of
	 * the process. Entries are never refreshed if the zoom op changes later.
	 */
	public static final Map<URL, BufferedImage> imageCache_ = new HashMap<URL, BufferedImage>();

	/**
	 * Updates {@code component}'s foreground, background and font if and only if the previous values
	 * were {@code instanceof UIResource} and differ from {@code info}'s respective values.
	 * @param component the component to update
	 * @param info the {@code BackgroundInfo} holding the values to apply
	 */
	public static void updateComponentProperties(final JComponent component, final BackgroundInfo info) {
		Color foreground = component.getForeground();
		if (info.foreground != null && foreground instanceof UIResource && !info.foreground.equals(foreground))
			component.setForeground(info.foreground);
		Color background = component.getBackground();
		if (info.background != null && background instanceof UIResource && !info.background.equals(background))
			component.setBackground(info.background);
		Font font = component.getFont();
		if (info.font != null && font instanceof UIResource && !info.font.equals(font))
			component.setFont(info.font);
	}

	/**
	 * Attempts to re-use a cached buffer of {@code size}.
	 * @return a buffer of the desired size or {@code null} for empty {@code size} invocations
	 */
	public static BufferedImage getBuffer(final Dimension size) {
		if (size.width <= 0 || size.height <= 0)
			return null;
		BufferedImage buffer = null;
		// Buffers are cached only on the event dispatch thread because the LinkedHashMap is not
		// synchronized. Other threads always get a fresh buffer.
		if (bufferCacheActive_ && SwingUtilities.isEventDispatchThread())
			buffer = bufferCache_.remove("" + size.width + "x" + size.height);
		return buffer != null ? buffer : new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * Recycles a {@code buffer} for later use.  Note that once recycled, {@code buffer} contents
	 * must not be assumed to be valid.
	 */
	public static void recycleBuffer(BufferedImage buffer) {
		if (bufferCacheActive_ && SwingUtilities.isEventDispatchThread())
			bufferCache_.put("" + buffer.getWidth() + "x" + buffer.getHeight(), buffer);
	}

	private static int bufferCacheSize_ = Configuration.getInt("bufferCacheSize", 1024);
	private static boolean bufferCacheActive_ = false;
	/**
	 * Access-ordered (true), so the least recently used size is evicted once more than
	 * bufferCacheSize_ sizes are cached.
	 */
	private static Map<String, BufferedImage> bufferCache_ = new LinkedHashMap<String, BufferedImage>(bufferCacheSize_,
			1.1f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
			return size() > bufferCacheSize_;
		}
	};

	public static void addFontRenderingHints(Graphics2D g2, JComponent component) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	public static void paintBackgroundToBuffer(Graphics2D g2, JComponent component, BackgroundInfo info,
			CSSBorder border) {
		Dimension size = component.getSize();
		if (size.width <= 0 || size.height <= 0)
			return;
		g2.setClip(new Rectangle(size));
		g2.clipRect(0, 0, size.width, size.height);
		border.paintBorderAndBackground(component, g2, 0, 0, size.width, size.height, info);
	}

	public static void paintFromBuffer(Graphics g, BufferedImage buffer, float opacity) {
		if (buffer == null)
			return;
		Graphics2D g2 = (Graphics2D) g;
		Composite composite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		g2.drawImage(buffer, 0, 0, null);
		g2.setComposite(composite);
	}

	/**
	 * Returns the {@link Insets} to apply with the given {@link BackgroundInfo#padding} and {@link
	 * BackgroundInfo#borderWidth}.
	 */
	public static Insets getInsets(BackgroundInfo info) {
		// Insets take (top, left, bottom, right), while the arrays use the order top, right,
		// bottom, left. Hence indexes 0, 3, 2, 1.
		Insets in = new Insets(
			info.borderWidth[0] + info.padding[0],
			info.borderWidth[3] + info.padding[3],
			info.borderWidth[2] + info.padding[2],
			info.borderWidth[1] + info.padding[1]);
		return in;
	}

	/**
	 * 
	 * @param info the {@code BackgroundInfo} to use
	 * @param x the x coordinate of the component's box
	 * @param y the y coordinate of the component's box
	 * @param width the un-scaled desired width of {@code component}'s box
	 * @param height the un-scaled desired height of {@code component}'s box
	 */
	public static void paint(BackgroundInfo info, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Composite composite = g2.getComposite();
		// Src composite replaces pixels, so transparent border colors punch through rather than
		// blending with what lies beneath.
		g2.setComposite(AlphaComposite.Src);
		// The border is only painted if at least one of its widths is non-zero
		if (info.borderWidth[0] > 0 || info.borderWidth[1] > 0 || info.borderWidth[2] > 0 || info.borderWidth[3] > 0) {
			if (info.borderColor[0].equals(info.borderColor[1]) && info.borderColor[0].equals(info.borderColor[2])
					&& info.borderColor[0].equals(info.borderColor[3])) {
				g2.setPaint(info.borderColor[0]);
			} else {
				// Differing side colors are built as a texture the size of the border shape's
				// bounds. Left and right halves are filled first, then top and bottom bands inset
				// by the side widths, so the top and bottom colors cover the middle columns.
				int w = info.borderShape[0].getBounds().width;
				int h = info.borderShape[0].getBounds().height;
				if (w > 0 && h > 0) {
					int w2 = w / 2, h2 = h / 2;
					// The four border colors are painted into an image that is then used as a texture
					BufferedImage bi = getBuffer(new Dimension(w, h));
					Graphics2D big = bi.createGraphics();
					big.setComposite(AlphaComposite.Src);
					big.setColor(TRANSPARENT);
					big.fillRect(0, 0, w, h);
					if (info.borderColor[1].getAlpha() > 0) {
						big.setColor(info.borderColor[1]);
						big.fillRect(w2, 0, w - w2, h);
					}
					if (info.borderColor[3].getAlpha() > 0) {
						big.setColor(info.borderColor[3]);
						big.fillRect(0, 0, w2, h);
					}
					if (info.borderColor[0].getAlpha() > 0) {
						big.setColor(info.borderColor[0]);
						big.fillRect(info.borderWidth[3], 0, w
								- (info.borderWidth[3] + info.borderWidth[1]), h2);
					}
					if (info.borderColor[2].getAlpha() > 0) {
						big.setColor(info.borderColor[2]);
						big.fillRect(info.borderWidth[3], h2, w - (info.borderWidth[3] + info.borderWidth[1]),
							h - h2);
					}
					// Sides that have a width but a fully transparent color are cleared again,
					// because the half-fills above may have painted over them.
					big.setColor(TRANSPARENT);
					if (info.borderWidth[0] > 0 && info.borderColor[0].getAlpha() == 0) {
						big.fillRect(0, 0, w, info.borderWidth[0]);
					}
					if (info.borderWidth[2] > 0 && info.borderColor[2].getAlpha() == 0) {
						big.fillRect(0, h - info.borderWidth[2], w, info.borderWidth[2]);
					}
					if (info.borderWidth[1] > 0 && info.borderColor[1].getAlpha() == 0) {
						big.fillRect(w - info.borderWidth[1], 0, info.borderWidth[1], h);
					}
					if (info.borderWidth[3] > 0 && info.borderColor[3].getAlpha() == 0) {
						big.fillRect(0, 0, info.borderWidth[3], h);
					}
					g2.setPaint(new TexturePaint(bi, new Rectangle(0, 0, w, h)));
				}
			}
			// If w or h is 0, the previous paint of g2 is used for the fill.
			// Without a background only the ring outside borderShape[1] is filled.
			if (info.background == null) {
				Area ring = new Area(info.borderShape[0]);
				ring.subtract(new Area(info.borderShape[1]));
				g2.fill(ring);
			} else {
				g2.fill(info.borderShape[0]);
			}
		}

		// info.background may be null. borderShape[1] is then left unfilled.
		if (info.background != null) {
			g2.setColor(info.background);
			g2.fill(info.borderShape[1]);
		}

		g2.setComposite(composite);

		paintImages(info, g, x, y, width, height);
	}

	/**
	 * Paints the images <i>onto</i> something else already known to have been painted. 
	 */
	public static void paintImages(BackgroundInfo info, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (info.backgroundImageList != null) {
			for (BackgroundInfo.BgImage bgi : info.backgroundImageList) {
				// Paint background-image
				Rectangle2D.Double origin = new Rectangle2D.Double(0, 0, width, height);
				switch (bgi.background_origin_) {
				case CONTENT_BOX:
					// CONTENT_BOX falls through into PADDING_BOX on purpose, so it shrinks by both
					// padding and border. origin is computed but not used by the drawing below.
					origin.x += info.padding[1];
					origin.y += info.padding[0];
					origin.width -= info.padding[1] + info.padding[3];
					origin.height -= info.padding[0] + info.padding[2];
				case PADDING_BOX:
					origin.x += info.borderWidth[1];
					origin.y += info.borderWidth[0];
					origin.width -= info.borderWidth[1] + info.borderWidth[3];
					origin.height -= info.borderWidth[0] + info.borderWidth[2];
					break;
				default:
					;
				}
				if (bgi.background_image_.url_ != null) {
					BufferedImage bi = imageCache_.get(bgi.background_image_.url_);
					if (bi == null) {
						try {
							bi = ImageIO.read(ImageIO.createImageInputStream(bgi.background_image_.url_.openStream()));
							if (bi == null) {
								logger_.log(Level.WARNING, "Could not decode background image "
										+ bgi.background_image_.url_ + ".");
								continue;
							}
							BufferedImageOp zoomOp = CSS.getZoomImageOp();
							if (zoomOp != null)
								bi = zoomOp.filter(bi, null);
							imageCache_.put(bgi.background_image_.url_, bi);
						} catch (Exception ex) {
							logger_.log(Level.WARNING,
								"Could not load background image " + bgi.background_image_.url_
										+ ".", ex);
							// A load failure is not cached, so each repaint tries that URL again
							// and logs again.
							continue;
						}
					}
					int iw = bi.getWidth(), ih = bi.getHeight(), cw = width, ch = height;
					// Percentages resolve against the free space. For example, a 100px box with a
					// 30px image makes 50% give an offset of 35px, which centers the image.
					int percentBaseW = cw - iw, percentBaseH = ch - ih;
					bgi.background_position_.offsetX_.setLengthBase(new CSSProperties.BpNumber(percentBaseW,
							CSSProperties.BpNumber.Unit.PIXEL));
					bgi.background_position_.offsetY_.setLengthBase(new CSSProperties.BpNumber(percentBaseH,
							CSSProperties.BpNumber.Unit.PIXEL));
					int ox = (int) Math.round(bgi.background_position_.offsetX_.toPX()), oy = (int) Math
							.round(bgi.background_position_.offsetY_.toPX());
					CSSProperties.BgPosition.Base bx = bgi.background_position_.baseX_, by = bgi.background_position_.baseY_;
					int px = ox, py = oy;
					// For RIGHT or BOTTOM, the offset is measured from the far edge, so an offset
					// of 0 places the image flush against that edge.
					if (bx == CSSProperties.BgPosition.Base.RIGHT)
						px = percentBaseW - ox;
					if (by == CSSProperties.BgPosition.Base.BOTTOM)
						py = percentBaseH - oy;
					g2.drawImage(bi, px + info.borderWidth[3], py + info.borderWidth[0], null);
				}
				if (bgi.background_image_.function_ != null) {
					// Gradients are only painted when no explicit background color is set
					if (info.background == null || info.background instanceof UIResource) {
						// Linear-gradient can be specified with many angles and position keywords.
						switch (bgi.background_image_.function_.name_) {
						case "linear-gradient":
							String angle = null;
							List<Color> color = new LinkedList<Color>();
							List<CSSProperties.BpNumber> stop = new LinkedList<CSSProperties.BpNumber>();
							for (Object p : bgi.background_image_.function_.parameters_) {
								if (p instanceof String)
									angle = (String) p;
								if (p instanceof Color) {
									color.add((Color) p);
									stop.add(null);
								}
								if (p instanceof List<?>) {
									Color c = null;
									CSSProperties.BpNumber s = null;
									for (Object pp : (List<?>) p) {
										if (pp instanceof String)
											angle = (angle == null ? "" : angle + " ") + pp;
										if (pp instanceof Color)
											c = (Color) pp;
										if (pp instanceof CSSProperties.BpNumber)
											s = (CSSProperties.BpNumber) pp;
									}
									if (c != null) {
										color.add(c);
										stop.add(s);
									}
								}
							}
							// LinearGradientPaint needs at least two colors, so this layer is
							// skipped.
							if (color.size() < 2) {
								logger_.log(Level.WARNING, "Not enough color specifications in linear gradient (" + color.size() + ").");
								continue;
							}
							// The legacy "top" keyword is skipped without painting this layer.
							if ("top".equals(angle)) {
								continue;
							}
							if (angle == null)
								angle = "to bottom";
							double[][] boxLTRB = new double[][] { { 0, 0 }, { width, height } };
							double[] centerXY = new double[] { (boxLTRB[0][0] + boxLTRB[1][0]) / 2.0,
									(boxLTRB[0][1] + boxLTRB[1][1]) / 2.0 };
							double[] from = null, to = null;
							double degrees = 0.0;
							switch (angle) {
							case "to bottom":
							case "180deg":
							case "-180deg":
								// Top to bottom
								to = new double[] { centerXY[0], boxLTRB[1][1] };
								from = new double[] { centerXY[0], boxLTRB[0][1] };
								break;
							case "to top":
							case "0deg":
								// Bottom to top
								to = new double[] { centerXY[0], boxLTRB[0][1] };
								from = new double[] { centerXY[0], boxLTRB[1][1] };
								break;
							case "to right":
							case "90deg":
							case "-270deg":
								// Left to right
								to = new double[] { boxLTRB[1][0], centerXY[1] };
								from = new double[] { boxLTRB[0][0], centerXY[1] };
								break;
							case "to left":
							case "270deg":
							case "-90deg":
								// Right to left
								to = new double[] { boxLTRB[0][0], centerXY[1] };
								from = new double[] { boxLTRB[1][0], centerXY[1] };
								break;
							case "to top right":
							case "to right top":
								// Bottom left to top right corner
								to = new double[] { boxLTRB[1][0], boxLTRB[0][1] };
								from = new double[] { boxLTRB[0][0], boxLTRB[1][1] };
								break;
							case "to top left":
							case "to left top":
								// Bottom right to top left corner
								to = new double[] { boxLTRB[0][0], boxLTRB[0][1] };
								from = new double[] { boxLTRB[1][0], boxLTRB[1][1] };
								break;
							case "to bottom left":
							case "to left bottom":
								// Top right to bottom left corner
								to = new double[] { boxLTRB[0][0], boxLTRB[1][1] };
								from = new double[] { boxLTRB[1][0], boxLTRB[0][1] };
								break;
							case "to bottom right":
							case "to right bottom":
								// Top left to bottom right corner
								to = new double[] { boxLTRB[1][0], boxLTRB[1][1] };
								from = new double[] { boxLTRB[0][0], boxLTRB[0][1] };
								break;
							default:
								if (angle.endsWith("deg")) {
									try {
										degrees = Double.parseDouble(angle.substring(0, angle.indexOf("deg")));
										// Degrees should be 0 - 360 degrees.  degrees + 360 guarantees
										// a positive number of degrees while percent 360 guarantees a number
										// less than 360.
										degrees = (degrees + 360) % 360;
										// 360 is the same as 0, which points to the top
										if (degrees == 0.0) {
											to = new double[] { centerXY[0], boxLTRB[0][1] };
											from = new double[] { centerXY[0], boxLTRB[1][1] };
										}
									} catch (Exception ex) {
										logger_.log(Level.WARNING, "Ill formed linear gradient angle specification (" + angle + ").", ex);
										// Falls back to top to bottom
										to = new double[] { centerXY[0], boxLTRB[1][1] };
										from = new double[] { centerXY[0], boxLTRB[0][1] };
									}
								} else {
									logger_.log(Level.WARNING, "Ill formed linear gradient angle specification (" + angle + ").");
									// Falls back to top to bottom
									to = new double[] { centerXY[0], boxLTRB[1][1] };
									from = new double[] { centerXY[0], boxLTRB[0][1] };
								}
							}
							// Other angles run the gradient line through the center. Its end is
							// where it meets the perpendicular through the corner in the angle's
							// quadrant, so both corners on that axis reach the end colors. from
							// mirrors to about the center.
							if (to == null || from == null) {
								double[] toCornerXY = null;
								if (degrees < 90)
									toCornerXY = new double[] { boxLTRB[1][0], boxLTRB[0][1] };
								else if (degrees < 180)
									toCornerXY = new double[] { boxLTRB[1][0], boxLTRB[1][1] };
								else if (degrees < 270)
									toCornerXY = new double[] { boxLTRB[0][0], boxLTRB[1][1] };
								else
									toCornerXY = new double[] { boxLTRB[0][0], boxLTRB[0][1] };
								// Translate to 0,0 origin
								toCornerXY[0] -= centerXY[0];
								toCornerXY[1] -= centerXY[1];
								// This is the negated cotangent, as screen y grows downward, so it is infinite at 90 or 270 degrees
								// and zero at 180. Those angles are normally caught by the named
								// cases above.
								double gradientSlope = -Math.cos(Math.toRadians(degrees))
										/ Math.sin(Math.toRadians(degrees));
								double perpendicularSlope = -1 / gradientSlope;
								double perpendicularYIntercept = toCornerXY[1] - perpendicularSlope
										* toCornerXY[0];
								to = new double[2];
								to[0] = perpendicularYIntercept / (gradientSlope - perpendicularSlope);
								to[1] = gradientSlope * to[0];
								from = new double[] { -to[0], -to[1] };
								// Translate back to the box coordinates
								to[0] += centerXY[0];
								to[1] += centerXY[1];
								from[0] += centerXY[0];
								from[1] += centerXY[1];
							}
							// A missing first or last stop defaults to 0% and 100%. A missing stop
							// in the middle is spread evenly below.
							if (stop.get(0) == null) {
								stop.remove(0);
								stop.add(0, new CSSProperties.BpNumber(0, CSSProperties.BpNumber.Unit.PERCENT));
							}
							if (stop.get(stop.size() - 1) == null) {
								stop.remove(stop.size() - 1);
								stop.add(new CSSProperties.BpNumber(100, CSSProperties.BpNumber.Unit.PERCENT));
							}
							Color[] colors = color.toArray(new Color[0]);
							float[] fractions = new float[colors.length];
							for (int i = 0; i < fractions.length; ++i) {
								CSSProperties.BpNumber bpn = stop.get(i);
								if (bpn == null) {
									fractions[i] = ((float) i) / (fractions.length - 1);
									continue;
								}
								switch (bpn.unit_) {
								case PERCENT:
									// LinearGradientPaint requires strictly increasing fractions
									// in the range 0 to 1. For example, 25% becomes 0.25.
									fractions[i] = ((float) bpn.value_) / 100;
									break;
								default:
									logger_.log(Level.WARNING, "Unexpected units in linear gradient specification (" + bpn.unit_ + ").");
									// Stops that are not percentages are spread evenly. With 3
									// colors, the second gets 0.5.
									fractions[i] = ((float) i) / (fractions.length - 1);
								}
							}
							LinearGradientPaint gradientPaint = new LinearGradientPaint((float) from[0], (float) from[1],
									(float) to[0], (float) to[1], fractions, colors);
							g2.setPaint(gradientPaint);
							g2.fill(info.borderShape[1]);
							break;
						default:
							;
						}
					}
				}
			}
		}
	}
}
