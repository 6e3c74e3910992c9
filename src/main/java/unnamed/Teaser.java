package unnamed;

/** 
 * Represents a teaser. It becomes part of the xml request 
 * wrapped by "<teaser ></teaser>". */
public final class Teaser {	
	/** The teaser id. */
	public String id;
	
	/**
	 * Not written by either XML method.
	 */
	public int index;

	public int bucket;
	
	/** Time to live. */
	public int ttl; 
	
	/** The time this teaser appeared. */
	public long appearedTime;
	
	public int clickCount; 
	
	public Strip content;
	
	public final String toXml() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<teaser ");
		
		buf.append("id=\"" + id + "\" ");
		buf.append("ttl=\"" + ttl + "\" ");
		
		// Zero values are left out; the LOCAL_ attributes only appear once the teaser has been
		// shown or clicked.
		if(appearedTime != 0)
			buf.append("LOCAL_teaser_appeared=\"" + Long.toString(appearedTime) + "\" ");
		if(clickCount != 0)
			buf.append("LOCAL_click_count=\"" + Integer.toString(clickCount) + "\" ");
		
		buf.append(">");
		
		// id is inserted without escaping, and a null id is written as the text "null".
		if(content != null)
			buf.append(content.toXml());

		buf.append("</teaser>");

		return buf.toString();
	}
	
	/**
	 * Unlike toXml, count and appeared are always written, zero included, and content is never
	 * included.
	 */
	public final String toCountXml() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<teaser ");
		
		buf.append("id=\"" + id + "\" ");
		buf.append("count=\"" + clickCount + "\" ");
		buf.append("appeared=\"" + appearedTime + "\" ");
		
		buf.append(">");
		
		buf.append("</teaser>");
		
		return buf.toString();
	}
	
	/** Increments the click count for this ad. */
	public final void recordClick() {
		clickCount++;
	}
}
