/*
 * Abstract base with public fields for a URL, name, version and two flags.
 */
package unnamed;

public abstract class AbstractPromo {

    public String url;
    public String name;
    public boolean forceUpdate;
    public boolean silent;
    public String version;
}
