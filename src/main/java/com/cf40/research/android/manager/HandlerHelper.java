/*
 * Turns calls into messages on an MPHandler that shares this helper's message list and Presenter.
 * Built-in operations send fixed codes that the handler carries out through the Presenter. The
 * sendMessage variants give each payload a fresh code from 2000 upward and record it with its
 * callback, so the handler can find and run the callback when the message arrives. The MPHandler
 * uses the no-argument Handler constructor, so the helper must be constructed on a thread with a
 * Looper, and messages run on that thread.
 */
package com.cf40.research.android.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cf40.research.android.bean.MessageInfo;
import com.cf40.research.android.listener.MPCallBack;
import com.cf40.research.android.listener.MPListener;

import java.util.ArrayList;
import java.util.List;

public class HandlerHelper implements MPListener{

    private List<MessageInfo> msgList = new ArrayList<>();
    private Presenter presenter = new Presenter();
    /**
     * Built during field initialisation with the same list and Presenter instances, so entries
     * added here are the ones the handler searches.
     */
    private MPHandler mpHandler = new MPHandler(msgList, presenter);
    public WebView webView;
    public Context context;


    /**
     * The Presenter gets the context and WebView that the built-in load URL and toast messages
     * use.
     */
    public HandlerHelper(WebView Wv, Context c){
        presenter.setContext(c);
        presenter.setProductListwebView(Wv);
        webView = Wv;
        context = c;
    }


    public void setWebView(WebView wv) {
        if (wv != null) {
            webView = wv;
        }
    }


    public void setErrorLayout(FrameLayout errorLayout) {
        if (errorLayout != null)
            presenter.setErrorLayout(errorLayout);
        else
            try {
                // A null argument is not passed to the caller: the exception is caught and
                // printed, and the presenter keeps its previous value.
                throw new MPException("errorLayoutNULLException");
            } catch (MPException e) {
                e.printStackTrace();
            }
    }


    public void setDialog(Dialog dialog) {
        if (dialog != null)
            presenter.setDialog(dialog);
        else
            try {
                throw new MPException("dialogNULLException");
            } catch (MPException e) {
                e.printStackTrace();
            }
    }


    /**
     * The callback is recorded before sending, so it is already in the list when the handler
     * dispatches the code.
     */
    public void sendMessage(Object obj, MPCallBack method) {
        int what = setWhat();
        MessageInfo msgInfo = new MessageInfo(what, obj, method);
        msgList.add(msgInfo);
        excuteMethod(what, obj);
    }


    public void sendMessageDelay(long delayMillis, Object obj, MPCallBack method) {
        int what = setWhat();
        MessageInfo msgInfo = new MessageInfo(what, obj, method);
        msgList.add(msgInfo);
        excuteMethodDelay(what,delayMillis, obj);
    }


    /**
     * Despite its name, delayMillis is an absolute uptime, as Handler.sendMessageAtTime expects.
     */
    public void sendMessageAtTime(long delayMillis, Object obj, MPCallBack method) {
        int what = setWhat();
        MessageInfo msgInfo = new MessageInfo(what, obj, method);
        msgList.add(msgInfo);
        excuteMethodAtTime(what, delayMillis, obj);
    }


    public void post(Runnable r) {
        mpHandler.post(r);
    }


    /**
     * The time argument is an absolute uptime, as Handler.postAtTime expects.
     */
    public void postAtTime(Runnable r, long delayMillis) {
        mpHandler.postAtTime(r, delayMillis);
    }


    public void postDelayed(Runnable r, long delayMillis) {
        mpHandler.postDelayed(r, delayMillis);
    }


    public void removeCallbacksAndMessages(Object token) {
        mpHandler.removeCallbacksAndMessages(token);
    }


    /**
     * No callback is registered, so a code matching neither a built-in nor a list entry is dropped
     * by the handler.
     */
    public void sendEmptyMessage(int what) {
        excuteMethod(what, null);
    }


    /**
     * A null payload sends an empty message carrying only the code; otherwise the prepared Message
     * carries the payload.
     */
    private void excuteMethod(int what, Object obj) {
        Message msg = new Message();
        handleMessage(msg, what, obj);
        if (obj != null)
            mpHandler.sendMessage(msg);
        else
            mpHandler.sendEmptyMessage(what);
    }


    private void excuteMethodDelay(int what,long delayMillis, Object o) {
        Message msg = new Message();
        handleMessage(msg, what, o);
        if (o != null)
            mpHandler.sendMessageDelayed(msg, delayMillis);
        else
            mpHandler.sendEmptyMessageDelayed(what, delayMillis);
    }


    private void excuteMethodAtTime(int what, long time, Object o) {
        Message msg = new Message();
        handleMessage(msg, what, o);
        if (o != null)
            mpHandler.sendMessageAtTime(msg, time);
        else
            mpHandler.sendEmptyMessageAtTime(what, time);
    }


    /**
     * Codes start at 2000 (1001 + 999), clear of the built-in codes; after that each is the last
     * entry's code plus one. Example: empty list gives 2000, last entry 2003 gives 2004. Because
     * the handler removes entries once dispatched, codes restart at 2000 when the list drains.
     */
    private int setWhat() {
        int what = MPListener.LOAD_URL + 999;
        if (msgList == null)
            msgList = new ArrayList<>();
        else if (msgList.size() > 0)
            what = msgList.get(msgList.size()-1).getWhat() + 1;
        return what;
    }


    private void handleMessage(Message msg, int what, Object obj) {
        msg.what = what;
        msg.obj = obj;
    }


    public List<MessageInfo> getMessageInfo() {
        return msgList;
    }


    /** The presenter that already holds this helper's context and WebView. */
    public Presenter getPresenter() {
        return presenter;
    }


    @Override
    public int loadUrl(String url) {
        // With no WebView nothing is sent and only a stack trace is printed, yet LOAD_URL is still
        // returned.
        if (webView == null) {
            try {
                throw new MPException("WebViewNULLException");
            } catch (MPException e) {
                e.printStackTrace();
            }
        }else{
            excuteMethod(MPListener.LOAD_URL, url);
        }
        return MPListener.LOAD_URL;
    }


    @Override
    public int showToast(Context context, CharSequence text, int duration) {
        // Context and duration are stored on the shared presenter and read when the handler
        // dispatches, so a second showToast before then overrides the duration for both.
        presenter.setContext(context);
        presenter.setToastDuration(duration);
        excuteMethod(MPListener.SHOW_TOAST, text.toString());
        return MPListener.SHOW_TOAST;
    }


    @Override
    public int dismissDialog() {
        excuteMethod(MPListener.DISMISS_DIALOG, null);
        return MPListener.DISMISS_DIALOG;
    }


    @Override
    public int closeWaitDialog() {
        excuteMethod(MPListener.CLOSE_WAINT, null);
        return MPListener.CLOSE_WAINT;
    }


    class MPException extends Exception {

        private static final long serialVersionUID = 3936988843035887930L;

        public MPException(String meg) {
            super(meg);
        }
    }
}
