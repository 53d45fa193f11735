package com.socialize.entity;

/**
 * Stand-in for the Socialize service (not part of the app): the user's own stats of an entity;
 * nothing is ever liked.
 */
public class UserEntityStats {

	public boolean isLiked() {
		return false;
	}
}
