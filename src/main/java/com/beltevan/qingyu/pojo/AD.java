package com.beltevan.qingyu.pojo;

/**
 * An advertisement page: a saved picture, a bundled drawable, or an image on the server.
 */
public class AD {
	/** path of a picture on the device */
	private String path_sd;
	private int resources_drawable_id;
	/** path on the image host */
	private String image;
	private String name;

	public String getPath_sd() {
		return path_sd;
	}

	public void setPath_sd(String path_sd) {
		this.path_sd = path_sd;
	}

	public int getResources_drawable_id() {
		return resources_drawable_id;
	}

	public void setResources_drawable_id(int resources_drawable_id) {
		this.resources_drawable_id = resources_drawable_id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
