/*
 * Holds one comment copied from a CommentBean, with the sender wrapped as a UserInfo and the
 * receiver kept only as an id and a name, read-only after construction.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.CommentBean;

import java.io.Serializable;

public class CommentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String commentId;
	private long time;
	private String content;

	// The user who sent the comment
	private UserInfo owner;

	/**
	 * The receiver is stored as a raw id and name rather than a UserInfo, so no other profile
	 * fields are held for it.
	 */
	private String receiverId;
	private String receiverName;

	public CommentInfo(CommentBean comment) {
		this.commentId = comment.getCommentId();
		this.time = comment.getTime();
		this.content = comment.getContent();
		this.owner = new UserInfo(comment.getOwner());
		this.receiverId = comment.getReceiverId();
		this.receiverName = comment.getReceiverName();
	}

	public String getCommentId() {
		return commentId;
	}

	public long getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public UserInfo getOwner() {
		return owner;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public String getReceiverName() {
		return receiverName;
	}
}
