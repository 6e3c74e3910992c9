/*
 * Deletes one stored image by URL in the background, ignoring any failure.
 */
package unnamed;

public final class DeleteImageTask implements Runnable {
	private String url;
	
	public DeleteImageTask(String url) {
		this.url = url;
	}
		
	public final void run() {
		try {
			ImageStore.delete(url);
		} catch (Exception e) {
		}
	}
}
