/*
 * Row entity for an offline ad tied to one movie part. It holds the ad's timing, links, media and
 * package URLs, and SDK and area tags, and @DbField maps each public field to a column.
 * OfflineAdInfoDao keys these rows by movie_id, part_id and ad_index, while equals here compares
 * movieId, fileUrl and partId instead.
 */
package com.alnolia.data.local;

/**
 * 离线广告 DBEntity
 *
 * @see BaseInfo
 */
public class OfflineAdInfo extends BaseInfo {

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "movie_id")
    public String movieId;

    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "part_id")
    public int partId;

    @DbField(type = DbField.DataType.TEXT, name = "start_link")
    public String startLink;

    @DbField(type = DbField.DataType.TEXT, name = "end_link")
    public String endLink;

    @DbField(type = DbField.DataType.INTEGER, name = "ad_time")
    public int adTime;

    @DbField(type = DbField.DataType.TEXT, name = "file_url")
    public String fileUrl;

    @DbField(type = DbField.DataType.TEXT, name = "click_link")
    public String clickLink;

    @DbField(type = DbField.DataType.TEXT, name = "package_url")
    public String packageUrl;

    /**
     * Defaults to an empty string, and the full constructor also turns a null argument into "", so
     * objects built either way start with a non-null value.
     */
    @DbField(type = DbField.DataType.TEXT, name = "third_link")
    public String thirdLink = "";

    @DbField(type = DbField.DataType.INTEGER, name = "sendType")
    public int sendType;

    @DbField(type = DbField.DataType.TEXT, name = "start_pv")
    public String startPv;

    @DbField(type = DbField.DataType.TEXT, name = "end_pv")
    public String endPv;

    @DbField(type = DbField.DataType.TEXT, name = "cm_dl_link")
    public String cmDlLink;

    @DbField(type = DbField.DataType.TEXT, name = "dl_link")
    public String dlLink;

    @DbField(type = DbField.DataType.INTEGER, name = "sdk_type")
    public int sdkType;

    @DbField(type = DbField.DataType.INTEGER, name = "ad_index")
    public int adIndex;

    /**
     * Kept as text even though the full constructor takes the area number as a long.
     */
    @DbField(type = DbField.DataType.TEXT, name = "ad_areano")
    public String areano;

    public OfflineAdInfo() {
    }

    public OfflineAdInfo(String movieId, int partId, String startLink, String endLink, int adTime,
            String fileUrl, String clickLink, String packageUrl, String thirdLink, int sendType,
            String startPv, String endPv, String cmDlLink, String dlLink, int sdkType, int adIndex,
            long areaNo) {
        this.movieId = movieId;
        this.partId = partId;
        this.startLink = startLink;
        this.endLink = endLink;
        this.adTime = adTime;
        this.fileUrl = fileUrl;
        this.clickLink = clickLink;
        this.packageUrl = packageUrl;
        this.thirdLink = thirdLink == null ? "" : thirdLink;
        this.sendType = sendType;
        this.startPv = startPv;
        this.endPv = endPv;
        this.cmDlLink = cmDlLink;
        this.dlLink = dlLink;
        this.sdkType = sdkType;
        this.adIndex = adIndex;
        // The long is stored in decimal form, so an areaNo of 310000 becomes "310000".
        this.areano = Long.toString(areaNo);
    }

    /**
     * Two ads are equal when movie id, file URL and part id all match; adTime, links and adIndex
     * play no part, so two slots of one part that share a file compare equal.
     */
    @Override
    public boolean equals(Object o) {
        OfflineAdInfo offlineAdInfo = (OfflineAdInfo) o;
        return offlineAdInfo != null && movieId.equals(offlineAdInfo.movieId) && fileUrl
                .equals(offlineAdInfo.fileUrl) && partId == offlineAdInfo.partId;
    }

}
