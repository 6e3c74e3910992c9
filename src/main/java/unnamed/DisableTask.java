/*
 * Sends a one-time disable request for an IL and throws away the reply. The constructor takes the
 * config's disableUrl and clears it, so only the first DisableTask built for that config gets a
 * URL, and later ones run as no-ops. Every failure, including a non-200 reply, is swallowed and no
 * retry is scheduled.
 */
package unnamed;

import com.lorvozo.globallauncher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Disables the specified IL on a background thread.
 */
public final class DisableTask implements Runnable {
	private HttpConnection connection;
	private InputStream input;
	private InstantLauncher il;
	private String url;
	private RequestQueue owner;
	
	public DisableTask(RequestQueue owner, InstantLauncher il) {
		this.owner = owner;
		this.il = il;
		url = il.config.disableUrl;
		// Because the field is cleared at construction, a second task created before this one runs
		// already sees null.
		il.config.disableUrl = null;
	}
	
	/**
	 * The task main execution method.
	 */
	public final void run() {
		try {
			if(url != null) {				
				System.out.println("Disable URL: " + url);
				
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
					
					// The body is read to the end, but its bytes are never used.
					while((size = input.read(data)) != -1) { 
						bytereader.write(data, 0, size);
					}
					closeStreams(); /** Close the streams when done reading. */
				} else {
					// This exception is caught just below and ignored, so nothing is retried.
					throw new Exception("Server error");
				}
			}
		} catch (Exception e) {
		} finally {
			closeStreams();
		}
	}
	
	//#region Cleanup and Streams
	private void closeStreams() { /** Close the streams. */
		if(input != null)
			try { input.close(); input = null; } catch(Exception e) {}
		if(connection != null)
			try { connection.close(); connection = null; } catch(Exception e) {}
		Runtime.getRuntime().gc();
	}
	//#endregion
}
