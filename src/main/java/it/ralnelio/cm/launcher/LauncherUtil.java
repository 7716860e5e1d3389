package it.ralnelio.cm.launcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Message boxes of the launcher. Texts are keys of the launcher bundle.
 */
final class LauncherUtil {

    private LauncherUtil() {
    }

    /**
     * Shows an error box and waits until it is dismissed.
     *
     * @param msgKey the message key
     * @param params the message parameters (optional)
     */
    static void showError(String msgKey, Object... params) {
        openDialog(SWT.ICON_ERROR | SWT.OK, "dlg.error.title", msgKey, params);
    }

    /**
     * Asks whether to quit the application.
     *
     * @return true when the user answers yes
     */
    static boolean confirmExit() {
        return openDialog(SWT.ICON_QUESTION | SWT.YES | SWT.NO, "dlg.confirm.exitTitle", "dlg.confirm.exitMsg") == SWT.YES;
    }

    private static int openDialog(int style, String titleKey, String msgKey, Object... params) {
        // Without an active shell (the app is not focused) the box gets a new parent shell.
        Shell shell = Display.getDefault().getActiveShell();
        boolean ownShell = shell == null;
        if (ownShell)
            shell = new Shell(Display.getDefault());
        MessageBox dialog = new MessageBox(shell, style);
        dialog.setText(App.getString(titleKey));
        dialog.setMessage(App.getString(msgKey, params));
        try {
            return dialog.open();
        } finally {
            if (ownShell)
                shell.dispose();
        }
    }
}
