package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads a resource on a background thread.
 */
public final class ResourceFetchTask implements Runnable {
	private HttpConnection connection;
	private InputStream input;
	private InstantLauncher il;
	/**
	 * Starts at 0, so with maxRetries n up to n retries follow the first attempt.
	 */
	private int attempt;
	
	/** The resource's URL, which the listener is given with the data. */
	private String url;
	/** Where the resource is fetched from: its URL, or the target of a redirect. */
	private String location;
	private ContentElement listener;
	private RequestQueue owner;
	
	public ResourceFetchTask(RequestQueue owner, InstantLauncher il, ContentElement listener, String url) {
		this.owner = owner;
		this.url = url;
		location = url;
		this.listener = listener;
		this.il = il;
	}
	
	/**
	 * The task main execution method.
	 */
	public final void run() {
		try {
			connection = (HttpConnection)Connector.open(location);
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

				closeStreams();
				
				// The listener is given the downloaded bytes only after the connection is closed.
				owner.onResource(listener, url, bytereader.toByteArray());
			} else if(_code == HttpConnection.HTTP_MOVED_PERM || 
					  _code == HttpConnection.HTTP_MOVED_TEMP ||
					  _code == HttpConnection.HTTP_SEE_OTHER ||
					  _code == HttpConnection.HTTP_TEMP_REDIRECT) {
				/** Retrieve the redirect location from the header. */
				String redirectLocation = connection.getHeaderField("Location");
				
				if(redirectLocation != null) {
					ResourceFetchTask task = new ResourceFetchTask(owner, il, listener, url);
					task.location = redirectLocation;
					owner.runInBackground(task);
				} else
					throw new Exception("Error in redirect");
			} else if(_code != HttpConnection.HTTP_NOT_FOUND) {
				// When no retry is scheduled, the thrown exception reaches the catch, which calls
				// retryLater again and, still refused, reports the error.
				if(!retryLater())
					throw new Exception("Server error");
			} else {
				// A 404 is final: the download ends without an image.
				owner.onResourceError(listener, url, null);
			}
		} catch(Exception e) {
			// The error is reported only once retries are used up or no config exists.
			if(!retryLater())
				owner.onResourceError(listener, url, e);
		} finally {
			/** Close the streams. */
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
		if(il.config != null && attempt < il.config.maxRetries) {
			ResourceFetchTask task = new ResourceFetchTask(owner, il, listener, url);
			task.attempt = attempt + 1;
			owner.runDelayed(task, il.config.retryInterval * 1000);
			return true;
		} else {
			return false;
		}
	}
	//#endregion
}
