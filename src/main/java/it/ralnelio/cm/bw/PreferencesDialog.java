package it.ralnelio.cm.bw;

import com.github.sarxos.webcam.Webcam;

import it.ralnelio.cm.platform.AppContext;
import it.ralnelio.cm.platform.SWTGraphicUtil;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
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

/**
 * Preferences dialog.
 *
 */
final class PreferencesDialog extends Dialog {

  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(PreferencesDialog.class);

  /**
   * The list of available printer names. The first value is always blank.
   */
  private final String[] printerNames;

  /**
   * The list of available webcam names. The first value is always blank.
   */
  private final String[] webcamNames;

  /**
   * Creates a new dialog box.
   *
   * @param parent The parent window.
   */
  PreferencesDialog(final Shell parent) {
    // Application-modal, so the parent window takes no input until this shell is disposed.
    super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);

    // Collect printer names
    final PrinterData[] printerList = Printer.getPrinterList();
    // Slot 0 is the blank entry that means no printer, so printer i sits at index i + 1. With two
    // printers the array has three entries. A null list still yields the single blank entry.
    printerNames = new String[printerList != null ? printerList.length + 1 : 1];
    printerNames[0] = "";
    if (printerList != null) {
      for (int i = 0; i < printerList.length; i++) {
        printerNames[i + 1] = printerList[i].name;
      }
    }

    // Collect webcam names
    final List<Webcam> webcamList = AppContext.getWebcams();
    // Same layout as the printer names: blank at index 0, webcam i at index i + 1.
    webcamNames = new String[webcamList != null ? webcamList.size() + 1 : 1];
    webcamNames[0] = "";
    if (webcamList != null) {
      for (int i = 0; i < webcamList.size(); i++) {
        webcamNames[i + 1] = webcamList.get(i).getName();
      }
    }
  }

  /**
   * Gets the printer name at the specified index position. If the specified index is out of range,
   * this method returns an empty string.
   *
   * @param index The index position.
   * @return The printer name at the specified index position. If the specified index is out of
   *         range, this method returns an empty string.
   */
  private String printerName(int index) {
    // Combo.getSelectionIndex() returns -1 when nothing is selected. That maps to "", the same
    // value as choosing the blank entry.
    return index >= 0 && index < printerNames.length ? printerNames[index] : "";
  }

  /**
   * Gets the index of a printer name in the list of printer names. If the printer name is not in
   * the list, the method returns -1.
   *
   * @param name The printer name.
   * @return The index of the printer name. If the printer name is not in the list, the method
   *         returns -1.
   */
  private int printerIndex(String name) {
    // Null or empty names return -1 and never match the blank entry at index 0, so the combo is
    // left with no selection. Matching ignores case, and the first match wins if two printers
    // share a name.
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
   * Gets the webcam name at the specified index position. If the specified index is out of range,
   * this method returns an empty string.
   *
   * @param index The index position.
   * @return The webcam name at the specified index position. If the specified index is out of
   *         range, this method returns an empty string.
   */
  private String webcamName(int index) {
    // An out-of-range index, including -1 for no selection, yields an empty name.
    return index >= 0 && index < webcamNames.length ? webcamNames[index] : "";
  }

  /**
   * Gets the index of a webcam name in the list of webcam names. If the webcam name is not in the
   * list, the method returns -1.
   *
   * @param name The webcam name.
   * @return The index of the webcam name. If the webcam name is not in the list, the method returns
   *         -1.
   */
  private int webcamIndex(String name) {
    // As with printers, an empty stored name matches nothing and leaves the combo unselected.
    if (name != null && !name.isEmpty()) {
      for (int i = 0; i < webcamNames.length; i++) {
        if (name.equalsIgnoreCase(webcamNames[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Opens the dialog box. The method blocks until the dialog is closed.
   */
  public void open() {
    final Settings settings;
    // Settings are loaded before any widget is built. If the file cannot be read, the dialog is
    // not shown at all.
    try {
      settings = new Settings();
    } catch (final Exception ex) {
      logger.warn("Error loading settings.", ex);
      BrowserUtil.showError("dlg.error.loadSettingsMsg");
      return;
    }

    // Constructs the dialog.
    final Shell shell = new Shell(getParent(), getStyle());
    shell.setText(App.getString("preferences.title"));
    shell.setImage(App.getIcon());
    shell.setMinimumSize(450, 250);

    // Creates the contents.
    createContents(shell, settings);

    // Shows the dialog.
    shell.pack();
    // The shell is sized by pack() before it is shown, then laid out again once visible.
    shell.open();
    shell.layout();

    // Waits for the dialog to be closed.
    final Display display = getParent().getDisplay();
    // This is a local event loop: open() blocks here until either button or the window trim closes
    // the shell.
    while (!shell.isDisposed()) {
      if (display != null) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
    }

    // Saves the settings
    try {
      // This line is reached on every close, cancel included. Cancel sets no value, but the
      // getters used while building the form may have added missing elements, and those are
      // written too.
      settings.save();
    } catch (final Exception ex) {
      logger.warn("Error saving settings.", ex);
      // The error box is queued instead of shown directly, so it appears on a later pass of the
      // event loop after this method has returned.
      Display.getDefault().asyncExec(() -> BrowserUtil.showError("dlg.error.saveSettingsMsg"));
    }
  }

  /**
   * Creates all the contents of the dialog.
   *
   * @param shell The parent window.
   * @param settings The settings.
   */
  private void createContents(final Shell shell, final Settings settings) {
    // Two equal columns, and every row below spans both, so the grid acts as a single column.
    shell.setLayout(new GridLayout(2, true));

    // 0. Constructs the label of the ticket printer combo box
    final Label ticketPrinterLabel = new Label(shell, SWT.NONE);
    ticketPrinterLabel.setText(App.getString("preferences.ticketPrinterLabel"));
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    ticketPrinterLabel.setLayoutData(gridData);

    // 1. Constructs the ticket printer combo box.
    final Combo ticketPrinterCombo = new Combo(shell, SWT.READ_ONLY);
    ticketPrinterCombo.setItems(printerNames);
    // A stored name that matches no installed printer leaves the combo unselected, and saving then
    // stores an empty name.
    final int ticketPrinterIndex = printerIndex(settings.getTicketPrinterName());
    if (ticketPrinterIndex >= 0) {
      ticketPrinterCombo.select(ticketPrinterIndex);
    }
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    ticketPrinterCombo.setLayoutData(gridData);

    // 2. Constructs the label of the webcam combo box
    final Label webcamLabel = new Label(shell, SWT.NONE);
    webcamLabel.setText(App.getString("preferences.webcamLabel"));
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    webcamLabel.setLayoutData(gridData);

    // 3. Constructs the webcam combo box.
    final Combo webcamCombo = new Combo(shell, SWT.READ_ONLY);
    webcamCombo.setItems(webcamNames);
    final int webcamIndex = webcamIndex(settings.getWebcamName());
    if (webcamIndex >= 0) {
      webcamCombo.select(webcamIndex);
    }
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    webcamCombo.setLayoutData(gridData);

    // 4. Constructs the label of the html engine radio buttons
    final Label engineLabel = new Label(shell, SWT.NONE);
    engineLabel.setText(App.getString("preferences.engineLabel"));
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    engineLabel.setLayoutData(gridData);

    // 5. Constructs the html engine radio button composite.
    final Composite enginePane = new Composite(shell, SWT.NONE);
    final FillLayout enginePaneLayout = new FillLayout(SWT.HORIZONTAL);
    enginePaneLayout.spacing = 5;
    enginePane.setLayout(enginePaneLayout);
    gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    gridData.horizontalIndent = 5;
    enginePane.setLayoutData(gridData);

    // 6. Constructs the Mozilla radio button.
    final Button mozillaRadio = new Button(enginePane, SWT.RADIO);
    mozillaRadio.setText(App.getString("htmlEngine.mozilla"));

    // 7. Constructs the Webkit radio button
    final Button webkitRadio = new Button(enginePane, SWT.RADIO);
    webkitRadio.setText(App.getString("htmlEngine.webkit"));

    // 8. Constructs the help label
    final Label engineWarningLabel = new Label(shell, SWT.NONE);
    // Creates a special font
    final FontData[] fontData = engineWarningLabel.getFont().getFontData();
    if (fontData.length > 0) {
      // Two points smaller and italic; a 9-point system font gives 7 points.
      fontData[0].setHeight(fontData[0].getHeight() - 2);
      fontData[0].setStyle(SWT.ITALIC);
      // The font is created here, so it must be disposed. The disposer frees it when the label is
      // disposed.
      final Font warningFont = new Font(shell.getDisplay(), fontData[0]);
      engineWarningLabel.setFont(warningFont);
      SWTGraphicUtil.addDisposer(engineWarningLabel, warningFont);
    }
    // Sets the help text
    final Color warningColor = shell.getDisplay().getSystemColor(SWT.COLOR_RED);
    engineWarningLabel.setForeground(warningColor);
    engineWarningLabel.setText(App.getString("preferences.engineWarningLabel"));
    gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalIndent = 5;
    gridData.horizontalSpan = 2;
    engineWarningLabel.setLayoutData(gridData);

    // 9. Restores the value from the settings
    if (settings.isWebKitEnabled()) {
      webkitRadio.setSelection(true);
    } else {
      mozillaRadio.setSelection(true);
    }

    // 10. Constructs the filler composite
    final Composite filler = new Composite(shell, SWT.NONE);
    // The filler grabs spare space in both directions, so the button row stays at the bottom right
    // when the dialog is resized.
    filler.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 2, 1));

    // 11. Constructs the button pane.
    final Composite buttonPane = new Composite(shell, SWT.NONE);
    final RowLayout buttonPaneLayout = new RowLayout(SWT.HORIZONTAL);
    buttonPaneLayout.spacing = 5;
    buttonPaneLayout.marginTop = 0;
    buttonPaneLayout.marginRight = 0;
    buttonPaneLayout.marginLeft = 0;
    buttonPaneLayout.marginBottom = 0;
    buttonPane.setLayout(buttonPaneLayout);
    buttonPane.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));

    // 12. Constructs the cancel button.
    final Button cancelButton = new Button(buttonPane, SWT.PUSH);
    cancelButton.setText(App.getString("button.cancel"));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        shell.close();
      }
    });

    // 13. Constructs the save button.
    final Button saveButton = new Button(buttonPane, SWT.PUSH);
    saveButton.setText(App.getString("button.save"));
    // Values are copied into the settings before close() disposes the widgets. The file itself is
    // written by open() after its loop ends.
    saveButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Saves the printer and webcam names and the html engine
        settings.setTicketPrinterName(printerName(ticketPrinterCombo.getSelectionIndex()));
        settings.setWebcamName(webcamName(webcamCombo.getSelectionIndex()));
        settings.setWebKitEnabled(webkitRadio.getSelection());
        // Closes the window
        shell.close();
      }
    });

    // Enter in the dialog triggers save, not cancel.
    shell.setDefaultButton(saveButton);
  }
}
