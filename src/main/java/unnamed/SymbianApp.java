package unnamed;

/**
 * A native application entry.
 */
public final class SymbianApp extends AbstractPromo {
}
