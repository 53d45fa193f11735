package com.socialize.entity;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: a like, never made.
 */
public class Like {
}
