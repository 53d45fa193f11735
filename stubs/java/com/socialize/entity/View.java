package com.socialize.entity;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: a recorded view of an
 * entity.
 */
public class View {
}
