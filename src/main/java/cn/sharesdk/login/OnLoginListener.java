package cn.sharesdk.login;

/** What LoginApi reports a finished login to. LoginApi only keeps it, so it declares nothing yet. */
public interface OnLoginListener {
}
