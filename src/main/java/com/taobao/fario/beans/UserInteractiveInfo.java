/*
 * Carries a user's activity counters as plain int properties, each starting at 0.
 * createAndJoinTotal is stored on its own and is not recomputed from createCount and joinCount, so
 * nothing here keeps those values in step.
 */
package com.taobao.fario.beans;

public class UserInteractiveInfo {
	public int getCreateCount() {
		return createCount;
	}

	public void setCreateCount(int createCount) {
		this.createCount = createCount;
	}

	public int getJoinCount() {
		return joinCount;
	}

	public void setJoinCount(int joinCount) {
		this.joinCount = joinCount;
	}

	public int getCreateAndJoinTotal() {
		return createAndJoinTotal;
	}

	public void setCreateAndJoinTotal(int createAndJoinTotal) {
		this.createAndJoinTotal = createAndJoinTotal;
	}

	public int getPositiveTotalCount() {
		return positiveTotalCount;
	}

	public void setPositiveTotalCount(int positiveTotalCount) {
		this.positiveTotalCount = positiveTotalCount;
	}

	public int getCommentsTotalCount() {
		return commentsTotalCount;
	}

	public void setCommentsTotalCount(int commentsTotalCount) {
		this.commentsTotalCount = commentsTotalCount;
	}

	public int getPositive() {
		return positive;
	}

	public void setPositive(int positive) {
		this.positive = positive;
	}

	public int getPositived() {
		return positived;
	}

	public void setPositived(int positived) {
		this.positived = positived;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public int getCommented() {
		return commented;
	}

	public void setCommented(int commented) {
		this.commented = commented;
	}

	public int getInvitedCount() {
		return invitedCount;
	}

	public void setInvitedCount(int invitedCount) {
		this.invitedCount = invitedCount;
	}

	/**
	 * Each field is an independent counter with no range check, so negative values are kept as
	 * given.
	 */
	private int createCount;
	private int joinCount;
	private int createAndJoinTotal;
	private int positiveTotalCount;
	private int commentsTotalCount;
	private int positive;
	private int positived;
	private int comment;
	private int commented;
	private int invitedCount;
}
