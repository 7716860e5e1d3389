package it.ralnelio.cm.platform;

/**
 * A separator line between menu items.
 */
public class MenuSeparator extends MenuAction
{
    public MenuSeparator()
    {
        super(null);
    }
}
