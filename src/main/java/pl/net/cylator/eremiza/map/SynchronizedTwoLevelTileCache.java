/*
 * Tile cache whose working-set updates are serialized on the cache instance; exceptions from the
 * inherited update are printed instead of reaching the caller, and all other behaviour is
 * inherited.
 */
package pl.net.cylator.eremiza.map;

import java.util.Set;

import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.cache.TwoLevelTileCache;
import org.mapsforge.map.layer.queue.Job;

public class SynchronizedTwoLevelTileCache extends TwoLevelTileCache {

    public SynchronizedTwoLevelTileCache(TileCache firstLevelTileCache, TileCache secondLevelTileCache) {
        super(firstLevelTileCache, secondLevelTileCache);
    }

    @Override
    public synchronized void setWorkingSet(Set<Job> workingSet) {
        try {
            super.setWorkingSet(workingSet);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
