/*
 * Builds and shows a small modal about window. The constructor only records the icon and name, and
 * creates a parent shell of its own when none is given. open lays out the icon, a bold name, the
 * version and an OK button in a two-column grid. Closing the window, by OK or by the title bar,
 * disposes it, and also disposes the parent when the dialog created that parent.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog showing the application name and version.
 */
public final class AboutDialog extends Dialog
{
    private final Image  icon;
    private final String appName;
    private Shell        shell;
    /**
     * True only when the constructor created the parent, so only then does the close listener
     * dispose it.
     */
    private final boolean ownsParent;

    public AboutDialog(final Shell parent, final Image icon, final String appName)
    {
        // Without an active shell the dialog gets a parent of its own.
        super(parent != null ? parent : new Shell(Display.getDefault()));
        this.ownsParent = parent == null;
        this.icon = icon;
        this.appName = appName;
    }

    /**
     * Returns right after opening; it runs no event loop of its own.
     */
    public void open()
    {
        shell = new Shell(getParent(), SWT.CLOSE | SWT.APPLICATION_MODAL);
        shell.setText(PlatformUtil.getString("about.title", appName));
        shell.setImage(icon);
        shell.setLayout(new GridLayout(2, false));

        final Label iconLabel = new Label(shell, SWT.NONE);
        iconLabel.setImage(icon);
        // The icon spans two rows, so the name and the version stack in the second column beside
        // it.
        iconLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));

        final Label nameLabel = new Label(shell, SWT.NONE);
        nameLabel.setText(appName);
        final FontData fontData = nameLabel.getFont().getFontData()[0];
        // The name font is the label's default font made bold and two points larger, so a 9-point
        // font becomes 11-point bold. It is registered with addDisposer on the shell.
        final Font font = new Font(shell.getDisplay(), fontData.getName(), fontData.getHeight() + 2, fontData.getStyle() | SWT.BOLD);
        SWTGraphicUtil.addDisposer(shell, font);
        nameLabel.setFont(font);

        final Label versionLabel = new Label(shell, SWT.NONE);
        versionLabel.setText(PlatformUtil.getString("about.version", AppContext.getVersion()));

        final Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText(PlatformUtil.getString("button.ok"));
        okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 2, 1));
        // OK only closes the shell, which fires the Close listener below, and that listener does
        // the disposing.
        okButton.addListener(SWT.Selection, e -> shell.close());
        shell.setDefaultButton(okButton);

        shell.addListener(SWT.Close, e -> {
            shell.dispose();
            if (ownsParent && !getParent().isDisposed())
            {
                getParent().dispose();
            }
        });
        shell.pack();
        shell.open();
    }
}
