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

/** Flat splash label with custom painting logic. */
final class SplashLabel extends Canvas {

    //--------------------------------------------------------------------------
    // Private Fields
    //--------------------------------------------------------------------------

    /**
     * Fixed splash width.
     */
    private final int width;
    /**
     * Fixed splash height.
     */
    private final int height;
    /**
     * Label font.
     */
    private Font font;
    /**
     * Label background color.
     */
    private final Color backgroundColor;

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    /**
     * Creates a new splash label object.
     *
     * @param parent label parent
     */
    SplashLabel(final Composite parent) {

        // The label paints everything itself through its paint listener, so no SWT style bits are
        // passed.
        super(parent, SWT.NONE);

        // Calculate size
        final Point size = getDpiAwareSize();
        // The size is chosen once from the display DPI and never recomputed, so moving to a
        // display with another DPI does not resize the label.
        this.width = size.x;
        this.height = size.y;

        // Get font
        final Font original = super.getFont();
        // super.getFont() is needed here because the override returns this.font, which is still
        // null at this point. Only the first FontData entry supplies the name and height.
        final int fontHeight = getDpiAwareFontHeight(original.getFontData()[0].getHeight());
        // The bold copy is created and owned by this label, and is released through the disposer
        // registered below.
        this.font = new Font(getDisplay(), original.getFontData()[0].getName(), fontHeight, SWT.BOLD);

        // Get color
        this.backgroundColor = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);

        // Add paint listener
        addPaintListener(new SplashPaintListener());

        // Register disposers (not for the system color: it is shared, with the printers too)
        SWTGraphicUtil.addDisposer(this, this.font);
    }

    //--------------------------------------------------------------------------
    // SWT Control Methods
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Point computeSize(final int wHint, final int hHint, final boolean changed) {

        // Throws if the widget is already disposed or is called off the UI thread.
        checkWidget();

        // Size hints are ignored, so layouts always get the fixed DPI-based size.
        return new Point(this.width, this.height);
    }

    //--------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont() {
        return this.font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFont(final Font font) {
        // The label takes ownership of a font passed here: the previous one is disposed, so a
        // caller must not keep using a font it has replaced.
        SWTGraphicUtil.safeDispose(this.font);
        this.font = font;
        if (font != null) {
            SWTGraphicUtil.addDisposer(this, font);
        }
    }

    //--------------------------------------------------------------------------
    // Lifecycle Methods
    //--------------------------------------------------------------------------

    /**
     * Custom paint listener for the label.
     */
    private class SplashPaintListener implements PaintListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void paintControl(final PaintEvent paintEvent) {

            // Get label text
            final String connLabel = App.getString("splash.text");

            // Prepare font and background color for redraw
            paintEvent.gc.setFont(SplashLabel.this.font);
            paintEvent.gc.setBackground(SplashLabel.this.backgroundColor);
            // Fills the fixed size rather than the client area, matching what computeSize reports.
            paintEvent.gc.fillRectangle(0, 0, SplashLabel.this.width, SplashLabel.this.height);

            // Draw the label centered
            final Point connLabelExtent = paintEvent.gc.stringExtent(connLabel);
            // Integer centring: a 320x120 label with a 200x20 text extent draws at (60, 50). Text
            // wider than the label gets a negative x and is clipped on both sides.
            paintEvent.gc.drawString(connLabel, SplashLabel.this.width / 2 - connLabelExtent.x / 2,
                    SplashLabel.this.height / 2 - connLabelExtent.y / 2);
        }
    }

    /**
     * Generates DPI aware label size.
     *
     * @return dpi aware size
     */
    private Point getDpiAwareSize() {

        // Get DPI
        final int dpi = Display.getDefault().getDPI().x;

        // Calculate adjustment basing on dpi
        final int w, h;
        // Only the horizontal DPI is checked, and the bounds are exclusive: 120 dpi gets 320x120
        // and 180 dpi gets 400x150. All three sizes keep an 8:3 ratio.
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

    /**
     * Generates adjusted font height for default font.
     *
     * @param baseHeight default font height
     *
     * @return dpi aware font height
     */
    private int getDpiAwareFontHeight(final int baseHeight) {

        // Get DPI
        final int dpi = Display.getDefault().getDPI().x;

        // Enlarge the font on low DPI displays
        final double mul = dpi > 120 ? 1D : 1.25D;

        // The cast truncates, so a 9 point base at 96 dpi gives 11.25 and is drawn as 11. Exactly
        // 120 dpi is still enlarged.
        return (int) (baseHeight * mul);
    }
}
