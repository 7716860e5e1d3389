/*
 * Shows a modal SWT dialog that asks for a password and hands it back as the return value of
 * open(). open() first builds the widgets through createContents(), then blocks in its own event
 * loop until the shell is disposed. The OK and Cancel buttons share the passwordString field with
 * open(): OK stores the typed text there before closing, while Cancel only closes.
 */
package it.ralnelio.cm.launcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

final class PasswordDialog extends Dialog {

    private Shell shell;
    private Text passwordField;
    private String passwordString;

    PasswordDialog(final Shell parent) {
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
    }

    public String open() {
        this.createContents();

        // Disposing the shell on close is what ends the event loop in open(), whether the dialog
        // is closed by a button or by the window trim.
        this.shell.addListener(SWT.Close, event -> PasswordDialog.this.shell.dispose());

        this.shell.pack();
        this.shell.open();

        final Display display = this.getParent().getDisplay();
        // This nested loop keeps the caller blocked until the dialog goes away; sleep() waits for
        // new events instead of spinning when none are pending.
        while (!this.shell.isDisposed()) {
            if (display != null && !display.readAndDispatch()) {
                display.sleep();
            }
        }

        // Only the OK handler assigns this field, so closing by Cancel or the trim leaves it
        // unchanged (null on a first use), while OK with an empty field gives "".
        return this.passwordString;
    }

    private void createContents() {
        this.shell = new Shell(this.getParent(), this.getStyle());
        this.shell.setText(App.getString("password.title"));
        this.shell.setImage(App.getIcon());
        this.shell.setMinimumSize(new Point(450, 200));
        // Every child spans both columns, so each widget takes its own full-width row.
        this.shell.setLayout(new GridLayout(2, true));

        final Label passwordLabel = new Label(this.shell, SWT.NONE);
        passwordLabel.setText(App.getString("password.label"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        gridData.horizontalAlignment = SWT.LEFT;
        passwordLabel.setLayoutData(gridData);

        this.passwordField = new Text(this.shell, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        this.passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // The filler grabs the extra vertical space, keeping the buttons at the bottom when the
        // dialog is resized.
        final Composite filler = new Composite(this.shell, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));

        final Composite buttonPane = new Composite(this.shell, SWT.NONE);
        final RowLayout rl_buttonPane = new RowLayout(SWT.HORIZONTAL);
        rl_buttonPane.spacing = 5;
        rl_buttonPane.marginTop = 0;
        rl_buttonPane.marginRight = 0;
        rl_buttonPane.marginLeft = 0;
        rl_buttonPane.marginBottom = 0;
        buttonPane.setLayout(rl_buttonPane);
        buttonPane.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));

        final Button cancelButton = new Button(buttonPane, SWT.PUSH);
        cancelButton.setText(App.getString("button.cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                PasswordDialog.this.passwordField.setText("");
                PasswordDialog.this.shell.close();
            }
        });

        final Button okButton = new Button(buttonPane, SWT.PUSH);
        okButton.setText(App.getString("button.ok"));
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The text is copied before close() because the Text widget is disposed along with
                // the shell.
                PasswordDialog.this.passwordString = PasswordDialog.this.passwordField.getText();
                PasswordDialog.this.shell.close();
            }
        });

        // Pressing Enter in the password field activates OK.
        this.shell.setDefaultButton(okButton);
    }
}
