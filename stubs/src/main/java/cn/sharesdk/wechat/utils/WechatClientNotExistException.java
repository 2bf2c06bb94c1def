/* Stand-in for ShareSDK's WechatClientNotExistException (not served by any registry): the error a
 * platform reports when the WeChat app is missing. */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
