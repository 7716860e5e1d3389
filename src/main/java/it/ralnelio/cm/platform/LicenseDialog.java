/*
 * Builds a modal window of three label rows, the licence type, end date and key uid, read when
 * open runs from DongleHelper and AppContext; a value that is null shows as a dash. The OK button
 * and the title bar's close box both end in disposing the window.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Modal dialog showing the licence in force: its type, its end date and the key that holds it.
 */
public final class LicenseDialog extends Dialog
{
    private static final String NONE = "-";

    private final Image icon;
    /**
     * Made anew by each open call; addRow adds its labels to it, so addRow works only after open
     * has set it.
     */
    private Shell       shell;

    public LicenseDialog(final Shell parent, final Image icon)
    {
        // Without an active shell the dialog gets a parent of its own.
        super(parent != null ? parent : new Shell(Display.getDefault()));
        this.icon = icon;
    }

    /**
     * Returns right after opening; it runs no event loop of its own.
     */
    public void open()
    {
        final LicenseType type = DongleHelper.getType();
        final LocalDate endDate = AppContext.getEndDate();
        final String uid = DongleHelper.getUidAsString();

        shell = new Shell(getParent(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText(PlatformUtil.getString("license.title"));
        shell.setImage(icon);
        shell.setLayout(new GridLayout(2, false));

        addRow(PlatformUtil.getString("license.type"), type != null ? type.toString() : NONE);
        // The long date style prints in the default locale.
        addRow(PlatformUtil.getString("license.endDate"), endDate != null ? DateTimeFormat.longDate().print(endDate) : NONE);
        addRow(PlatformUtil.getString("license.key"), uid != null ? uid : NONE);

        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(PlatformUtil.getString("button.ok"));
        okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
        // Closing fires the Close listener below, which disposes the shell.
        okButton.addListener(SWT.Selection, e -> shell.close());
        shell.setDefaultButton(okButton);

        shell.addListener(SWT.Close, e -> shell.dispose());
        shell.pack();
        shell.open();
    }

    private void addRow(final String label, final String value)
    {
        new Label(shell, SWT.NONE).setText(label);
        // The grid has two columns, so each call fills one row: label left, value right.
        new Label(shell, SWT.NONE).setText(value);
    }
}
