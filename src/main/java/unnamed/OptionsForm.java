package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * The OptionsForm class.  A simple form with fields for the URL and the
 * interval to hit it. Contains a setter and getter for each.
 */
public final class OptionsForm extends Form {
	private TextField urlField;
	private TextField intervalField;
	
	public OptionsForm() {
		super("Options");
		
		buildForm();
	}
	
	/** Initializes the form fields. */
	private void buildForm() {
		// The URL field holds up to 200 characters and starts with a placeholder address.
		urlField = new TextField("HB URL", "http://www.somewhere.com", 200, TextField.URL);
		urlField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		// A maximum of 7 digits keeps the interval small enough to parse into an int.
		intervalField = new TextField("HB interval", "", 7, TextField.NUMERIC);
		intervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		
		append(urlField);
		append(intervalField);
	}
	
	/**
	 * Retrieves the URL string.
	 * @return The URL string.
	 */
	public final String getUrl() {
		// Returned exactly as typed; nothing is validated here.
		return urlField.getString();
	}
	
	/**
	 * Retrieves the interval string.
	 * @return The interval string.
	 */
	public final String getInterval() {
		// May be empty, so callers that parse it must handle "" themselves.
		return intervalField.getString();
	}
	
	/**
	 * Sets the URL string.
	 * @param url The new URL string.
	 */
	public final void setUrl(String url) {
		urlField.setString(url);
	}
	
	/**
	 * Sets the interval string.
	 * @param interval The new interval.
	 */
	public final void setInterval(int interval) {
		intervalField.setString(Integer.toString(interval));
	}
}
