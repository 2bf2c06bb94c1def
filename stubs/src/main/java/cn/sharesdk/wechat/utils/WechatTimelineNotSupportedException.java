/* Stand-in for ShareSDK's WechatTimelineNotSupportedException (not served by any registry): the
 * error a platform reports when the WeChat app can't post to Moments. */
package cn.sharesdk.wechat.utils;

public class WechatTimelineNotSupportedException extends Exception {
}
