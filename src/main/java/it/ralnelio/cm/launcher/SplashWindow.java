/*
 * Shows a borderless splash window with an image and, directly below it, an indeterminate progress
 * bar as wide as the image, centered on the primary monitor. open() must run on the display thread
 * before close(). Closing the shell through its Close listener disposes the progress bar, the
 * image and the shell together.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Application splash screen.
 */
final class SplashWindow {

    private Shell shell;
    private Image image;
    private ProgressBar progressBar;

    public void open() {
        // Load and prepare the splash image
        image = SWTGraphicUtil.createDpiAwareImageFromFile("resources/splash.png");
        // Create shell contents
        createContents();
        // Add shell behavior
        shell.addListener(SWT.Close, e -> {
            // The image is released before the shell goes away, so it is not leaked once the label
            // that shows it is gone.
            if (progressBar != null)
                progressBar.dispose();
            SWTGraphicUtil.safeDispose(image);
            shell.dispose();
        });
        // Show splash screen
        shell.pack();
        Rectangle shellRect = shell.getBounds();
        Rectangle displayRect = Display.getDefault().getPrimaryMonitor().getBounds();
        // The window is centered using the size computed by pack(); a 600x400 window on a
        // 1920x1080 monitor is placed at 660,340.
        int x = (displayRect.width - shellRect.width) / 2;
        int y = (displayRect.height - shellRect.height) / 2;
        shell.setLocation(x, y);
        shell.open();
    }

    public void close() {
        if (shell != null && !shell.isDisposed())
            shell.close();
    }

    private void createContents() {
        shell = new Shell(Display.getDefault(), SWT.NONE);
        shell.setImage(App.getIcon());
        // Image
        Label imageLabel = new Label(shell, SWT.NONE);
        imageLabel.setImage(image);
        // Progress bar
        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        // Form layout
        FormLayout layout = new FormLayout();
        shell.setLayout(layout);

        FormData imageLabelData = new FormData();
        imageLabelData.left = new FormAttachment(0, 0);
        imageLabelData.top = new FormAttachment(0, 0);
        imageLabel.setLayoutData(imageLabelData);

        FormData progressBarData = new FormData();
        // The bar is attached to the image label's left, right and bottom edges, so it spans the
        // image width directly beneath it.
        progressBarData.left = new FormAttachment(imageLabel, 0, SWT.LEFT);
        progressBarData.right = new FormAttachment(imageLabel, 0, SWT.RIGHT);
        progressBarData.top = new FormAttachment(imageLabel, 0, SWT.BOTTOM);
        progressBar.setLayoutData(progressBarData);
    }
}
