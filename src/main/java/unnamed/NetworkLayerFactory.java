/*
 * Returns a new HandsetNetworkLayer on each call, as the abstract NetworkLayer.
 */
package unnamed;

/**
 * Gives the handset's NetworkLayer.
 */
public final class NetworkLayerFactory {
    private NetworkLayerFactory() {
    }

    public static NetworkLayer create() {
        return new HandsetNetworkLayer();
    }
}
