/*
 * Shows a one-time release-notes window whose visibility depends on a stored setting, and lets the
 * user turn it off for later launches. open() loads the settings and the notes image, builds the
 * shell through createContents(), and attaches a close handler that persists any change and frees
 * the image. The checkbox listener and the close handler share the settings object and the
 * settingsUpdated flag. createContents() must run before the shell is used, since it assigns the
 * shell field.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for showing release notes.
 */
final class NotesDialog extends Dialog {

    /**
     * Our logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NotesDialog.class);
    
    /**
     * The notes image.
     */
    private Image notesImage;

    /**
     * The app settings.
     */
    private Settings settings;

    /**
     * Store if we must store settings.
     */
    private boolean settingsUpdated = false;

    /**
     * The dialog shell.
     */
    private Shell shell;

    /**
     * Creates a new dialog.
     * 
     * @param parent
     *            the parent shell
     */
    NotesDialog(final Shell parent) {
        super(parent);
    }

    /**
     * Opens up this dialog.
     */
    public void open() {
        // Loads settings.
        try {
            // Settings are read again on every open; if the constructor throws, settings stays
            // null and the check below skips the whole dialog.
            settings = new Settings();
        } catch (Exception ex) {
            NotesDialog.logger.error("Error loading settings.", ex);
        }

        if (settings != null && settings.isShowReleaseNotes()) {
            // Loads image resource.
            try {
                // A load failure is logged only at debug level and leaves notesImage null, so the
                // dialog silently does not appear.
                notesImage = SWTGraphicUtil.createDpiAwareImageFromFile("resources/notes.png");               
            } catch (Exception ex) {
                NotesDialog.logger.debug("Error loading notes resource.", ex);
            }
            
            // Without the notes image the dialog is not shown.
            if (notesImage != null) {
                createContents();
                
                if (shell == null) {
                    return;
                }

                // Saving happens only on close and only if the checkbox was clicked at least once.
                // The image is disposed by hand because the label displaying it does not own it.
                shell.addListener(SWT.Close, e -> {
                    // Store settings if updated.
                    if (settings != null && settingsUpdated) {
                        try {
                            settings.save();
                        } catch (Exception ex) {
                            NotesDialog.logger.warn("Error saving settings.", ex);
                        }
                    }
                    
                    SWTGraphicUtil.safeDispose(notesImage);                    
                    shell.dispose();
                });
                
                // pack() sizes the window to the image and buttons. open() does not run an event
                // loop, so this method returns at once and the caller's loop drives the dialog.
                shell.pack();
                shell.open();
            }
        }
    }

    /**
     * Creates the dialog contents.
     */
    private void createContents() {
        // APPLICATION_MODAL blocks input to the application's other windows; the style has no
        // resize or maximize flag.
        shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.MIN);
        shell.setText(App.getString("notes.title"));
        shell.setImage(App.getIcon());
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        shell.setLayout(gridLayout);
        GridData gridData = new GridData();
        // The image spans both grid columns, so the checkbox and the link button share the second
        // row.
        gridData.horizontalSpan = 2;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        Label notesLabel = new Label(shell, SWT.NONE);
        notesLabel.setImage(notesImage);
        notesLabel.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
        Button hideCheck = new Button(shell, SWT.CHECK);
        hideCheck.setText(App.getString("notes.hide"));
        // Starts unchecked because the dialog is only shown when release notes are enabled.
        hideCheck.setSelection(false);
        hideCheck.setLayoutData(gridData);
        hideCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (settings != null) {
                    // The value is inverted: checking stores showReleaseNotes=false. Unchecking
                    // again stores true, but settingsUpdated stays true, so the save still runs.
                    settings.setShowReleaseNotes(!hideCheck.getSelection());
                    settingsUpdated  = true;                        
                }
            }
        });
        
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        Button moreButton = new Button(shell, SWT.PUSH);
        moreButton.setText(App.getString("notes.more"));
        moreButton.setLayoutData(gridData);
        moreButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Hands the localized link string to the desktop's default handler.
                Program.launch(App.getString("notes.moreLink"));
            }
        });
        
    }
}
