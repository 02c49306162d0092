/*
 * Callback contract for the update check: one call per remote setting, and one for the chosen
 * dialog button.
 */
package com.zalnetro.autoupdate;

/**
 * Told what the update check found: each remote setting, and the answer to the update dialog.
 */
public interface AutoUpdateListener {
	enum DialogButton { YES, NO }

	void OnDialogClick(DialogButton dialogButton);

	void OnAttributeSet(String attribute, String value);
}
