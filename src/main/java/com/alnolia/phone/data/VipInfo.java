/*
 * VIP account response built on JsonpResponse, whose data field holds a Data record. The three
 * checks return false when data is null. type above 0 counts as VIP and isXlVip above 0 as the
 * other VIP kind. An expired VIP is a non-VIP whose growth is still positive.
 */
package com.alnolia.phone.data;

public class VipInfo extends JsonpResponse<VipInfo.Data> {

    public static class Data {

        public String msg;

        public String userId;

        public String uiToken;

        public int type;

        public int vipLevel;

        public int xlVipLevel;

        public int vipLevelGrowth;

        public int vipLevelUpgrade;

        public int isVipYear;

        public int isVipMobile;

        public String expireDate;

        public String startDate;

        public String currentTime;

        public int growth;

        public long balance;

        public int isXlVip;

        public int isXlVipYear;

        // 扩展字段
        public VipExtra extra;

        /**
         * Lists a subset of the fields for logging; balance, xlVipLevel, vipLevelGrowth,
         * vipLevelUpgrade, currentTime and extra are left out.
         */
        @Override
        public String toString() {

            String separator = ",";
            StringBuffer sb = new StringBuffer();
            sb.append("msg:").append(msg).append(separator);
            sb.append("userId:").append(userId).append(separator);
            sb.append("type:").append(type).append(separator);
            sb.append("vipLevel:").append(vipLevel).append(separator);
            sb.append("isVipYear:").append(isVipYear).append(separator);
            sb.append("isVipMobile:").append(isVipMobile).append(separator);
            sb.append("startDate:").append(startDate).append(separator);
            sb.append("expireDate:").append(expireDate).append(separator);
            sb.append("growth:").append(growth);
            sb.append("isXlVip:").append(isXlVip).append(separator);
            sb.append("isXlYear:").append(isXlVipYear).append(separator);
            sb.append("uiToken:").append(uiToken);

            return sb.toString();
        }
    }

    // 是否是vip
    public boolean isVideoVip() {
        return data != null && data.type > 0;
    }

    // 是否是过期vip
    public boolean isExpiredVip() {
        // Example: type 0 with growth 150 gives true, while type 2 gives false whatever growth is.
        return !isVideoVip() && data != null && data.growth > 0;
    }

    // 是否是迅雷vip
    public boolean isXLVip() {
        return data != null && data.isXlVip > 0;
    }

}
