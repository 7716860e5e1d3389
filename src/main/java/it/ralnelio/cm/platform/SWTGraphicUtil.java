package it.ralnelio.cm.platform;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image and resource helpers shared by the launcher, the browser window and the print tasks.
 * Image paths such as "resources/splash.png" are looked up as a file in the working folder, then
 * on the classpath. A missing image gives null.
 */
public final class SWTGraphicUtil
{
    private static final Logger logger = LoggerFactory.getLogger(SWTGraphicUtil.class);

    /** Zoom factor from which the "@2x" variant of an image is preferred. */
    private static final double HIGH_DPI_ZOOM = 1.5;

    private SWTGraphicUtil()
    {
    }

    public static Image createImageFromFile(final String fileName)
    {
        final ImageData data = loadImageData(fileName);
        return data != null ? new Image(Display.getDefault(), data) : null;
    }

    public static Image createScaledImageFromFile(final String fileName, final int width, final int height)
    {
        final ImageData data = loadImageData(fileName);
        if (data == null || width <= 0 || height <= 0)
        {
            return null;
        }
        return new Image(Display.getDefault(), data.scaledTo(width, height));
    }

    public static Image createDpiAwareImageFromFile(final String fileName)
    {
        return createImageFromFile(getDpiAwareResource(fileName));
    }

    /**
     * On a high-DPI display gives the "@2x" variant of the path ("resources/notes@2x.png") when it
     * exists, otherwise the path itself.
     */
    public static String getDpiAwareResource(final String fileName)
    {
        if (getZoomFactorBasedOnDpi() >= HIGH_DPI_ZOOM)
        {
            final int dot = fileName.lastIndexOf('.');
            final String hiDpiName = dot > 0 ? fileName.substring(0, dot) + "@2x" + fileName.substring(dot) : fileName + "@2x";
            if (findFile(hiDpiName) != null || SWTGraphicUtil.class.getClassLoader().getResource(hiDpiName) != null)
            {
                return hiDpiName;
            }
        }
        return fileName;
    }

    /**
     * The display's horizontal DPI against the 96 DPI of a standard screen.
     */
    public static double getZoomFactorBasedOnDpi()
    {
        return Display.getDefault().getDPI().x / 96d;
    }

    /**
     * Disposes the resource together with the widget.
     */
    public static void addDisposer(final Widget widget, final Resource resource)
    {
        widget.addDisposeListener(e -> safeDispose(resource));
    }

    public static void safeDispose(final Resource resource)
    {
        if (resource != null && !resource.isDisposed())
        {
            resource.dispose();
        }
    }

    /**
     * Converts an AWT image to SWT image data (24-bit direct colours, with the alpha channel when
     * the image has one).
     */
    public static ImageData toImageData(final BufferedImage image)
    {
        if (image == null)
        {
            return null;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        final ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        final boolean hasAlpha = image.getColorModel().hasAlpha();
        final int[] row = new int[width];
        final byte[] alphas = new byte[width];
        for (int y = 0; y < height; y++)
        {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x++)
            {
                alphas[x] = (byte) (row[x] >>> 24);
                row[x] &= 0xFFFFFF;
            }
            data.setPixels(0, y, width, row, 0);
            if (hasAlpha)
            {
                data.setAlphas(0, y, width, alphas, 0);
            }
        }
        return data;
    }

    /**
     * Turns the image a quarter: SWT.LEFT counter-clockwise, SWT.RIGHT clockwise, SWT.DOWN half a
     * turn. Any other direction gives the data unchanged.
     */
    public static ImageData rotate(final ImageData src, final int direction)
    {
        if (direction != SWT.LEFT && direction != SWT.RIGHT && direction != SWT.DOWN)
        {
            return src;
        }
        final boolean flip = direction != SWT.DOWN;
        final int w = flip ? src.height : src.width;
        final int h = flip ? src.width : src.height;
        final ImageData dst = new ImageData(w, h, src.depth, src.palette);
        final boolean hasAlpha = src.alphaData != null;
        if (hasAlpha)
        {
            dst.alphaData = new byte[w * h];
        }
        for (int y = 0; y < src.height; y++)
        {
            for (int x = 0; x < src.width; x++)
            {
                final int dx;
                final int dy;
                if (direction == SWT.RIGHT)
                {
                    dx = src.height - 1 - y;
                    dy = x;
                }
                else if (direction == SWT.LEFT)
                {
                    dx = y;
                    dy = src.width - 1 - x;
                }
                else
                {
                    dx = src.width - 1 - x;
                    dy = src.height - 1 - y;
                }
                dst.setPixel(dx, dy, src.getPixel(x, y));
                if (hasAlpha)
                {
                    dst.setAlpha(dx, dy, src.getAlpha(x, y));
                }
            }
        }
        return dst;
    }

    private static ImageData loadImageData(final String fileName)
    {
        if (fileName == null || fileName.isEmpty())
        {
            return null;
        }
        try
        {
            final Path file = findFile(fileName);
            if (file != null)
            {
                return new ImageData(file.toString());
            }
            try (InputStream in = SWTGraphicUtil.class.getClassLoader().getResourceAsStream(fileName))
            {
                if (in != null)
                {
                    return new ImageData(in);
                }
            }
        }
        catch (final Exception ex)
        {
            logger.warn("Error loading image {}", fileName, ex);
            return null;
        }
        logger.debug("Image {} not found", fileName);
        return null;
    }

    private static Path findFile(final String fileName)
    {
        final Path path = Paths.get(fileName);
        return Files.isRegularFile(path) ? path : null;
    }
}
