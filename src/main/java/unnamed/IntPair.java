package unnamed;

/**
 * Represents a pair of integers.
 */
public final class IntPair {
	/**
	 * Plain mutable holder with no behaviour.
	 */
	public int first;
	public int second;
	public IntPair() {}
}
