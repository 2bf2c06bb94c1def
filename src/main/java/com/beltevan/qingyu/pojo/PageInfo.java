package com.beltevan.qingyu.pojo;

/**
 * Paging of a list: page is the last page loaded (requests ask for page + 1), numberofpage the
 * server's page size, count the local database's page size.
 */
public class PageInfo {
	private int page = 0;
	private int numberofpage = 10;
	private int count = 20;
	private int totalcount;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getNumberofpage() {
		return numberofpage;
	}

	public int getCount() {
		return count;
	}

	public int getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}
}
