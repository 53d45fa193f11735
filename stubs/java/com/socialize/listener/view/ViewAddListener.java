package com.socialize.listener.view;

import com.socialize.entity.View;
import com.socialize.error.SocializeException;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here.
 */
public interface ViewAddListener {

	public void onCreate(View view);

	public void onError(SocializeException error);
}
