package unnamed;

/**
 * A new version of the launcher; url is where it is downloaded.
 */
public final class Upgrade extends AbstractPromo {
}
