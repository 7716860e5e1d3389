package it.ralnelio.cm.platform;

import org.eclipse.swt.events.SelectionAdapter;

/**
 * A menu item the application menus build: its text, its accelerator and, as a selection
 * listener, what it does.
 */
public class MenuAction extends SelectionAdapter
{
    private final String text;
    private final int    accelerator;

    public MenuAction(final String text)
    {
        this(text, 0);
    }

    public MenuAction(final String text, final int accelerator)
    {
        this.text = text;
        this.accelerator = accelerator;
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
        return accelerator;
    }
}
