package com.zalnetro.flashlight;

/**
 * A listener class to identify change in the scroll view
 */
public interface ScrollViewListener
{
	/**
	 * Receives the new scroll offsets x, y and the previous oldx, oldy.
	 */
	public void onScrollChanged(ObservableScrollView scrollView,
	                            int x, int y, int oldx, int oldy);
}
