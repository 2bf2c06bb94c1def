/* Stand-in for ShareSDK's QQClientNotExistException (not served by any registry): the error a
 * platform reports when the QQ app is missing. */
package cn.sharesdk.tencent.qq;

public class QQClientNotExistException extends Exception {
}
