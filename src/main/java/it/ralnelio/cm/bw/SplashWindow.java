/*
 * Shows a trimless splash shell with a label above an indeterminate progress bar, centred on the
 * primary monitor; close() has no effect until open() has created the shell.
 */
package it.ralnelio.cm.bw;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

final class SplashWindow {
	private Shell shell;
	private ProgressBar progressBar;

	SplashWindow() {
		super();
	}

	public void open() {
		createContents();
		// Disposes the bar before the shell whenever the shell closes, including through close().
		shell.addListener(SWT.Close, (e) -> {
			progressBar.dispose();
			shell.dispose();
		});
		shell.pack();

		// Centring happens after pack so the size is final. For example, a 400x300 shell on a
		// 1920x1080 monitor is placed at (760, 390).
		Rectangle shellRect = shell.getBounds();
		Rectangle displayRect = Display.getDefault().getPrimaryMonitor().getBounds();
		int x = (displayRect.width - shellRect.width) / 2;
		int y = (displayRect.height - shellRect.height) / 2;
		shell.setLocation(x, y);
		shell.open();
	}

	public void close() {
		// Guards against close() being called before open() and against a repeat call after
		// disposal.
		if (shell != null && !shell.isDisposed())
			shell.close();
	}

	private void createContents() {
		shell = new Shell(SWT.NONE);
		shell.setImage(App.getIcon());

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);

		SplashLabel splashLabel = new SplashLabel(shell);

		FormLayout layout = new FormLayout();
		shell.setLayout(layout);

		FormData splashLabelData = new FormData();
		splashLabelData.left = new FormAttachment(0, 0);
		splashLabelData.top = new FormAttachment(0, 0);
		splashLabel.setLayoutData(splashLabelData);

		// The bar is pinned below the label and to its left and right edges, so it takes the
		// label's width.
		FormData progressBarData = new FormData();
		progressBarData.left = new FormAttachment(splashLabel, 0, SWT.LEFT);
		progressBarData.right = new FormAttachment(splashLabel, 0, SWT.RIGHT);
		progressBarData.top = new FormAttachment(splashLabel, 0, SWT.BOTTOM);
		progressBar.setLayoutData(progressBarData);
	}
}
