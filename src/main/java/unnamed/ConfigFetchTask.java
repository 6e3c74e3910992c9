/*
 * Fetches the IL configuration XML over HTTP on a queue thread and passes the parsed
 * InstantLauncher to the owning RequestQueue through onConfig. The request URL is the base URL
 * plus the handset type and MIDlet version. A redirect queues a fresh task at the Location target,
 * and a 404 ends quietly. Other statuses or any exception schedule a delayed retry against the
 * unmodified base URL. The connection and stream are kept in fields so that closeStreams can
 * release them both after reading and in the finally block.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.parsers.SAXParser;

/**
 * Downloads the IL configuration on a background thread.
 */
public final class ConfigFetchTask implements Runnable {
	private HttpConnection connection;
	private InputStream input;
	private InstantLauncher il;
	/**
	 * Starts at zero; retryLater gives the next task attempt plus one.
	 */
	private int attempt;
	
	private String url;
	/** The URL as passed in, before the site id and version are appended; used for retries. */
	private String baseUrl;
	private RequestQueue owner;
	
	public ConfigFetchTask(RequestQueue owner, String baseUrl, InstantLauncher il) {
		this.owner = owner;
		url = baseUrl;
		this.baseUrl = baseUrl;
		this.il = il;
	}
	
	/**
	 * The task main execution method.
	 */
	public final void run() {
		try {
			if(!url.endsWith("/"))
				url += "/";
			url = url + il.config.handsetType + "/" + Launcher.VERSION;

			connection = (HttpConnection)Connector.open(url);
			connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX +
									 il.config.handsetType + '/' + Launcher.VERSION);

			int _code = connection.getResponseCode();
			
			if(_code == HttpConnection.HTTP_OK) {
				input = connection.openInputStream();
				ByteArrayOutputStream bytereader = new ByteArrayOutputStream();	

				byte[] data =  new byte[4 * 0x400];
				int size = 0;
				
				while((size = input.read(data)) != -1)
					bytereader.write(data, 0, size);

				// Releases the connection before parsing; the finally call then finds null fields
				// and closes nothing.
				closeStreams();
				
				ByteArrayInputStream inputstream = 
									new ByteArrayInputStream(bytereader.toByteArray());

				SAXParser parser = SaxParsers.createParser();
				ConfigXmlHandler handler = new ConfigXmlHandler();
				parser.parse(inputstream, handler);
				
				owner.onConfig(handler.instantLauncher);
			} else if(_code == HttpConnection.HTTP_MOVED_PERM || 
					  _code == HttpConnection.HTTP_MOVED_TEMP ||
					  _code == HttpConnection.HTTP_SEE_OTHER ||
					  _code == HttpConnection.HTTP_TEMP_REDIRECT) {
				/** Retrieve the redirect location from the header. */
				String redirectLocation = connection.getHeaderField("Location");
				
				// The redirected task starts again at attempt zero and appends the handset suffix
				// to the Location URL.
				if(redirectLocation != null)
					owner.runInBackground(new ConfigFetchTask(owner, redirectLocation, il));
				else
					throw new Exception("Error in redirect");
			} else if(_code != HttpConnection.HTTP_NOT_FOUND) {
				retryLater();
			} 
		} catch(Exception e) {
			retryLater();
		} finally {
			/** Close streams after my fetch task. */
			closeStreams();
		}
	}
	
	//#region Cleanup and Streams
	private void closeStreams() {
		if(input != null)
			try { input.close(); input = null; } catch(Exception e) {}
		if(connection != null)
			try { connection.close(); connection = null; } catch(Exception e) {}
		Runtime.getRuntime().gc();
	}
	//#endregion
	
	//#region Retry
	private boolean retryLater() {
		// With maxRetries 2, tasks at attempt 0, 1 and 2 each schedule another, so up to three
		// retries follow the first try; a null config stops retrying.
		if(il.config != null && attempt <= il.config.maxRetries) {
			ConfigFetchTask task = new ConfigFetchTask(owner, baseUrl, il);
			task.attempt = attempt + 1;
			// retryInterval is in seconds, so 30 becomes a 30000 ms delay.
			owner.runDelayed(task, il.config.retryInterval * 1000);
			return true;
		} else {
			return false;
		}
	}
	//#endregion
}
