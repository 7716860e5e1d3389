/*
 * Builds the File and Help menus for a shell from caller-supplied actions, plus fixed Settings,
 * Exit, License and About items. When the display already has a screen-wide menu bar, that bar is
 * filled once and shared; otherwise each shell gets its own bar. On Cocoa, About and Preferences
 * attach to the system application menu, so File gets no Settings or Exit item and Help gets no
 * About item. A dispose listener on each shell frees its bar and disposes the display when the
 * last shell closes, which ends the event loop in App.main.
 */
package it.ralnelio.cm.launcher;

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
   * Shared across all calls so a screen-wide menu bar is populated only once.
   */
  private static boolean createdScreenMenuBar = false;

  static Menu createMenuBar(Shell shell,
      List<MenuAction> fileActions,
      List<MenuAction> helpActions) {
    Display display = Display.getDefault();

    Menu menuBar = display.getMenuBar();
    boolean hasAppMenuBar = menuBar != null;
    if (menuBar == null)
      menuBar = new Menu(shell, SWT.BAR);

    // Fills the bar when it is a new per-shell bar or when the shared bar has not been filled yet.
    if (!createdScreenMenuBar || !hasAppMenuBar) {
      populateAppMenuItems(display, menuBar, fileActions, helpActions);

      if (!hasAppMenuBar)
        shell.setMenuBar(menuBar);
      createdScreenMenuBar = true;
    }

    // Acts only for per-shell bars: the bar is disposed with the shell, and when the disposed
    // shell is the only one left the display is disposed too.
    shell.addDisposeListener(e -> {
      if (e.display.getMenuBar() == null) {
        if (shell.getMenuBar() != null)
          shell.getMenuBar().dispose();

        Shell[] shells = e.display.getShells();
        if (shells.length == 1 && shells[0] == shell
            && !e.display.isDisposed()) {
          e.display.dispose();
        }
      }
    });

    return menuBar;
  }

  private static void populateAppMenuItems(final Display display,
      final Menu menuBar,
      final List<MenuAction> fileActions,
      final List<MenuAction> helpActions) {
    final boolean isCocoa = SWT.getPlatform().equals("cocoa"); //$NON-NLS-1$

    if (isCocoa) {
      final Menu menu = display.getSystemMenu();
      if (menu != null) {
        // System menu items are matched by their localized text prefix, so the menu.cocoa keys
        // must match the texts the platform shows.
        for (final MenuItem item : menu.getItems()) {
          if (item.getText().startsWith(
              App.getString("menu.cocoa.about"))) { //$NON-NLS-1$
            item.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(final SelectionEvent event) {
                (new AboutDialog(event.display.getActiveShell(),
                    App.getIcon(),
                    App.getString("app.name"))).open(); //$NON-NLS-1$
              }
            });
          } else if (item.getText().startsWith(
              App.getString("menu.cocoa.preferences"))) { //$NON-NLS-1$
            item.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(final SelectionEvent event) {
                (new PreferencesDialog(
                    event.display.getActiveShell())).open();
              }
            });
          }
        }
      }

    }

    final MenuItem fileMenuHeader = new MenuItem(menuBar,
        SWT.CASCADE);
    fileMenuHeader
        .setText(App.getString("menu.file.header")); //$NON-NLS-1$
    final Menu fileMenu = new Menu(menuBar);
    fileMenuHeader.setMenu(fileMenu);

    if (!isCocoa) {
      MenuItem settings = new MenuItem(fileMenu, SWT.PUSH);
      settings.setText(App.getString("menu.file.settings")); //$NON-NLS-1$
      // MOD1 is Command on macOS and Ctrl elsewhere; since this item exists only off Cocoa, it
      // gives Ctrl+comma.
      settings.setAccelerator(SWT.MOD1 + ',');
      settings.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent event) {
          (new PreferencesDialog(
              event.display.getActiveShell())).open();
        }
      });
    }

    // A null list adds nothing. A MenuSeparator becomes a separator, and any other action becomes
    // a push item with itself as the listener and with an accelerator only when that value is
    // positive.
    if (fileActions != null) {
      for (MenuAction action : fileActions) {
        if (action instanceof MenuSeparator) {
          new MenuItem(fileMenu, SWT.SEPARATOR);
        } else {
          MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
          item.setText(action.getText());
          if (action.getAccelerator() > 0)
            item.setAccelerator(action.getAccelerator());
          item.addSelectionListener(action);
        }
      }
    }

    if (!isCocoa) {
      new MenuItem(fileMenu, SWT.SEPARATOR);

      MenuItem exit = new MenuItem(fileMenu, SWT.PUSH);
      exit.setText(App.getString("menu.file.exit")); //$NON-NLS-1$
      exit.setAccelerator(SWT.MOD1 + 'Q');
      exit.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent event) {
          // Confirming disposes the shell that owns the bar, which lets its dispose listener close
          // the display; declining sets doit to false.
          if (LauncherUtil.confirmExit()) {
            if (!menuBar.getShell().isDisposed())
              menuBar.getShell().dispose();
          } else {
            event.doit = false;
          }
        }
      });
    }

    MenuItem helpMenuHeader = new MenuItem(menuBar,
        SWT.CASCADE);
    helpMenuHeader.setText(App.getString("menu.help.header")); //$NON-NLS-1$
    final Menu helpMenu = new Menu(menuBar);
    helpMenuHeader.setMenu(helpMenu);

    if (helpActions != null) {
      for (MenuAction action : helpActions) {
        if (action instanceof MenuSeparator) {
          new MenuItem(helpMenu, SWT.SEPARATOR);
        } else {
          MenuItem item = new MenuItem(helpMenu, SWT.PUSH);
          item.setText(action.getText());
          if (action.getAccelerator() > 0)
            item.setAccelerator(action.getAccelerator());
          item.addSelectionListener(action);
        }
      }
    }

    new MenuItem(helpMenu, SWT.SEPARATOR);

    MenuItem license = new MenuItem(helpMenu, SWT.PUSH);
    license.setText(App.getString("menu.help.license")); //$NON-NLS-1$
    license.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent event) {
        (new LicenseDialog(event.display.getActiveShell(),
            App.getIcon())).open();
      }
    });

    // About is added here only off Cocoa, because on Cocoa it is reached from the system menu
    // hooked above.
    if (!isCocoa) {
      MenuItem about = new MenuItem(helpMenu, SWT.PUSH);
      about.setText(App.getString("menu.help.about")); //$NON-NLS-1$
      about.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(final SelectionEvent event) {
          (new AboutDialog(event.display.getActiveShell(),
              App.getIcon(),
              App.getString("app.name"))).open(); //$NON-NLS-1$
        }
      });
    }
  }

}
