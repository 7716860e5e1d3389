/*
 * Lets the user pick the printers for purchases and for table break-ups, stored in a Settings
 * object. The constructor builds the printer name list, open loads Settings, builds the widgets
 * and blocks in a nested event loop until the shell is disposed, then saves Settings. Only the
 * save button changes Settings, and settings.save is called both when the dialog is cancelled and
 * when it is saved.
 */
package it.ralnelio.cm.launcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PreferencesDialog extends Dialog {
    private static final Logger logger = LoggerFactory.getLogger("CLUBMANAGER");

    /**
     * Index 0 is an empty entry meaning no printer, and printer i sits at index i + 1; with two
     * printers installed the array has length 3.
     */
    private final String[] printerNames;
    private Shell shell;

    private Settings settings;

    PreferencesDialog(Shell parent) {
        super(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
        final PrinterData[] printerList = Printer.getPrinterList();
        printerNames = new String[printerList != null ? printerList.length + 1 : 1];
        printerNames[0] = "";
        if (printerList != null) {
            for (int i = 0; i < printerList.length; i++) {
                printerNames[i + 1] = printerList[i].name;
            }
        }
    }

    /**
     * Out-of-range indexes return the empty entry, including -1 when a combo has no selection.
     */
    private String printerName(int index) {
        return index >= 0 && index < printerNames.length ? printerNames[index] : "";
    }

    /**
     * The match ignores case; a null or empty name returns -1 without searching, so the combo
     * stays unselected rather than selecting the empty entry.
     */
    private int printerIndex(String name) {
        if (name != null && !name.isEmpty()) {
            for (int i = 0; i < printerNames.length; i++) {
                if (name.equalsIgnoreCase(printerNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * If Settings cannot be loaded, an error is shown and no shell is created. The loop below
     * keeps dispatching events until the shell closes, so the method returns only afterwards. Save
     * errors are reported through asyncExec.
     */
    public void open() {
        try {
            settings = new Settings();
        } catch (Exception ex) {
            logger.warn("Error loading settings.", ex);
            LauncherUtil.showError("dlg.error.loadSettingsMsg");
            return;
        }
        createContents();
        shell.pack();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (display != null && !display.readAndDispatch())
                display.sleep();
        }
        try {
            settings.save();
        } catch (Exception ex) {
            logger.warn("Error saving settings.", ex);
            Display.getDefault().asyncExec(() -> LauncherUtil.showError("dlg.error.saveSettingsMsg"));
        }
    }

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setText(App.getString("preferences.title"));
        shell.setImage(App.getIcon());
        shell.setMinimumSize(new Point(450, 250));
        // Two equal columns; each row below spans both, so the widgets stack vertically.
        shell.setLayout(new GridLayout(2, true));

        Label purchasesPrinterLabel = new Label(shell, SWT.NONE);
        purchasesPrinterLabel.setText(App.getString("preferences.purchasesPrinterLabel"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        purchasesPrinterLabel.setLayoutData(gridData);

        final Combo purchasesPrinterCombo = new Combo(shell, SWT.READ_ONLY);
        purchasesPrinterCombo.setItems(printerNames);
        final int purchasesPrinterIndex = printerIndex(settings.getPurchasesPrinter());
        if (purchasesPrinterIndex >= 0)
            purchasesPrinterCombo.select(purchasesPrinterIndex);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        purchasesPrinterCombo.setLayoutData(gridData);

        Label tableBreakUpsPrinterLabel = new Label(shell, SWT.NONE);
        tableBreakUpsPrinterLabel.setText(App.getString("preferences.tableBreakUpsPrinterLabel"));
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        tableBreakUpsPrinterLabel.setLayoutData(gridData);

        final Combo tableBreakUpsPrinterCombo = new Combo(shell, SWT.READ_ONLY);
        tableBreakUpsPrinterCombo.setItems(printerNames);
        final int tableBreakUpsPrinterIndex = printerIndex(settings.getTableBreakUpsPrinter());
        if (tableBreakUpsPrinterIndex >= 0)
            tableBreakUpsPrinterCombo.select(tableBreakUpsPrinterIndex);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        tableBreakUpsPrinterCombo.setLayoutData(gridData);

        // Grabs the extra vertical space so the buttons stay at the bottom when the dialog is
        // resized.
        Composite filler = new Composite(shell, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));

        Composite buttonPane = new Composite(shell, SWT.NONE);
        final RowLayout buttonPaneLayout = new RowLayout(SWT.HORIZONTAL);
        buttonPaneLayout.spacing = 5;
        buttonPaneLayout.marginTop = 0;
        buttonPaneLayout.marginRight = 0;
        buttonPaneLayout.marginLeft = 0;
        buttonPaneLayout.marginBottom = 0;
        buttonPane.setLayout(buttonPaneLayout);
        buttonPane.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));

        Button cancelButton = new Button(buttonPane, SWT.PUSH);
        cancelButton.setText(App.getString("button.cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                shell.close();
            }
        });

        Button saveButton = new Button(buttonPane, SWT.PUSH);
        saveButton.setText(App.getString("button.save"));
        saveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                settings.setPurchasesPrinter(printerName(purchasesPrinterCombo.getSelectionIndex()));
                settings.setTableBreakUpsPrinter(printerName(tableBreakUpsPrinterCombo.getSelectionIndex()));
                shell.close();
            }
        });
        // Pressing Enter triggers the save handler.
        shell.setDefaultButton(saveButton);
    }
}
