package unnamed;

import com.lorvozo.globallauncher.Controller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The queue used for posting and retrieving data. Runs tasks through a
 * TaskQueue and schedules delayed tasks with a Timer.
 */
public final class RequestQueue {
	/**
	 * All network tasks run through this queue one after another; the timer only hands delayed
	 * tasks back to it and never runs them itself.
	 */
	private TaskQueue queue;
	private Timer timer;
	private Controller controller;
	
	/**
	 * Constructor.  Creates the task queue and the timer.
	 * @param name Unused.
	 * @param controller The Controller instance.
	 */
	public RequestQueue(String name, Controller controller) {
		this.controller = controller;
		queue = new TaskQueue();
		timer = new Timer();
	}
	
	/**
	 * Posts a request ot the specified IL.
	 * @param il The IL to post for.
	 */
	public final void postRequest(InstantLauncher il) {
		queue.add(new PostRequestTask(this, il));
	}
	
	/**
	 * Downloads the IL configuration.
	 * @param baseUrl The base configuration URL.
	 * @param il The IL record to initialize with configuration data
	 */
	public final void fetchXml(String baseUrl, InstantLauncher il) {
		queue.add(new ConfigFetchTask(this, baseUrl, il));
	}
	
	/**
	 * Downloads the resource.
	 * @param il The IL record that contains the configuration data.
	 * @param listener The listener that will receive the downloaded
	 * 				   resource data.
	 * @param url The resource URL to download.
	 */
	public final void fetchResource(InstantLauncher il, ContentElement listener, String url) {
		queue.add(new ResourceFetchTask(this, il, listener, url));
	}
	
	/**
	 * Disables the IL.
	 * @param il The IL to disable.
	 */
	public final void disableSite(InstantLauncher il) {
		// Put at the head of the queue so the disable request goes out before any work already
		// waiting.
		queue.addFirst(new DisableTask(this, il));
	}
	
	/**
	 * Submits a task for background execution.
	 * @param task The task instance.
	 */
	public final void runInBackground(Runnable task) {
		queue.add(task);
	}
	
	/**
	 * Submits a delayed task for background execution
	 * @param task The task instance.
	 * @param delay The delay in milliseconds.
	 */
	public final void runDelayed(final Runnable task, long delay) {
		// The task is added to the queue when the delay expires rather than run on the timer
		// thread, so delayed retries still run in order with the other tasks.
		timer.schedule(new TimerTask() {
			public final void run() {
				queue.add(task);
			}
		}, delay);
	}
	
	/**
	 * Submits a delete image task for background execution.
	 * @param url The URL of the image to delete.
	 */
	public final void deleteImage(String url) {
		queue.add(new DeleteImageTask(url));
	}
	
	/** 
	 * Notifies the main application that there is no ad. This will call
	 * the controller to save and reset. 
	 */
	public final void notifyNoAd() {
		controller.saveAndReset();
	}
	
	/**
	 * Passes the ad URL to the controller to show.
	 * @param url The URL to open.
	 */
	public final void openTeaser(String url) {
		controller.showMessage(url);
	}
	
	/**
	 * Called when a resource is downloaded. Passes it on to the controller.
	 * @param listener The listener who requested the resource.
	 * @param url The URL of the the resource that was downloaded.
	 * @param data The binary image data.
	 */
	public final void onResource(ContentElement listener, String url, byte[] data) {
		controller.onImageDownloaded(listener, url, data);
	}
	
	/**
	 * Called when a resource fetch failed; lets the controller finish
	 * the download.
	 * @param e The Exception that was thrown.
	 */
	public final void onResourceError(ContentElement listener, String url, Exception e) {
		// The url and exception are not passed on; the controller is only told that the download
		// is over.
		controller.finishDownload();
	}

	/**
	 * Called when IL configuration download succeeded. Passes the
	 * InstantLauncher on to the controller.
	 * @param il The fully initialized InstantLauncher.
	 */
	public final void onConfig(InstantLauncher il) {
		controller.setPendingState(il);
	}
}
