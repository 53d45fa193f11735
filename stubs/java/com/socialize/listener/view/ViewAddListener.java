package com.socialize.listener.view;

import com.socialize.entity.View;
import com.socialize.error.SocializeException;

/**
 * Stand-in for the Socialize service (not part of the app): the listener of a recorded view.
 */
public interface ViewAddListener {

	public void onCreate(View view);

	public void onError(SocializeException error);
}
