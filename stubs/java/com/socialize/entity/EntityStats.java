package com.socialize.entity;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: an entity's counts, always
 * zero.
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
