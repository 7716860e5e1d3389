/*
 * Shows a modal window with a live webcam preview and lets the user upload one snapshot. open()
 * looks up the configured webcam by name, opens it in asynchronous mode, builds the shell and runs
 * its own event loop until the shell is disposed. A self-rescheduling UI-thread timer and the
 * canvas paint listener share the frame field: the timer swaps in each new picture and the
 * listener draws it. The snapshot handler stores the upload's answer in result, which open()
 * returns after closing the webcam.
 */
package it.ralnelio.cm.platform;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialog showing the live picture of a webcam. The snapshot button uploads the current
 * picture as PNG to the upload URL and closes the dialog.
 */
public final class WebcamDialog extends Dialog
{
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /** Milliseconds between two frames of the live picture. */
    private static final int FRAME_MS = 100;

    private final Image  icon;
    private final String webcamName;
    private final String uploadUrl;
    private Shell        shell;
    /**
     * Latest preview picture. The timer replaces it on each tick, and open() disposes the last one
     * once the loop ends.
     */
    private Image        frame;
    /**
     * Starts as "", so cancelling, closing the window or a failed upload all return "" rather than
     * null.
     */
    private String       result = "";

    public WebcamDialog(final Shell parent, final Image icon, final String webcamName, final String uploadUrl)
    {
        // Without an active shell the dialog gets a parent of its own.
        super(parent != null ? parent : new Shell(Display.getDefault()));
        this.icon = icon;
        this.webcamName = webcamName;
        this.uploadUrl = uploadUrl;
    }

    /**
     * Blocks until the dialog is closed.
     *
     * @return what the upload answered, or "" when cancelled, failed or without a webcam
     */
    public Object open()
    {
        final Webcam webcam = findWebcam();
        if (webcam == null)
        {
            logger.warn("No webcam named '{}' found.", webcamName);
            // Returns before any shell is created, so no window appears when the webcam is
            // missing.
            return "";
        }
        try
        {
            // Asynchronous mode: getImage() then returns the last frame without waiting.
            webcam.open(true);
        }
        catch (final Throwable ex)
        {
            // Catching Throwable means errors, not just exceptions, raised while opening the
            // device also end in "".
            logger.warn("Cannot open webcam " + webcam.getName(), ex);
            return "";
        }

        try
        {
            createContents(webcam);
            shell.pack();
            shell.open();
            final Display display = shell.getDisplay();
            // Blocks the caller until the Close listener disposes the shell, sleeping whenever no
            // events are pending.
            while (!shell.isDisposed())
            {
                if (!display.readAndDispatch())
                {
                    display.sleep();
                }
            }
        }
        finally
        {
            // In a finally block, so the frame is released and the webcam closed even if building
            // the window throws.
            SWTGraphicUtil.safeDispose(frame);
            webcam.close();
        }
        return result;
    }

    private void createContents(final Webcam webcam)
    {
        shell = new Shell(getParent(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText(PlatformUtil.getString("webcam.title"));
        shell.setImage(icon);
        shell.setLayout(new GridLayout(2, true));

        final Dimension size = webcam.getViewSize();
        final Canvas canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED);
        final GridData canvasData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // Falls back to 640x480 when the webcam reports no view size.
        canvasData.widthHint = size != null ? size.width : 640;
        canvasData.heightHint = size != null ? size.height : 480;
        canvas.setLayoutData(canvasData);
        canvas.addPaintListener(e -> {
            if (frame != null)
            {
                e.gc.drawImage(frame, 0, 0);
            }
        });

        final Button snapshotButton = new Button(shell, SWT.PUSH);
        snapshotButton.setText(PlatformUtil.getString("webcam.snapshot"));
        snapshotButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        snapshotButton.addListener(SWT.Selection, e -> {
            // In asynchronous mode this returns the last captured frame. A null picture skips the
            // upload but still closes the dialog.
            final BufferedImage picture = webcam.getImage();
            if (picture != null)
            {
                BusyIndicator.showWhile(shell.getDisplay(), () -> {
                    try
                    {
                        final String answer = PlatformUtil.uploadImageTo(uploadUrl, picture, "png");
                        // A null answer is stored as "". An exception leaves result unchanged, so
                        // the caller still gets "".
                        result = answer != null ? answer : "";
                    }
                    catch (final Exception ex)
                    {
                        logger.warn("Snapshot upload failed.", ex);
                    }
                });
            }
            // BusyIndicator.showWhile runs the upload on this thread, so the dialog closes only
            // after the upload has finished.
            shell.close();
        });
        shell.setDefaultButton(snapshotButton);

        final Button cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText(PlatformUtil.getString("webcam.cancel"));
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        cancelButton.addListener(SWT.Selection, e -> shell.close());

        // Disposing here is what ends the event loop in open(); both buttons reach it through
        // shell.close().
        shell.addListener(SWT.Close, e -> shell.dispose());

        // Live picture: the next frame is read on the UI thread every FRAME_MS while the dialog
        // is open.
        final Display display = shell.getDisplay();
        display.timerExec(FRAME_MS, new Runnable()
        {
            @Override
            public void run()
            {
                // The timer reschedules itself at the end of each tick; this check ends that chain
                // once the dialog is gone.
                if (shell.isDisposed())
                {
                    return;
                }
                final ImageData data = SWTGraphicUtil.toImageData(webcam.getImage());
                if (data != null)
                {
                    // The old image is disposed only when a new frame is ready, so a missing frame
                    // keeps the previous picture on screen.
                    SWTGraphicUtil.safeDispose(frame);
                    frame = new Image(display, data);
                    canvas.redraw();
                }
                display.timerExec(FRAME_MS, this);
            }
        });
    }

    /**
     * The webcam with the configured name; none when no name is configured, as with the printers.
     */
    private Webcam findWebcam()
    {
        final List<Webcam> webcams = AppContext.getWebcams();
        // A null list or a null or empty name yields no webcam, so open() returns "" without
        // showing anything.
        if (webcams == null || webcamName == null || webcamName.isEmpty())
        {
            return null;
        }
        for (final Webcam webcam : webcams)
        {
            if (webcamName.equals(webcam.getName()))
            {
                return webcam;
            }
        }
        return null;
    }
}
