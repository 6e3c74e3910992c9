package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Generates and posts a message to the server on a background thread.
 */
public final class PostRequestTask implements Runnable {
	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;
	private InstantLauncher il;
	private String overrideUrl;
	private RequestQueue owner;
	/**
	 * Counts from 1; retryLater stops once attempt reaches config.maxRetries, so maxRetries of 3
	 * allows three tries in total.
	 */
	public int attempt = 1;
	
	/**
	 * Constructor.
	 * @param owner The submitter queue.
	 * @param il The IL to request for.
	 */
	public PostRequestTask(RequestQueue owner, InstantLauncher il) {
		this(owner, il, null);
	}
	
	/**
	 * Private constructor that creates a redirect task.
	 * @param owner The submitter queue.
	 * @param il The IL to request for.
	 * @param overrideUrl The request URL.  Used when following redirects;
	 */
	private PostRequestTask(RequestQueue owner, InstantLauncher il, String overrideUrl) {
		this.owner = owner;
		this.il = il;
		this.overrideUrl = overrideUrl;
	}

	/**
	 * The task main execution method.
	 */
	public final void run() {
		try {	
			// A redirect target is used exactly as given; only the base URL gets the site id,
			// version and path appended.
			String newTeaserUrl = overrideUrl == null ? il.config.heartbeatUrl : overrideUrl;

			if(overrideUrl == null ) {
				/** If baseUrl does not end in '/' add it */			
				if(!newTeaserUrl.endsWith("/")) {
					newTeaserUrl += "/";
				}
				newTeaserUrl =  newTeaserUrl + il.config.handsetType + "/" + Launcher.VERSION + 
								"/" + il.listVersion;
			}
			
			connection = (HttpConnection)Connector.open(newTeaserUrl);
			connection.setRequestProperty("User-Agent", Launcher.UAS_PREFIX +
											il.config.handsetType + '/' + Launcher.VERSION);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			
			// The body is encoded with the platform default charset.
			byte data[] = il.toXml().getBytes();
			
			/** Open up the OutputStream and send the byte[] request. */
			output = connection.openOutputStream();
			output.write(data);
			
			int _code = connection.getResponseCode();
			
			/** On HTTP_OK, send ad URL to the parser. */
			if(_code == HttpConnection.HTTP_OK) {
			
				input = connection.openInputStream();
				ByteArrayOutputStream bytereader = new ByteArrayOutputStream();		
				byte[] _data =  new byte[4 * 0x400];
				int size = 0;
				while((size = input.read(_data)) != -1) { 
					bytereader.write(_data, 0, size);
				}

				// Closed as soon as reading finishes so the connection is released before the
				// controller is called; the later close in finally then finds nulls and does
				// nothing.
				closeAll(); /** Close connections when done reading. */
			
				// An empty 200 body triggers neither callback.
				if(bytereader.size() != 0) { /** Process response. */
					ByteArrayInputStream inputstream = 
										new ByteArrayInputStream(bytereader.toByteArray());
					XmlReader xmlReader = new XmlReader(new InputStreamReader(
																	inputstream));
					String check = new String(bytereader.toByteArray());
					
					if(check.startsWith("http://")) {
						String adUrl = xmlReader.readUrl();
						owner.openTeaser(adUrl);
					} else {
						owner.notifyNoAd();
					}
				} 
			} else if(_code == HttpConnection.HTTP_MOVED_PERM || 
					  _code == HttpConnection.HTTP_MOVED_TEMP ||
					  _code == HttpConnection.HTTP_SEE_OTHER ||
					  _code == HttpConnection.HTTP_TEMP_REDIRECT) {
				/** Retrieve the redirect location from the header. */
				String redirectLocation = connection.getHeaderField("Location");
				
				// A redirect starts a new task with attempt back at 1, so redirect loops are not
				// bounded by maxRetries.
				if(redirectLocation != null)
					owner.runInBackground(new PostRequestTask(owner, il, redirectLocation));
				else
					throw new Exception("Error in redirect");
			} else if(_code != HttpConnection.HTTP_NOT_FOUND) {
				// A 404 is final and is not retried; every other unexpected status is retried
				// after a delay.
				retryLater();
			}
		} catch (Exception e) {
			retryLater();
		} finally {
			closeAll(); /** Close streams. */
		}
	}
	
	//#region Retry
	private boolean retryLater() {
		// Without a config nothing is retried. The new task rebuilds the URL from baseUrl, not
		// from an earlier redirect target.
		if(il.config != null && attempt < il.config.maxRetries) {
			PostRequestTask task = new PostRequestTask(owner, il);
			task.attempt = attempt + 1;
			// retryInterval is converted to milliseconds, for example 30 becomes 30000.
			owner.runDelayed(task, il.config.retryInterval * 1000);
			return true;
		} else {
			return false;
		}
	}
	//#endregion
	
	//#region Cleanup
	private void closeAll() {
		if(input != null)
			try { input.close(); input = null; } catch(Exception e) {}
		if(output != null)
			try { output.close(); output = null; } catch(Exception e) {}
		if(connection != null)
			try { connection.close(); connection = null; } catch(Exception e) {}
		Runtime.getRuntime().gc();
	}
	//#endregion
}
