/*
 * Persists OfflineAdInfo rows, treating movie_id, part_id and ad_index together as the key for
 * upsert and delete.
 */
package com.alnolia.data.local;

import java.util.List;

public class OfflineAdInfoDao extends BaseDao<OfflineAdInfo> {

    public OfflineAdInfoDao() {
        super(OfflineAdInfo.class);
    }

    /**
     * Checks for an existing row with the same three key values first, then updates or inserts;
     * the numeric keys are bound as decimal strings.
     */
    public void save(OfflineAdInfo adInfo) {
        boolean isSaved = super.exist("movie_id = ? and part_id = ? and ad_index = ?",
                new String[]{adInfo.movieId, Integer.toString(adInfo.partId),
                        Integer.toString(adInfo.adIndex)}
        );
        if (isSaved) {
            super.update(adInfo);
        } else {
            super.insert(adInfo);
        }
    }

    public void delete(String movieId, int partId, int adindex) {
        super.deleteBy(new String[]{"movie_id", "part_id", "ad_index"},
                new String[]{movieId, String.valueOf(partId), String.valueOf(adindex)});
    }

    /**
     * Drops every ad of the part, whatever its ad_index.
     */
    public void delete(String movieId, int partId) {
        super.deleteBy(new String[]{"movie_id", "part_id"},
                new String[]{movieId, String.valueOf(partId)});
    }

    /**
     * Returns the part's ads sorted by ad_index, lowest first.
     */
    public List<OfflineAdInfo> get(String movieId, int partId) {
        return find("movie_id = ? and part_id = ?", new String[]{movieId, String.valueOf(partId)},
                null, null, "ad_index ASC");
    }
}
