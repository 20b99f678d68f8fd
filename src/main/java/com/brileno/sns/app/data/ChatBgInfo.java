/*
 * Holds one chat background copied from a ChatBgBean: its id, image URL, preview URL taken from
 * the bean's pre URL, title and description, all read-only after construction.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.ChatBgBean;

import java.io.Serializable;

public class ChatBgInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String url;
	private String preUrl;
	private String title;
	private String description;

	public ChatBgInfo(ChatBgBean cb) {
		this.id = cb.getId();
		this.url = cb.getUrl();
		this.preUrl = cb.getUrlPre();
		this.title = cb.getTitle();
		this.description = cb.getDesc();
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getPreUrl() {
		return preUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
