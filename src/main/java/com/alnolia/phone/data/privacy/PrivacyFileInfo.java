package com.alnolia.phone.data.privacy;

import java.io.Serializable;

/**
 * 移动中心文件上传对象.
 * 
 * <ul>
 * <li>originalName 视频原文件名</li>
 * <li>originalSuffix 视频原文件后缀</li>
 * <li>originalPath 原文件路径</li>
 * <li>newFilePath 目标文件路径</li>
 * <li>fileSize 文件的大小</li>
 * <li>status 文件的上传状态 （ 1=正在上传，2=上传成功，3=上传失败, 4=等待中,5=正在删除）</li>
 * </ul>
 * 
 */
public class PrivacyFileInfo implements Serializable {

    // 百分比计算基数
    public static final double BASE_LENGTH_BYTES = 1024 * 1024.0;

    public String originalName;

    public String originalSuffix;

    public String originalPath;

    public String newFilePath;

    /**
     * Stored as a float, so very large sizes lose precision.
     */
    public float fileSize;

    public int status; // （ 1=正在上传，2=上传成功，3=上传失败, 4=等待中,5=正在删除）

}
