package com.galdalor;

/**
 * Optional capabilities of a platform. onExit returns true when the platform handles the exit
 * itself.
 */
public interface ThirdPlatformImpl2 extends ThirdPlatformImpl {
	public boolean onExit();
	public void UserFeedback();
	public void EnterAppBBS();
}
