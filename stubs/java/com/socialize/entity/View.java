package com.socialize.entity;

/**
 * Stand-in for the Socialize service (not part of the app): a recorded view of an entity.
 */
public class View {
}
