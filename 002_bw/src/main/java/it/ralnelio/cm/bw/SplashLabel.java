package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A fixed-size white canvas that paints the splash text centred, with its size and font scaled to
 * the screen DPI.
 */
final class SplashLabel extends Canvas {

  /**
   * The width.
   */
  private final int width;

  /**
   * The height.
   */
  private final int height;

  /**
   * The font.
   */
  private Font font;

  /**
   * The background color.
   */
  private final Color backgroundColor;

  /**
   * Creates a new splash label element.
   *
   * @param parent The parent composite widget.
   */
  SplashLabel(final Composite parent) {
    super(parent, SWT.NONE);

    // Sets the size depending on the actual DPI resolution
    final Point size = getDpiAwareSize();
    width = size.x;
    height = size.y;

    // Creates a font
    final Font original = super.getFont();
    // Only the first FontData of the inherited font supplies the name and height.
    final int fontHeight = getDpiAwareFontHeight(original.getFontData()[0].getHeight());
    font = new Font(getDisplay(), original.getFontData()[0].getName(), fontHeight, SWT.BOLD);

    // Assigns the background color
    backgroundColor = new Color(parent.getDisplay(), 255, 255, 255);

    // Adds the paint listener.
    addPaintListener(new SplashPaintListener());

    // Adds disposers for the font and the background color.
    SWTGraphicUtil.addDisposer(this, font);
    SWTGraphicUtil.addDisposer(this, backgroundColor);
  }

  @Override
  public Point computeSize(final int wHint, final int hHint, final boolean changed) {
    // Size hints are ignored; the label always asks for its DPI-based size.
    checkWidget();
    return new Point(width, height);
  }

  @Override
  public Font getFont() {
    return font;
  }

  @Override
  public void setFont(final Font font) {
    // The font being replaced is disposed, including the one built in the constructor.
    SWTGraphicUtil.safeDispose(this.font);
    this.font = font;
  }

  /**
   * The class for paint events.
   *
   */
  private class SplashPaintListener implements PaintListener {

    @Override
    public void paintControl(final PaintEvent paintEvent) {
      // Construct the actual text to write.
      final String connLabel = App.getString("splash.text");

      // Sets the font.
      paintEvent.gc.setFont(font);

      // Fill the entire label.
      paintEvent.gc.setBackground(backgroundColor);
      paintEvent.gc.fillRectangle(0, 0, width, height);

      // Writes the connection label.
      final Point connLabelExtent = paintEvent.gc.stringExtent(connLabel);
      // Centres the text. With a width of 320 and a 200-pixel-wide string, x = 160 - 100 = 60.
      paintEvent.gc.drawString(connLabel, (width / 2) - (connLabelExtent.x / 2),
          (height / 2) - (connLabelExtent.y / 2));

    }
  }

  /**
   * Gets an DPI-aware size for this splash label.
   *
   * @return An DPI-aware size for this splash label.
   */
  private Point getDpiAwareSize() {
    final int dpi = Display.getDefault().getDPI().x;
    final int w;
    final int h;

    // Above 180 DPI the size is 600x225, above 120 DPI it is 400x150, otherwise 320x120. All three
    // keep an 8:3 ratio.
    if (dpi > 180) {
      w = 600;
      h = 225;
    } else if (dpi > 120) {
      w = 400;
      h = 150;
    } else {
      w = 320;
      h = 120;
    }

    return new Point(w, h);
  }

  // Enlarges the font height on low-DPI displays.
  private int getDpiAwareFontHeight(final int baseHeight) {
    final int dpi = Display.getDefault().getDPI().x;
    // The height is scaled by 1.25 only at 120 DPI or less; a 9-point base becomes 11 after
    // truncation.
    final double mul = dpi > 120 ? 1.0 : 1.25;

    return (int) (baseHeight * mul);
  }
}
