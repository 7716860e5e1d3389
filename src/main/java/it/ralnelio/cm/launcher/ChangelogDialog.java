/*
 * Shows a resizable window with a fixed header, the version in bold, a label and the description
 * in a read-only wrapping text area sized for the screen DPI. open builds and shows the shell
 * without running its own event loop, so it returns at once and the window lives on the caller's
 * loop.
 */
package it.ralnelio.cm.launcher;

import it.ralnelio.cm.platform.SWTGraphicUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

final class ChangelogDialog extends Dialog  {

  private Shell shell;
  private final String versionText;
  private final String descrText;

  ChangelogDialog(Shell parent, String version, String description) {
    super(parent, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
    this.versionText = version;
    this.descrText = description;
  }


  public void open() {
    createContents();
    shell.addListener(SWT.Close, e -> shell.dispose());
    // pack sizes the shell from the text area's hints, never below the 640 x 480 minimum set in
    // createContents.
    shell.pack();
    shell.open();
  }

  private void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setMinimumSize(new Point(640,480));
    shell.setText(App.getString("changelog.title"));  //$NON-NLS-1$
    shell.setImage(App.getIcon());

    final StyleRange linkStyle = new StyleRange();
    linkStyle.underline = true;
    linkStyle.underlineStyle = SWT.UNDERLINE_LINK;

    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    shell.setLayout(gridLayout);

    GridData gridData = new GridData();
    Label header = new Label(shell, SWT.NONE);
    header.setText(App.getString("changelog.header", App.getString("app.name")));  //$NON-NLS-1$ //$NON-NLS-2$
    header.setLayoutData(gridData);

    gridData = new GridData();
    Label version = new Label(shell, SWT.NONE);
    version.setText(versionText);
    FontData fontData = version.getFont().getFontData()[0];
    // The bold font is built from the label's current font with SWT.BOLD added, and is handed to
    // SWTGraphicUtil.addDisposer with the shell because an SWT Font is an OS resource that its
    // creator has to dispose.
    Font font = new Font(shell.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
    SWTGraphicUtil.addDisposer(shell, font);
    version.setFont(font);
    version.setLayoutData(gridData);
    
    gridData = new GridData();
    Label changes = new Label(shell, SWT.NONE);
    changes.setText(App.getString("changelog.changes"));  //$NON-NLS-1$
    changes.setLayoutData(gridData);

    gridData = new GridData();
    gridData.grabExcessVerticalSpace = true;
    gridData.grabExcessHorizontalSpace = true;
    gridData.widthHint = 640;
    gridData.heightHint = 480;

    // The DPI-based size replaces the 640 x 480 hints set just above.
    Point size = getDpiAwareSize();
    gridData.widthHint = size.x;
    gridData.heightHint = size.y;

    StyledText styledText = new StyledText(shell,
        SWT.WRAP | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL);
    styledText.setMargins(5, 5, 5, 5);
    styledText.setJustify(true);
    styledText.setText(descrText);
    styledText.setAlwaysShowScrollBars(false);
    styledText.setLayoutData(gridData);
  }

  /**
   * Picks the text area's preferred size from the horizontal screen DPI: above 180 gives 1200 x
   * 900, above 120 gives 800 x 600, and anything else gives 640 x 480, so 144 DPI yields 800 x
   * 600.
   */
  private Point getDpiAwareSize() {
    int dpi = Display.getDefault().getDPI().x;
    int w, h;
    if (dpi > 180) {
      w = 1200;
      h = 900;
    } else if (dpi > 120) {
      w = 800;
      h = 600;
    } else {
      w = 640;
      h = 480;
    }
    return new Point(w, h);
  }

}
