package it.ralnelio.cm.platform;

import org.eclipse.swt.events.SelectionAdapter;

/**
 * A menu item the application menus build: its text, its accelerator and, as a selection
 * listener, what it does.
 */
public class MenuAction extends SelectionAdapter
{
    private final String text;

    public MenuAction(final String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    /**
     * The SWT accelerator of the item; 0 or less means none.
     */
    public int getAccelerator()
    {
        return 0;
    }
}
