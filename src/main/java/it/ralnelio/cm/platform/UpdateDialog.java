/*
 * Modal window announcing a new version. It shows a header naming the app, the version in bold, a
 * heading for changes, a scrolling read-only text area sized from the screen DPI, and a line whose
 * placeholder part is styled as a link. open() builds the widgets, makes closing dispose the
 * shell, then packs and shows it without waiting for it to close. A mouse press on the link line
 * opens the URL with the platform's program launcher.
 */
package it.ralnelio.cm.platform;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public final class UpdateDialog extends Dialog
{
    private final Image  icon;
    private final String appName;
    private final String versionText;
    private final String descrText;
    private final String linkUrl;
    /**
     * Created by createContents, so it is null until open() runs.
     */
    private Shell        shell;

    public UpdateDialog(final Shell parent, final Image icon, final String appName, final String version, final String description, final String url)
    {
        super(parent);
        this.icon = icon;
        this.appName = appName;
        this.versionText = version;
        this.descrText = description;
        this.linkUrl = url;
    }

    public void open()
    {
        createContents();
        // Closing disposes the shell along with its widgets; open() returns at once, so the caller
        // does not block.
        shell.addListener(SWT.Close, e -> shell.dispose());
        shell.pack();
        shell.open();
    }

    private void createContents()
    {
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open.
        shell = new Shell(getParent(), SWT.CLOSE | SWT.MIN | SWT.APPLICATION_MODAL);
        shell.setText(PlatformUtil.getString("update.title"));
        shell.setImage(icon);
        shell.setMinimumSize(new Point(640, 480));

        final StyleRange linkStyle = new StyleRange();
        linkStyle.underline = true;
        linkStyle.underlineStyle = SWT.UNDERLINE_LINK;

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        shell.setLayout(gridLayout);

        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        Label header = new Label(shell, SWT.NONE);
        header.setText(PlatformUtil.getString("update.header", appName));
        header.setLayoutData(gridData);

        gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        Label version = new Label(shell, SWT.NONE);
        version.setText(versionText);
        // The bold font copies name and height from the label's first FontData and adds SWT.BOLD
        // to its style; it is handed to SWTGraphicUtil.addDisposer with the shell.
        final FontData fontData = version.getFont().getFontData()[0];
        final Font font = new Font(shell.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
        SWTGraphicUtil.addDisposer(shell, font);
        version.setFont(font);
        version.setLayoutData(gridData);

        gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        Label changes = new Label(shell, SWT.NONE);
        changes.setText(PlatformUtil.getString("update.changes"));
        changes.setLayoutData(gridData);

        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessVerticalSpace = true;
        gridData.grabExcessHorizontalSpace = true;
        // These fixed hints are overwritten two lines below by the DPI-based size.
        gridData.widthHint = 640;
        gridData.heightHint = 480;
        final Point size = getDpiAwareSize();
        gridData.widthHint = size.x;
        gridData.heightHint = size.y;
        // WRAP with V_SCROLL keeps long descriptions within the width hint and scrolls them
        // vertically.
        StyledText styledText = new StyledText(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
        styledText.setMargins(5, 5, 5, 5);
        styledText.setJustify(true);
        styledText.setText(descrText);
        styledText.setAlwaysShowScrollBars(false);
        styledText.setLayoutData(gridData);

        final String textWithLink = PlatformUtil.getString("update.download");
        final String linkPlace = PlatformUtil.getString("update.downloadLinkPlaceholder");
        gridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        styledText = new StyledText(shell, SWT.READ_ONLY);
        styledText.setMargins(5, 5, 5, 5);
        styledText.setText(textWithLink);
        // The download text must contain the placeholder; the range starts at its first occurrence
        // and covers its length, so a placeholder at index 12 with length 4 underlines chars 12 to
        // 15.
        styledText.setStyleRanges(new int[] { textWithLink.indexOf(linkPlace), linkPlace.length() }, new StyleRange[] { linkStyle });
        // Any mouse press on this text opens the URL, not only a press on the underlined part.
        styledText.addListener(SWT.MouseDown, e -> Program.launch(linkUrl));
        styledText.setLayoutData(gridData);
    }

    /**
     * Uses horizontal DPI: above 180 gives 1200 by 900, above 120 up to 180 gives 800 by 600, and
     * 120 or less gives 640 by 480. At 144 dpi the area is 800 by 600.
     */
    private Point getDpiAwareSize()
    {
        // pick the text area size from the screen DPI
        final int dpi = Display.getDefault().getDPI().x;
        final int w, h;
        if (dpi > 180)
        {
            w = 1200;
            h = 900;
        }
        else if (dpi > 120)
        {
            w = 800;
            h = 600;
        }
        else
        {
            w = 640;
            h = 480;
        }
        return new Point(w, h);
    }
}
