/*
 * Extends Presenter with null-tolerant wrappers that show, dismiss or hide a Dialog, plus a stored
 * wait dialog reference.
 */
package com.cf40.research.android.manager;

import android.app.Dialog;

/**
 * 对话框
 */
public class DailogPresenter extends Presenter {
	
	private Dialog waitDialog;
	
	public void showDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.show();
		}
	}
	
	public void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * hide keeps the dialog for showing again, whereas dismiss tears it down.
	 */
	public void hideDialog(Dialog dialog){
		if (dialog != null) {
			dialog.hide();
		}
	}
	
	public void closeWaitDialog() {//关闭等待页面
		
	}
	
	public void isShowWaitDialog(boolean isshow){
		
	}
	
	public Dialog getWaitDialog() {
		return waitDialog;
	}

	public void setWaitDialog(Dialog waitDialog) {
		this.waitDialog = waitDialog;
	}
	
}
