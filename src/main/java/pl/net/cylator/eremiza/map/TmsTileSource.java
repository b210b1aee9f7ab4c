/*
 * Online tile source that builds each tile address from the base URL, then zoom/x/y and the
 * extension, with a fixed KeyID query parameter, on a host chosen by the inherited getHostName.
 */
package pl.net.cylator.eremiza.map;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

public class TmsTileSource extends OnlineTileSource {

    public TmsTileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        StringBuilder builder = new StringBuilder(128);
        // No slash is added after the base URL, so it must end with one; zoom 12, x 2280, y 1360
        // and "png" give a path ending "12/2280/1360.png" before the query.
        builder.append(this.getBaseUrl());
        builder.append(tile.zoomLevel);
        builder.append('/');
        builder.append(tile.tileX);
        builder.append('/');
        builder.append(tile.tileY);
        builder.append('.').append(this.getExtension());
        builder.append("?KeyID=YOUR_KEY_ID");
        return new URL(this.getProtocol(), this.getHostName(), this.port, builder.toString());
    }
}
