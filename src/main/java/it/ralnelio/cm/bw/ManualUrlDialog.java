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
 * Dialog for manually entering the server address.
 *
 */
final class ManualUrlDialog extends Dialog {
    
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ManualUrlDialog.class);
    
    /**
     * The default URL placeholder.
     */
    private static final String URL_PLACEHOLDER = "http://";
    
    /**
     * The IP address to connect.
     */
    private String ipAddress = URL_PLACEHOLDER;

    /**
     * The dialog shell.
     */
    private Shell shell;
    
    /**
     * Creates the dialog.
     *
     * @param parent the parent
     */
    ManualUrlDialog(Shell parent) {
        super(parent);
    }
    
    /**
     * Opens the dialog.
     *
     * @param error whether to show the server-not-found message
     * @return the entered address, or null if cancelled
     */
    public String open(final boolean error) {
        createContents(error);
        // Only the ok button sets an address; any other way of closing returns null.
        ipAddress = null;
        // Disposing on close is what ends the event loop below.
        shell.addListener(SWT.Close, event -> {
            shell.dispose();
        });
        
        // Set window screen position.
        shell.pack();
        final Rectangle shellBounds = shell.getBounds();
        final Rectangle displayBounds = Display.getDefault().getPrimaryMonitor().getBounds();
        // The shell is centered on the primary monitor. For example, a 400×150 shell on a
        // 1920×1080 display goes to (760, 465).
        final int x = (displayBounds.width - shellBounds.width) / 2;
        final int y = (displayBounds.height - shellBounds.height) / 2;
        shell.setLocation(x, y);
        shell.open();
        
        Display display = Display.getDefault();
        // The loop blocks the caller until the shell is disposed, which makes open behave as a
        // modal call.
        while (!shell.isDisposed()) {
            try {
                if (display != null && !display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (Exception ex) {
                // "Widget is disposed" exceptions are silent unless debug is on. Other exceptions
                // are logged, and the loop keeps running.
                if (logger.isDebugEnabled()
                        || !"Widget is disposed".equals(ex.getMessage())) {
                    logger.warn("Event exception.", ex);
                }
            }
        }
        return ipAddress;
    }
    
    /**
     * Configures the dialog contents.
     *
     * @param error whether to show the server-not-found message
     */
    private void createContents(final boolean error) {
        
        // The shell is created without the Dialog's parent as its owner. Its modality comes from
        // APPLICATION_MODAL.
        shell = new Shell(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText(App.getString("manualUrlDialog.title")); // $NON-NLS-1$
        shell.setImage(App.getIcon());
        shell.setMinimumSize(new Point(200, 150));
        
        // Dialog layout.
        shell.setLayout(new GridLayout(2, true));
        
        // Add the label.
        Label label = new Label(shell, SWT.NONE);
        label.setText(App.getString((error) ?
                "manualUrlDialog.serverNotFoundMsg" : "manualUrlDialog.enterIp")); // $NON-NLS-1$
        // Set layout data.
        GridData gridData = new GridData();
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);

        // Add the edit box.
        final Text text = new Text(shell, SWT.BORDER);
        // Set the default text.
        text.setText(ipAddress == null ? URL_PLACEHOLDER : ipAddress);
        // Set layout data.
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        text.setLayoutData(gridData);

        // Add a filler composite.
        final Composite filler = new Composite(shell, SWT.NONE);
        // The filler spans both columns and takes the spare vertical space, so the buttons sit at
        // the bottom.
        filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));
        
        // Add the cancel button.
        final Button cancelButton = new Button(shell, SWT.PUSH);
        cancelButton.setText(App.getString("button.cancel")); // $NON-NLS-1$
        // Set layout data.
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        cancelButton.setLayoutData(gridData);
        // Add selection listener.
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent selectionEvent) {
                // Null tells the caller the user cancelled.
                ipAddress = null;
                shell.close();
            }
        });
        // Add the ok button.
        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(App.getString("button.go")); // $NON-NLS-1$
        // Set layout data.
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        okButton.setLayoutData(gridData);
        // Add selection listener.
        okButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent selectionEvent) {
                // The text is returned as typed, with no trimming or validation.
                ipAddress = text.getText();
                shell.close();
            }
        });
        
        // Add the default button.
        shell.setDefaultButton(okButton);
    }
}
