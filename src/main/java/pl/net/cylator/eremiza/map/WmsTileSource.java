/*
 * Fetches each map tile as a WMS GetMap image. Configuration sits in fields with fluent setters
 * that return this, so calls can be chained. getTileUrl turns the tile's x, y and zoom into a
 * bounding box, in Web Mercator metres or in degrees depending on use3857Projection, and appends
 * it with the layer, format, size and projection to a version 1.1.1 query. The projection flag
 * changes only through setProjectionKind, and its default matches the default EPSG:3857.
 */
package pl.net.cylator.eremiza.map;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.AbstractTileSource;

public class WmsTileSource extends AbstractTileSource {
    private boolean alpha = false;
    private String baseUrl = "/";
    private String extension = "png";
    private int parallelRequestsLimit = 8;
    private String protocol = "http";
    private int tileSize = 256;
    private byte zoomLevelMax = 20;
    private byte zoomLevelMin = 5;
    private String name;
    private String serviceName = "WMS";
    private String layerName;
    private String projectionKind = "EPSG:3857";
    /**
     * Selects the metre formulas in tile2boundingBox.
     */
    private boolean use3857Projection = true;
    private boolean transparent = true;
    /**
     * Half the width of the Web Mercator plane in metres, so longitude -180 maps to -ORIGIN_SHIFT
     * and 180 to ORIGIN_SHIFT.
     */
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    /**
     * Holds one tile's extent in the order the bbox parameter needs: west, south, east, north.
     */
    private class BoundingBox {
        double west;
        double south;
        double east;
        double north;
    }

    public WmsTileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int getParallelRequestsLimit() {
        return this.parallelRequestsLimit;
    }

    public int getTileSize() {
        return this.tileSize;
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        BoundingBox boundingBox = tile2boundingBox(tile.tileX, tile.tileY, tile.zoomLevel);

        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl)
                .append("?service=").append(serviceName)
                .append("&request=GetMap&version=1.1.1")
                .append("&layers=").append(layerName)
                .append("&styles=")
                .append("&format=image/").append(extension.replace(".", ""))
                .append("&transparent=").append(transparent ? "true" : "false")
                .append("&height=").append(tileSize)
                .append("&width=").append(tileSize)
                .append("&srs=").append(projectionKind)
                .append("&crs=").append(projectionKind)
                .append("&tiled=true")
                .append("&bbox=")
                .append(String.format(Locale.US, "%f", boundingBox.west))
                .append(",").append(String.format(Locale.US, "%f",boundingBox.south))
                .append(",").append(String.format(Locale.US, "%f",boundingBox.east))
                .append(",").append(String.format(Locale.US, "%f",boundingBox.north));
        return new URL(this.protocol, this.getHostName(), this.port, builder.toString());
    }

    @Override
    public byte getZoomLevelMax() {
        return this.zoomLevelMax;
    }

    @Override
    public byte getZoomLevelMin() {
        return this.zoomLevelMin;
    }

    @Override
    public boolean hasAlpha() {
        return this.alpha;
    }

    public WmsTileSource setAlpha(boolean alpha) {
        this.alpha = alpha;
        return this;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public WmsTileSource setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getExtension() {
        return this.extension;
    }

    public WmsTileSource setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public WmsTileSource setName(String name) {
        this.name = name;
        return this;
    }

    public WmsTileSource setParallelRequestsLimit(int parallelRequestsLimit) {
        this.parallelRequestsLimit = parallelRequestsLimit;
        return this;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public WmsTileSource setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public WmsTileSource setTileSize(int tileSize) {
        this.tileSize = tileSize;
        return this;
    }

    public WmsTileSource setZoomLevelMax(byte zoomLevelMax) {
        this.zoomLevelMax = zoomLevelMax;
        return this;
    }

    public WmsTileSource setZoomLevelMin(byte zoomLevelMin) {
        this.zoomLevelMin = zoomLevelMin;
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public WmsTileSource setServiceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    public String getLayerName() {
        return layerName;
    }

    public WmsTileSource setLayerName(String layerName) {
        this.layerName = layerName;
        return this;
    }

    public String getProjectionKind() {
        return projectionKind;
    }

    public WmsTileSource setProjectionKind(String projectionKind) {
        this.projectionKind = projectionKind;
        // The comparison ignores case, so "EPSG:3857" and "epsg:3857" both select the metre
        // formulas and any other code selects degrees; a null code throws here.
        this.use3857Projection = projectionKind.toLowerCase(Locale.getDefault()).equals("epsg:3857");
        return this;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public WmsTileSource setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    private BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        BoundingBox bb = new BoundingBox();
        // Tile rows grow southward, so row y gives the north edge and row y+1 the south edge. At
        // zoom 1, tile x 1 spans 0 to 180 degrees, or 0 to ORIGIN_SHIFT metres.
        if (use3857Projection) {
            bb.north = yToWgs84toEPSGLat(y, zoom);
            bb.south = yToWgs84toEPSGLat(y + 1, zoom);
            bb.west = xToWgs84toEPSGLon(x, zoom);
            bb.east = xToWgs84toEPSGLon(x + 1, zoom);
        } else {
            bb.north = yToWgs84Lat(y, zoom);
            bb.south = yToWgs84Lat(y + 1, zoom);
            bb.west = xToWgs84Lon(x, zoom);
            bb.east = xToWgs84Lon(x + 1, zoom);
        }
        return bb;
    }

    //mercator

    private static double xToWgs84toEPSGLon(int tileX, int zoom) {
        // Linear in x: x 0 at any zoom gives -180 degrees, scaled to -ORIGIN_SHIFT metres.
        double lng = tileX / Math.pow(2.0, zoom) * 360.0 - 180;
        return lng * ORIGIN_SHIFT / 180;
    }

    private static double yToWgs84toEPSGLat(final int tileY, final int zoom) {
        // Inverse Mercator gives the latitude of the row edge, and the next line projects it
        // forward again into Mercator degrees: row 0 gives a latitude of about 85.0511 and y 180,
        // i.e. ORIGIN_SHIFT metres.
        double n = Math.PI - 2.0 * Math.PI * tileY / Math.pow(2.0, zoom);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        double y = Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180);
        return y * ORIGIN_SHIFT / 180;
    }

    //wgs84
    private static double xToWgs84Lon(int tileX, int zoom) {
        return tileX / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    private static double yToWgs84Lat(final int tileY, final int zoom) {
        // n is 0 at the middle row, e.g. zoom 2 row 2 gives latitude 0, while row 0 gives about
        // 85.0511 degrees.
        double n = Math.PI - 2.0 * Math.PI * tileY / Math.pow(2.0, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
