package com.box.androidlib.DAO;

/**
 * Plain stand-in for the Box SDK, which is not rebuilt here: a Box account, never signed in.
 */
public class User {
}
