/*
 * Runs messages sent by HandlerHelper. Fixed codes call Presenter operations with the message
 * payload. Any other code looks up the matching MessageInfo in the shared list, runs its callback
 * and removes the entry.
 */
package com.cf40.research.android.manager;

import android.os.Handler;
import android.os.Message;

import com.cf40.research.android.bean.MessageInfo;
import com.cf40.research.android.listener.MPListener;

import java.util.List;

/**
 * 自定义Handler封装
 */
public class MPHandler extends Handler{

    private List<MessageInfo> msgList;
    private Presenter presenter;

    public MPHandler(List<MessageInfo> list,Presenter presenter) {
        super();
        this.msgList = list;
        this.presenter = presenter;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MPListener.LOAD_URL:
                // LOAD_URL and SHOW_TOAST need a non-null payload because it is turned into a
                // String.
                presenter.loadUrl(presenter.getProductListwebView(), msg.obj.toString());
                break;
            case MPListener.SHOW_TOAST:
                presenter.showToast(presenter.getContext(),msg.obj.toString(),presenter.getToastDuration());
                break;
            case MPListener.DISMISS_DIALOG:
                ((DailogPresenter) presenter).dismissDialog(presenter.getDialog());
                break;
            case MPListener.CLOSE_WAINT:
                presenter.closeWaitDialog(presenter.getProductListwebView(),presenter.getErrorLayout());
                break;
            default:
                // Only the first entry with the same code is used; an unmatched code is dropped
                // silently.
                for (int i = 0; i < msgList.size(); i++) {
                    if (msg.what == msgList.get(i).what) {
                        msgList.get(i).getMethod().callBack(msg.what, msg.obj);
                        // Removing the entry means each registered callback runs at most once.
                        msgList.remove(i);//清除已经被调用的CallBack对象
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return super.sendMessageAtTime(msg, uptimeMillis);
    }
}
