/*
 * Builds a modal form for four connection settings: host name, database name, user and password,
 * each read from the preference service with an empty default. Check passes the current field
 * values to the connection check and colours a status label green or red with the outcome. Save
 * writes all four values back and closes, and Cancel closes without writing. A waiting flag,
 * shared by the check handler and the close listener, stops the window from closing while a check
 * result is still pending.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.papermessages.PaperMessages;
import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.PreferenceService;
import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import swing2swt.layout.BorderLayout;

/**
 * The PaperMessages preferences dialogs form.
 *
 */
final class PaperMessagesPrefsDialog extends Dialog {

  private Shell shell;

  private final PaperMessages paperMessages = (PaperMessages) AppContext.getBean("paperMessages");
  private final PreferenceService preferenceService = (PreferenceService) AppContext.getBean("preferenceService");

  /**
   * This flag is raised while the connection check runs and blocks closing
   * the dialog until the result has been shown.
   */
  private boolean waiting = false;

  /**
   * Create the dialog.
   * 
   * @param parent
   *          the parent shell
   */
  PaperMessagesPrefsDialog(final Shell parent) {
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL
            | SWT.RESIZE);
  }

  /**
   * Open the dialog.
   */
  public void open() {
    createContents();
    // pack sizes the shell to its widgets' preferred size, still bounded from below by the 450x250
    // minimum set in createContents.
    shell.pack();
    shell.open();
    shell.layout();
  }

  /**
   * Create contents of the dialog.
   */
  private void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setText(App.getString("paperMessages.prefs.preferencesTitle"));
    shell.setImage(App.getIcon());
    shell.setMinimumSize(new Point(450, 250));

    // grab system colors
    Color redColor = new Color(shell.getDisplay(), shell.getDisplay().getSystemColor(SWT.COLOR_RED).getRGB());
    SWTGraphicUtil.addDisposer(shell, redColor);

    Color greenColor = new Color(shell.getDisplay(), shell.getDisplay().getSystemColor(SWT.COLOR_GREEN).getRGB());
    SWTGraphicUtil.addDisposer(shell, greenColor);

    shell.setLayout(new BorderLayout(0, 0));

    Composite centralPane = new Composite(shell, SWT.NONE);
    centralPane.setLayoutData(BorderLayout.CENTER);
    centralPane.setLayout(new GridLayout(2, false));

    Label hostNameLabel = new Label(centralPane, SWT.NONE);
    hostNameLabel.setText(App.getString("paperMessages.prefs.hostNameLabel"));
    hostNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

    Text hostNameText = new Text(centralPane, SWT.BORDER);
    hostNameText.setText(preferenceService.getValue("paperMessages.hostName", ""));
    hostNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label dbNameLabel = new Label(centralPane, SWT.NONE);
    dbNameLabel.setText(App.getString("paperMessages.prefs.dbNameLabel"));
    dbNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

    Text dbNameText = new Text(centralPane, SWT.BORDER | SWT.SINGLE);
    dbNameText.setText(preferenceService.getValue("paperMessages.dbName", ""));
    dbNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label userLabel = new Label(centralPane, SWT.NONE);
    userLabel.setText(App.getString("paperMessages.prefs.userLabel"));
    userLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

    Text userText = new Text(centralPane, SWT.BORDER | SWT.SINGLE);
    userText.setText(preferenceService.getValue("paperMessages.user", ""));
    userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Label passwordLabel = new Label(centralPane, SWT.NONE);
    passwordLabel.setText(App.getString("paperMessages.prefs.passwordLabel"));
    passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

    Text passwordText = new Text(centralPane, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
    passwordText.setText(preferenceService.getValue("paperMessages.password", ""));
    passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    Composite bottomPane = new Composite(shell, SWT.NONE);
    bottomPane.setLayoutData(BorderLayout.SOUTH);
    // Five columns hold, left to right, the status label, an empty spacer, and the Check, Cancel
    // and Save buttons.
    bottomPane.setLayout(new GridLayout(5, false));

    Label checkStatusLabel = new Label(bottomPane, SWT.NONE);
    checkStatusLabel.setText(" ");
    // The label's initial foreground is kept so the busy and cleared states can restore it after a
    // green or red result.
    Color defaultColor = checkStatusLabel.getForeground();

    Composite composite = new Composite(bottomPane, SWT.NONE);
    // The spacer grabs the spare horizontal space with a zero height hint, pushing the three
    // buttons to the right edge without adding height to the row.
    GridData gd_composite = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
    gd_composite.heightHint = 0;
    composite.setLayoutData(gd_composite);

    Button checkButton = new Button(bottomPane, SWT.NONE);
    checkButton.setText(App.getString("button.check"));

    // Runs from a timer that can fire after the dialog has closed, hence the disposed check; the
    // re-layout is needed because the label's text width changes.
    Runnable clearTextTask = () -> {
      if (!shell.isDisposed()) {
        checkStatusLabel.setForeground(defaultColor);
        checkStatusLabel.setText(" ");
        checkStatusLabel.getParent().layout();
      }
    };

    checkButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        // showWhile runs this block on the UI thread with a busy cursor, so the connection check
        // below also runs on the UI thread and the window does not respond until it returns.
        BusyIndicator.showWhile(shell.getDisplay(), () -> {
          waiting = true;
              // disable button
              checkButton.setEnabled(false);
              // set busy text ...
              checkStatusLabel.setForeground(defaultColor);
              checkStatusLabel.setText(App.getString("paperMessages.prefs.checkStatusLabel.run"));
              checkStatusLabel.getParent().layout();

              // get text fields ...
              assert paperMessages != null;
              // The check uses the values currently typed rather than the saved preferences, so
              // settings can be tested before Save.
              boolean res = paperMessages.checkConnection(hostNameText.getText(), dbNameText.getText(),
                      userText.getText(), passwordText.getText());

              // This update is queued and runs after showWhile returns; only then are waiting
              // cleared and the button re-enabled, so any close attempted before then is refused.
              // If the shell is already disposed, the update is skipped.
              shell.getDisplay().asyncExec(() -> {
                if (!shell.isDisposed()) {
                  waiting = false;

                  // re-enable button ...
                  checkButton.setEnabled(true);

                  // check error
                  checkStatusLabel.setForeground(res ? greenColor : redColor);
                  checkStatusLabel.setText(App.getString(res ? "paperMessages.prefs.checkStatusLabel.ok" : "paperMessages.prefs.checkStatusLabel.err"));
                  checkStatusLabel.getParent().layout();

                  // clean the status text in max 30 secs ...
                  Display.getDefault().timerExec(30000, clearTextTask);
                }
              });
            }
        );
      }
    });

    Button cancelButton = new Button(bottomPane, SWT.NONE);
    cancelButton.setText(App.getString("button.cancel"));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        shell.close();
      }
    });

    Button saveButton = new Button(bottomPane, SWT.NONE);
    saveButton.setText(App.getString("button.save"));
    saveButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        // Values are stored exactly as typed, with no validation; an empty field stores an empty
        // string.
        preferenceService.setValue("paperMessages.hostName", hostNameText.getText());
        preferenceService.setValue("paperMessages.dbName", dbNameText.getText());
        preferenceService.setValue("paperMessages.user", userText.getText());
        preferenceService.setValue("paperMessages.password", passwordText.getText());
        shell.close();
      }
    });
    // Pressing Enter in the form triggers Save.
    shell.setDefaultButton(saveButton);
    // Setting doit to false cancels the close, whether it comes from the title bar, Cancel or
    // Save.
    shell.addListener(SWT.Close, e -> e.doit = !waiting);
  }

}
