package it.ralnelio.cm.bw;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple dialog for manually entering the URL of the server.
 *
 */
final class ManualUrlDialog extends Dialog {

  /** The application logger. */
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  /** URL placeholder (with protocol). */
  static final String URL_PLACEHOLDER = "http://";

  /** Entered IP address. */
  private String ipAddress = URL_PLACEHOLDER;

  /** The dialog window. */
  private Shell shell;

  /**
   * Constructor.
   *
   * @param parent the parent shell.
   */
  ManualUrlDialog(final Shell parent) {
    super(parent);
  }

  /**
   * Closes the dialog.
   */
  public void close() {
    // Valid only after open() has created the shell; before that, shell is null.
    if (!shell.isDisposed()) {
      shell.close();
    }
  }

  /**
   * Opens the dialog and blocks until it is disposed. Returns the manually-specified IP address
   * (including the {@code http://} protocol prefix) or {@code null} if the dialog is cancelled.
   *
   * @param isError {@code true} if a previous connection attempt failed
   *
   * @return the entered IP address (or {@code null} if cancelled)
   */
  public String open(boolean isError) {

    // Create the contents of the dialog
    createContents(isError);
    // Only the ok button sets an address; any other way of closing returns null.
    ipAddress = null;

    // Dispose the dialog when it is closed
    shell.addListener(SWT.Close, e -> shell.dispose());

    // Customize the position, so the dialog appears in the center of the screen
    shell.pack();
    // Bounds are read after pack(), so the size reflects the contents. Example: a 1920×1080
    // primary monitor and a 400×200 dialog give x = 760, y = 440.
    final Rectangle shellRect = shell.getBounds();
    final Rectangle displayRect = Display.getDefault().getPrimaryMonitor().getBounds();
    int x = (displayRect.width - shellRect.width) / 2;
    int y = (displayRect.height - shellRect.height) / 2;

    shell.setLocation(x, y);

    // Open the dialog
    shell.open();

    // Default SWT pattern for opening a dialog
    final Display display = Display.getDefault();
    // Blocks the caller, which must be the UI thread, until the shell is disposed by either button
    // or the window's close box.
    while (!shell.isDisposed()) {
      try {
        if (display != null && !display.readAndDispatch())
          display.sleep();
      }
      catch (Exception ex) {
        // Exceptions do not end the loop. "Widget is disposed" errors are logged only in debug
        // mode; all others always are.
        if (logger.isDebugEnabled() || !"Widget is disposed".equals(ex.getMessage())) {
          logger.warn("Event exception.", ex);
        }
      }
    }

    return ipAddress;
  }

  /**
   * Creates the contents of the dialog when it is opened.
   *
   * @param isError {@code true} if it's connection error
   */
  private void createContents(boolean isError) {

    // Shell
    shell = new Shell(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    shell.setText(App.getString("manualUrlDialog.title"));
    shell.setImage(App.getIcon());
    shell.setMinimumSize(new Point(200, 150));
    // Two equal-width columns. Label, text and filler span both, and the two buttons share the
    // last row.
    shell.setLayout(new GridLayout(2, true));

    Label label = new Label(shell, SWT.NONE);
    label.setText(App.getString(isError ? "manualUrlDialog.serverNotFoundMsg" : "manualUrlDialog.enterIp"));
    GridData gridData = new GridData();
    gridData.horizontalSpan = 2;
    label.setLayoutData(gridData);

    final Text text = new Text(shell, SWT.BORDER);
    text.setText(ipAddress == null ? URL_PLACEHOLDER : ipAddress);
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    text.setLayoutData(gridData);

    Composite filler = new Composite(shell, SWT.NONE);
    // The filler takes the extra space on resize, which keeps the buttons at the bottom.
    filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));


    // Cancel button
    Button cancelButton = new Button(shell, SWT.PUSH);
    cancelButton.setText(App.getString("button.cancel"));
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    cancelButton.setLayoutData(gridData);
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Cleared before closing, so open() returns null.
        ipAddress = null;
        shell.close();
      }
    });

    // Go button
    Button goButton = new Button(shell, SWT.PUSH);
    goButton.setText(App.getString("button.go"));
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    goButton.setLayoutData(gridData);
    goButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Read before close(), because closing disposes the shell and the text field with it.
        ipAddress = text.getText();
        shell.close();
      }
    });

    // Pressing Enter in the text field activates Go.
    shell.setDefaultButton(goButton);

  }
}
