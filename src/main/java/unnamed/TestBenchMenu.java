/*
 * An empty implicit list titled "IL TestBench" carrying two screen commands, Query and Log;
 * priorities 1 and 2 rank Query ahead of Log where the device orders commands.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class TestBenchMenu extends List
{
    public static final Command queryCommand = new Command("Query", Command.SCREEN, 1);
    public static final Command logCommand = new Command("Log", Command.SCREEN, 2);
	
    public TestBenchMenu()
    {
        super("IL TestBench", Choice.IMPLICIT);
        addCommand(queryCommand);
        addCommand(logCommand);
    }
}
