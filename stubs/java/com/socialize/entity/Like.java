package com.socialize.entity;

/**
 * Stand-in for the Socialize service (not part of the app): a like, never made.
 */
public class Like {
}
