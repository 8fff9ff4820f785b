/*
 * Pairs integer quality profiles 0 to 4, plus -1 for unknown, with enum constants that each carry
 * a display label. fromProfile turns a stored int back into a constant, and the int constants
 * repeat the same values for code that works with raw ints.
 */
package com.cyvolio.kankan.player.data;

public enum KankanVideoQuality {
    UNKNOWN(-1, "未知"),
    LOW(0, "低质"),
    SMOOTH_320P(1, "流畅"),
    NORMAL_480P(2, "标清"),
    HIGH_720P(3, "高清"),
    SUPER_1080P(4, "超清");

    /**
     * These repeat the numbers passed to the constructors above, so a change to one must be
     * matched in the other.
     */
    public static final int VIDEO_QUALITY_UNKNOWN = -1;
    public static final int VIDEO_QUALITY_LOW = 0;
    public static final int VIDEO_QUALITY_SMOOTH_320P = 1;
    public static final int VIDEO_QUALITY_NORMAL_480P = 2;
    public static final int VIDEO_QUALITY_HIGH_720P = 3;
    public static final int VIDEO_QUALITY_SUPER_1080P = 4;

    private int profile = VIDEO_QUALITY_UNKNOWN;
    private String profileName;

    private KankanVideoQuality(int profile, String profileName) {
        this.profile = profile;
        this.profileName = profileName;
    }

    public int getProfile() {
        return this.profile;
    }

    public String getProfileName() {
        return this.profileName;
    }

    /**
     * Compares the value against each constant's profile in turn; any other value, including -1,
     * returns null rather than UNKNOWN.
     */
    public static KankanVideoQuality fromProfile(int profile) {
        KankanVideoQuality result = null;
        if (profile == LOW.getProfile()) {
            result = LOW;
        } else if (profile == SMOOTH_320P.getProfile()) {
            result = SMOOTH_320P;
        } else if (profile == NORMAL_480P.getProfile()) {
            result = NORMAL_480P;
        } else if (profile == HIGH_720P.getProfile()) {
            result = HIGH_720P;
        } else if (profile == SUPER_1080P.getProfile()) {
            result = SUPER_1080P;
        } else {
            result = null;
        }
        return result;
    }
}
