package com.socialize.entity;

/**
 * Stand-in for the Socialize service (not part of the app): an entity, kept on the phone only,
 * whose counts stay zero.
 */
public class Entity {

	private String mKey, mName;

	public Entity(String key, String name) {
		mKey = key;
		mName = name;
	}

	public static Entity newInstance(String key, String name) {
		return new Entity(key, name);
	}

	public String getKey() {
		return mKey;
	}

	public EntityStats getEntityStats() {
		return new EntityStats();
	}

	public UserEntityStats getUserEntityStats() {
		return new UserEntityStats();
	}

	@Override
	public String toString() {
		return mKey + " (" + mName + ")";
	}
}
