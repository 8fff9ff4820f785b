package com.alnolia.phone.data;

/**
 * 附近片源（radar.php 的 data），客户端不读取其中字段
 */
public class RadarPoints {
}
