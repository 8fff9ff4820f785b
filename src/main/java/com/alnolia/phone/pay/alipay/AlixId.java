/*
 * Constants for Alipay payments: the kind of purchase being paid for, and a lookup that turns the
 * resultStatus string returned by Alipay into a message for the user.
 */
package com.alnolia.phone.pay.alipay;

/**
 * 支付宝支付相关的常量
 */
public final class AlixId {

    /**
     * 支付类型：开通会员或购买单片
     */
    public enum AlixPayType {
        /**
         * Membership purchase.
         */
        PAY_TYPE_VIP,
        /**
         * Single movie purchase.
         */
        PAY_TYPE_MOVIE
    }

    /**
     * 支付宝返回的 resultStatus 及其说明
     */
    public static final class ResultStatus {

        /**
         * Codes are compared as strings, so a null or unknown code falls through to the generic
         * failure message. 4000 and 4006 share the same text.
         */
        public static String getMessage(String resultStatus) {
            if ("9000".equals(resultStatus)) {
                return "支付成功";
            } else if ("8000".equals(resultStatus)) {
                return "正在处理中";
            } else if ("4000".equals(resultStatus)) {
                return "订单支付失败";
            } else if ("4001".equals(resultStatus)) {
                return "数据格式不正确";
            } else if ("4003".equals(resultStatus)) {
                return "该用户绑定的支付宝账户被冻结或不允许支付";
            } else if ("4004".equals(resultStatus)) {
                return "该用户已解除绑定";
            } else if ("4005".equals(resultStatus)) {
                return "绑定失败或没有绑定";
            } else if ("4006".equals(resultStatus)) {
                return "订单支付失败";
            } else if ("4010".equals(resultStatus)) {
                return "重新绑定账户";
            } else if ("6000".equals(resultStatus)) {
                return "支付服务正在进行升级操作";
            } else if ("6001".equals(resultStatus)) {
                return "用户中途取消支付操作";
            } else if ("6002".equals(resultStatus)) {
                return "网络连接出错";
            }
            return "支付失败";
        }
    }
}
