package it.ralnelio.cm.bw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for the browser.
 *
 */
final class BrowserUtil {

  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  /** The base name for browser-related resources. */
  static final String BUNDLE_NAME = "browser";

  /** The number of seconds to wait for the server. */
  static final int SERVER_WAIT_SECS = 10;

  /**
   * Gets a {@code File} object from a path to a file located on the filesystem.
   *
   * @param fileAbsPath the full path to the file
   * @param maxLength the maximum allowed length
   *
   * @return the corresponding {@code File} or {@code null} if the file is larger than the
   *         specified maximum length
   *
   * @throws IllegalArgumentException if the file path is {@code null} or empty
   * @throws FileNotFoundException if the file does not exist
   */
  static File getFileAndCheckLength(final String fileAbsPath, final int maxLength) throws FileNotFoundException {

    // A null or empty path is rejected before the filesystem is touched.
    if (fileAbsPath == null || fileAbsPath.isEmpty()) {
      throw new IllegalArgumentException();
    }
    File file = new File(fileAbsPath);
    if (!file.exists()) {
      throw new FileNotFoundException();
    }
    // An oversized file yields null rather than an exception, so callers must check for null. The
    // limit is in bytes; as an int it can reach at most about 2 GiB.
    if (file.length() > maxLength) {
      return null;
    }
    return file;
  }

  /**
   * Loads a file and returns it as a {@code BufferedImage} object.
   *
   * @param srcFile the file to load
   *
   * @return the loaded {@code BufferedImage}
   *
   * @throws IllegalArgumentException if the file is {@code null}
   * @throws IllegalStateException if there is no suitable reader for the file
   * @throws IOException if an error occurs during reading
   */
  static BufferedImage toBufferedImage(final File srcFile) throws IOException, IllegalStateException {

    if (srcFile == null) {
      throw new IllegalArgumentException();
    }
    // The stream is closed when this block exits, after the reader below has been disposed.
    try (final ImageInputStream inStream = ImageIO.createImageInputStream(srcFile);) {
      final Iterator<ImageReader> readers = ImageIO.getImageReaders(inStream);
      // A format with no installed ImageIO reader ends here as IllegalStateException.
      if (!readers.hasNext()) {
        throw new IllegalStateException("No image reader found");
      }
      // Only the first matching reader is tried. read(0) returns just the first image of a
      // multi-image file.
      ImageReader reader = readers.next();
      try {
        reader.setInput(inStream);
        return reader.read(0);
      }
      finally {
        // Disposing in finally also releases the reader when read fails.
        reader.dispose();
      }
    }

  }

  /**
   * Adds a jar to the system class path. That works only where the system class loader is a
   * URLClassLoader (Java 8); on later versions the jar is only logged as not loaded.
   *
   * @param jarPath the jar to add
   */
  static void addToClasspath(final Path jarPath) {
    final ClassLoader loader = ClassLoader.getSystemClassLoader();
    if (!(loader instanceof URLClassLoader)) {
      logger.warn("Cannot add {} to the class path on Java {}.", jarPath, System.getProperty("java.version"));
      return;
    }
    try {
      final Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      addUrl.setAccessible(true);
      addUrl.invoke(loader, jarPath.toUri().toURL());
    } catch (Exception ex) {
      logger.warn("Cannot add " + jarPath + " to the class path.", ex);
    }
  }

  /**
   * Convenience method for showing an error dialog. The message is a key that should exist in
   * resource bundles with messages for the current locale.
   *
   * @param msgKey the message key
   * @param params the message parameters (optional)
   */
  static void showError(String msgKey, Object... params) {
    openDialog(SWT.ICON_ERROR | SWT.OK, "dlg.error.title", msgKey, params);
  }

  /**
   * Opens a message dialog.
   *
   * @param style the style bits (a bit mask)
   * @param titleKey the title key
   * @param msgKey the message key
   * @param params the message parameters (optional)
   * @return the dialog return value
   */
  private static int openDialog(final int style, final String titleKey, final String msgKey, final Object... params) {
    // With no active shell, for example when the app is not focused, the dialog gets a new parent
    // shell on the default display.
    Shell shell = Display.getDefault().getActiveShell();
    final boolean tempShell = shell == null;
    if (tempShell) {
      shell = new Shell(Display.getDefault());
    }
    final MessageBox dialog = new MessageBox(shell, style);
    dialog.setText(App.getString(titleKey));
    dialog.setMessage(App.getString(msgKey, params));
    // open() blocks until the box is dismissed and returns the id of the pressed button, such as
    // SWT.OK.
    try {
      return dialog.open();
    }
    finally {
      if (tempShell) {
        shell.dispose();
      }
    }
  }

}
