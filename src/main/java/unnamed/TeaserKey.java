package unnamed;

public final class TeaserKey extends AbstractPromo {
	public String siteId;
	public String zoneId;
	public String slotId;
	/** Installed on the handset when last checked. */
	public boolean active;
	/** Its installed state changed or it was seen again. */
	public boolean pending;
	/** The update URL, opened once in place of starting the application. */
	public String platformUrl;
	/** The title that the handset gives the installed application. */
	public String title;

	/**
	 * Determines whether two TeaserKey objects are equal by comparing their
	 * siteId, zoneId and slotId strings.
	 */
	public final boolean equals(Object obj) {
		if(obj instanceof TeaserKey) {
			TeaserKey key = (TeaserKey)obj;
			
			// A null id field on the argument throws NullPointerException.
			if(key.siteId.equals(siteId) && 
			   key.zoneId.equals(zoneId) && 
			   key.slotId.equals(slotId))
				return true;
			else
				return false;
		} else if(obj instanceof AppMidlet) {
			AppMidlet key = (AppMidlet)obj;
			
			if(key.siteId.equals(siteId) && 
			   key.zoneId.equals(zoneId) && 
			   key.slotId.equals(slotId))
				return true;
			else
				return false;	
		} else {
			return super.equals(obj);
		}
	}

	/** Equal ids give equal hash codes, as equals asks. */
	public final int hashCode() {
		return (siteId + '/' + zoneId + '/' + slotId).hashCode();
	}
}
