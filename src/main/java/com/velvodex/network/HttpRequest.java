/*
 * Runnable base for HTTP calls: run sends -1000 to the handler, calls the subclass's execute,
 * sends -1 if that throws, and then drops the request body.
 */
package com.velvodex.network;

import android.os.Handler;

import com.velvodex.beans.RequestBody;

public abstract class HttpRequest implements Runnable
{
    protected Handler mHandler;
    protected RequestBody requestBody;
    protected final int TIMEOUT = 5000;

    public abstract void execute() throws Exception;

    public HttpRequest(RequestBody requestBody,Handler handler){
        this.requestBody = requestBody;
        this.mHandler = handler;
    }

    @Override
    public void run() {

        // request started
        if(mHandler!=null){
            mHandler.sendEmptyMessage(-1000);
        }

        try{
            execute();
        }catch (Exception e){

            // request failed
            if(mHandler!=null){
                mHandler.sendEmptyMessage(-1);
            }

            e.printStackTrace();

        }
        // Cleared after success and failure alike, so the body is not held once the run ends.
        requestBody = null;

    }
}
