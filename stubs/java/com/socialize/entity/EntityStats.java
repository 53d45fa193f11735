package com.socialize.entity;

/**
 * Stand-in for the Socialize service (not part of the app): an entity's counts, always zero.
 */
public class EntityStats {

	public Integer getLikes() {
		return 0;
	}

	public Integer getComments() {
		return 0;
	}

	public Integer getViews() {
		return 0;
	}
}
