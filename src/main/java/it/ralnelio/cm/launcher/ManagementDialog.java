/*
 * Builds a resizable, non-modal window where the user types an update statement, runs it through
 * the management service on the application's executor, and shows the outcome. The Exec handler
 * reads the command text and hands the work to a background thread. That thread posts results back
 * to the UI thread with asyncExec, because SWT widgets may only be touched from the UI thread.
 * Cancel only clears the command, result and status widgets, and closing the window disposes the
 * shell.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.ManagementService;
import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import swing2swt.layout.BorderLayout;

/**
 * The Management form dialog. This form is dedicated to "advanced" users and
 * lets them run update statements through the management service.
 *
 */
final class ManagementDialog extends Dialog {

  /**
   * SLF4J logger.
   */
  private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

  private Shell shell;
  private Text textCommand;
  private Text textResult;
  private Label lblStatus;

  private final ManagementService managementService = (ManagementService) AppContext.getBean("managementService");

  /**
   * Create the dialog.
   * 
   * @param parent
   *          the parent shell
   */
  ManagementDialog(final Shell parent) {
    super(parent, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
    // The service is looked up from the application context when the field is initialized;
    // throwing here stops the dialog from being built when the Exec button would have no service
    // to call.
    if (managementService == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Open the dialog.
   */
  public void open() {
    createContents();
    shell.addListener(SWT.Close, e -> shell.dispose());
    shell.open();
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setText(App.getString("management.title"));
    shell.setImage(App.getIcon());
    shell.setMinimumSize(new Point(640, 480));
    shell.setSize(new Point(640, 480));
    // Replaces the 640x480 size set just above; the minimum size still keeps the user from
    // shrinking the window below 640x480.
    shell.setSize(getDpiAwareSize());
    shell.setLayout(new BorderLayout(0, 0));

    Color bgColor = shell.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    SWTGraphicUtil.addDisposer(shell, bgColor);

    Composite composite = new Composite(shell, SWT.NONE);
    composite.setLayoutData(BorderLayout.NORTH);
    composite.setLayout(new RowLayout(SWT.HORIZONTAL));

    Button btnExec = new Button(composite, SWT.NONE);
    btnExec.setText(App.getString("management.exec"));
    btnExec.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        String cmd = textCommand.getText();
        // An empty field does nothing, but a command made only of whitespace is still submitted.
        if (cmd.length() > 0) {
          // Each whitespace character, newlines and tabs included, becomes one space, so a
          // multi-line statement reaches the service as a single line: 'a', newline, tab, 'b'
          // becomes 'a', two spaces, 'b'.
          String cmd1 = cmd.replaceAll("\\s", " ");
          lblStatus.setText(App.getString("management.running"));
          App.getExecutorService().submit(() -> {
                try {
                  assert managementService != null;
                  // executeUpdate returns the affected row count, which is formatted on the worker
                  // thread; the asyncExec block then clears the result area and shows the count in
                  // the status line.
                  String res = String.format("Updated %d row(s)", managementService.executeUpdate(cmd1));
                  shell.getDisplay().asyncExec(() -> {
                        textResult.setText("");
                        lblStatus.setText(res);
                      }
                  );
                } catch (Exception ex) {
                  logger.warn("Error executing update code.", ex);
                  String err = String.format("Error executing update code: %s", ex.getLocalizedMessage());
                  shell.getDisplay().asyncExec(() -> {
                        // The result area falls back to the exception's toString when the
                        // exception carries no localized message.
                        textResult.setText(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString());
                        lblStatus.setText(err);
                      }
                  );
                }
              }
          );
        }
      }
    });

    Button btnCancel = new Button(composite, SWT.NONE);
    btnCancel.setText(App.getString("management.cancel"));
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        textCommand.setText("");
        textResult.setText("");
        lblStatus.setText("");
      }
    });

    lblStatus = new Label(shell, SWT.NONE);
    lblStatus.setLayoutData(BorderLayout.SOUTH);

    SashForm sashForm = new SashForm(shell, SWT.VERTICAL);
    sashForm.setLayoutData(BorderLayout.CENTER);

    textCommand = new Text(sashForm, SWT.BORDER | SWT.MULTI
            | SWT.V_SCROLL | SWT.WRAP);

    textResult = new Text(sashForm, SWT.BORDER | SWT.MULTI
            | SWT.V_SCROLL | SWT.WRAP);
    textResult.setEditable(false);
    textResult.setBackground(bgColor);
    // Splits the height 360:130, so the editable command area gets about 73% and the read-only
    // result area the rest.
    sashForm.setWeights(new int[]{360, 130});
  }

  /**
   * Computes window size adapting to Display DPI ...
   * @return size
   */
  private Point getDpiAwareSize() {
    int w;
    int h;
    int dpi = Display.getDefault().getDPI().x;
    // Screens above 180 horizontal DPI get 1200x900; a 96 DPI screen takes the else branch and
    // gets 800x600.
    if (dpi > 180) {
      w = 1200;
      h = 900;
    } else {
      w = 800;
      h = 600;
    }
    return new Point(w, h);
  }

}
