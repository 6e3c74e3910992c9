package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Singleton class that represents the TextBox for viewing the 
 * last message.
 */
public final class LastMessageBox extends TextBox {
	/**
	 * Shared Back command; command listeners can compare against this instance.
	 */
	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	/** The singleton instance. */
	public static final LastMessageBox instance = new LastMessageBox();

	/** Private constructor; use singleton LastMessageBox.instance property. */
	private LastMessageBox() {
		// Text beyond 1000 characters cannot be set on this box.
		super("Last Message", "", 1000, TextField.ANY);

		addCommand(backCommand);
	}
}
