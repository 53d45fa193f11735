package com.socialize.entity;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: the user's own stats of an
 * entity; nothing is ever liked.
 */
public class UserEntityStats {

	public boolean isLiked() {
		return false;
	}
}
