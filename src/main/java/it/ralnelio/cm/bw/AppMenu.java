/*
 * Builds the SWT menu bar for a shell, with File and Help menus filled from caller-supplied
 * MenuAction lists plus fixed entries for settings, exit, license and about. createMenuBar reuses
 * the display's own menu bar when one exists and otherwise creates a bar for the shell, then calls
 * populateAppMenuItems. A static flag keeps a shared display bar from being filled more than once.
 * On Cocoa, about and preferences are hooked to the existing system menu items, so those entries
 * and Exit are left out of File and Help. A dispose listener frees the shell's own bar and
 * disposes the display when the last shell closes.
 */
package it.ralnelio.cm.bw;

import it.ralnelio.cm.platform.AboutDialog;
import it.ralnelio.cm.platform.LicenseDialog;
import it.ralnelio.cm.platform.MenuAction;
import it.ralnelio.cm.platform.MenuSeparator;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

final class AppMenu {
    /**
     * Static, so shared by every shell in the JVM; once a display-level bar is populated, later
     * calls skip it so its File and Help menus are not added twice.
     */
    private static boolean createdScreenMenuBar = false;

    /**
     * Returns the bar the shell uses; a new dispose listener is added on every call, and null
     * action lists give only the fixed entries.
     */
    public static Menu createMenuBar(Shell shell, List<MenuAction> fileActions, List<MenuAction> helpActions) {
        Display display = Display.getDefault();
        // Get or create the menu bar
        Menu menuBar = display.getMenuBar();

        // Captured before menuBar is reassigned, because populating, attaching and cleanup all
        // depend on whether the bar came from the display.
        boolean hasAppMenuBar = menuBar != null;

        if (menuBar == null) {
            menuBar = new Menu(shell, SWT.BAR);
        }

        // A bar created here is new and empty, so it is always populated; a display bar is
        // populated only on the first call. For example, with two shells on a display that has a
        // bar, the first call fills it and the second skips.
        if (!createdScreenMenuBar || !hasAppMenuBar) {
            // Populate menu bar
            populateAppMenuItems(display, menuBar, fileActions, helpActions);

            if (!hasAppMenuBar) {
                // Only a bar created here is attached, since the display bar is not owned by this
                // shell.
                shell.setMenuBar(menuBar);
            }

            createdScreenMenuBar = true;
        }

        // Clean up menu bar and display when the shell is disposed
        shell.addDisposeListener(e -> {
            // Cleanup runs only when there is no display-wide bar; a shared bar is left alone.
            if (e.display.getMenuBar() == null) {
                if (shell.getMenuBar() != null) {
                    shell.getMenuBar().dispose();
                }
                Shell[] shells = e.display.getShells();
                // The display is disposed only when the closing shell is the sole remaining one;
                // with other shells still open it stays alive.
                if (shells.length == 1 && shells[0] == shell) {
                    if (!e.display.isDisposed()) {
                        e.display.dispose();
                    }
                }
            }
        });

        return menuBar;
    }

    private static void populateAppMenuItems(Display display, Menu menuBar, List<MenuAction> fileActions, List<MenuAction> helpActions) {
        // Check if running on Cocoa
        boolean isCocoa = SWT.getPlatform().equals("cocoa");

        if (isCocoa) {
            Menu menu = display.getSystemMenu();
            if (menu != null) {
                for (MenuItem item : menu.getItems()) {
                    // Items are matched by a text prefix from the resource strings, so the hook
                    // works only when those strings agree with the system menu labels.
                    if (item.getText().startsWith(App.getString("menu.cocoa.about"))) {
                        item.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent event) {
                                AboutDialog dialog = new AboutDialog(event.display.getActiveShell(), App.getIcon(),
                                        App.getName());
                                dialog.open();
                            }
                        });
                    } else if (item.getText().startsWith(App.getString("menu.cocoa.preferences"))) {
                        item.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent event) {
                                PreferencesDialog dlg = new PreferencesDialog(event.display.getActiveShell());
                                dlg.open();
                            }
                        });
                    }
                }
            }
        }

        // File menu header
        MenuItem fileMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
        fileMenuHeader.setText(App.getString("menu.file.header"));

        Menu fileMenu = new Menu(menuBar);
        fileMenuHeader.setMenu(fileMenu);

        // Off Cocoa, Settings with MOD1+',' stands in for the system menu's preferences item.
        if (!isCocoa) {
            // Settings
            MenuItem settings = new MenuItem(fileMenu, SWT.PUSH);
            settings.setText(App.getString("menu.file.settings"));
            settings.setAccelerator(SWT.MOD1 | ',');
            settings.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    PreferencesDialog dlg = new PreferencesDialog(event.display.getActiveShell());
                    dlg.open();
                }
            });
        }

        if (fileActions != null) {
            for (MenuAction action : fileActions) {
                // A separator entry only adds a divider; its text, accelerator and listener are
                // never read.
                if (action instanceof MenuSeparator) {
                    new MenuItem(fileMenu, SWT.SEPARATOR);
                    continue;
                }

                MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
                item.setText(action.getText());
                // An accelerator of zero or below means the item gets no shortcut.
                if (action.getAccelerator() > 0) {
                    item.setAccelerator(action.getAccelerator());
                }
                // The action itself is the listener, so its own handler runs when the item is
                // chosen.
                item.addSelectionListener(action);
            }
        }

        if (!isCocoa) {
            new MenuItem(fileMenu, SWT.SEPARATOR);

            // Exit
            MenuItem exit = new MenuItem(fileMenu, SWT.PUSH);
            exit.setText(App.getString("menu.file.exit"));
            exit.setAccelerator(SWT.MOD1 | 'Q');
            exit.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    // Disposing the shell fires the dispose listener from createMenuBar, which may
                    // dispose the display too.
                    if (!menuBar.getShell().isDisposed()) {
                        menuBar.getShell().dispose();
                    }
                }
            });
        }

        // Help menu header
        MenuItem helpMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
        helpMenuHeader.setText(App.getString("menu.help.header"));

        Menu helpMenu = new Menu(menuBar);
        helpMenuHeader.setMenu(helpMenu);

        if (helpActions != null) {
            for (MenuAction action : helpActions) {
                if (action instanceof MenuSeparator) {
                    new MenuItem(helpMenu, SWT.SEPARATOR);
                    continue;
                }

                MenuItem item = new MenuItem(helpMenu, SWT.PUSH);
                item.setText(action.getText());
                if (action.getAccelerator() > 0) {
                    item.setAccelerator(action.getAccelerator());
                }
                item.addSelectionListener(action);
            }
        }

        // Always added, so License is set apart from the caller's items even when the help list is
        // null or empty.
        new MenuItem(helpMenu, SWT.SEPARATOR);

        // License
        MenuItem license = new MenuItem(helpMenu, SWT.PUSH);
        license.setText(App.getString("menu.help.license"));
        license.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                LicenseDialog dialog = new LicenseDialog(event.display.getActiveShell(), App.getIcon());
                dialog.open();
            }
        });

        // On Cocoa, About is hooked to the system menu above instead.
        if (!isCocoa) {
            // About
            MenuItem about = new MenuItem(helpMenu, SWT.PUSH);
            about.setText(App.getString("menu.help.about"));
            about.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    AboutDialog dialog = new AboutDialog(event.display.getActiveShell(), App.getIcon(),
                            App.getName());
                    dialog.open();
                }
            });
        }
    }
}
