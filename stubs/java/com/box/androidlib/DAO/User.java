package com.box.androidlib.DAO;

/**
 * Stand-in for the Box SDK (not part of the app): a Box account, never signed in.
 */
public class User {
}
