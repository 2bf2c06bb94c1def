package com.beltevan.qingyu.pojo;

import android.graphics.Bitmap;
import java.io.Serializable;

/**
 * A picture: a file on the device (path_sd) or one on the image host (photo, name or url).
 */
public class Img implements Serializable {
	private String path_sd;
	/** the server's id of an album photo */
	private String photo;
	private String name;
	private String url;
	/** file name on the image host */
	private String imagename;
	private transient Bitmap bitmap;

	public String getPath_sd() {
		return path_sd;
	}

	public void setPath_sd(String path_sd) {
		this.path_sd = path_sd;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImagename() {
		return imagename;
	}

	public void setImagename(String imagename) {
		this.imagename = imagename;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
