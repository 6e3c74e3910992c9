package unnamed;

/**
 * A shortcut's access rule.
 */
public final class AccessRule {
}
