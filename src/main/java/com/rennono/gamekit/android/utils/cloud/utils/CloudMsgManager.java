/*
 * Keeps one process-wide link to an external messaging service bound over AIDL. It wraps outgoing
 * strings in a small JSON envelope and passes incoming messages to a weakly held listener. After
 * init binds the service, a main-looper handler retries the bind every three seconds until the
 * connection reports success, and a service disconnect starts the same retry loop. The helper
 * classes reach the singleton only through weak references. destory unbinds and clears the shared
 * state so init can run again.
 */
package com.rennono.gamekit.android.utils.cloud.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.kptech.vms.aidl.IVmsMessenger;
import com.kptech.vms.aidl.IVmsMessengerCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CloudApi管理类
 *
 * <p>数据传输 serverapi
 *
 */
public class CloudMsgManager {

  private static final String TAG = "MsgManager";
  /**
   * volatile, so the double-checked creation in getInstance publishes a fully built instance to
   * other threads.
   */
  private static volatile CloudMsgManager manager;

  private boolean isInited;
  private Context context;

  private HeartHandler mHandler;
  private MessagerConnection messagerConnection;
  private VmsMessengerCallback messengerCallback;
  /**
   * Held weakly, so the listener keeps getting events only while the caller holds its own strong
   * reference; after that, events are dropped silently.
   */
  private WeakReference<ICallback> callbackRef;

  /**
   * Delay in milliseconds between bind retries: 3 * 1000 = 3000.
   */
  private static final long HEART_BEAT_RATE = 3 * 1000;

  public interface ICallback {

    void onMessageReceived(String msg);

    void onConnected();

    void onDisconnected();
  }

  public static CloudMsgManager getInstance() {
    if (null == manager) {
      synchronized (CloudMsgManager.class) {
        if (null == manager) {
          manager = new CloudMsgManager();
        }
      }
    }
    return manager;
  }

  private CloudMsgManager() {}

  public void setCallback(ICallback callback) {
    this.callbackRef = new WeakReference<>(callback);
  }

  public ICallback getCallback() {
    if (this.callbackRef != null && this.callbackRef.get() != null) {
      return this.callbackRef.get();
    }
    return null;
  }

  /**
   * A second call while initialized only logs and returns. isInited is set before bindPipeService
   * because that method refuses to run otherwise.
   */
  public synchronized void init(Application context) {
    if (isInited) {
      Log.e(TAG, "Return is inited");
      return;
    }
    this.context = context;
    mHandler = new HeartHandler(this);
    messengerCallback = new VmsMessengerCallback(this);
    messagerConnection = new MessagerConnection(this);
    isInited = true;
    Log.i(TAG, "Inited");
    bindPipeService();
  }

  /**
   * Unbinding runs first, while context and the handler still exist, so pending retries are
   * removed before the fields are cleared.
   */
  public synchronized void destory() {
    Log.i(TAG, "destory");
    unbindPipeService();
    mHandler = null;
    messengerCallback = null;
    context = null;
    isInited = false;
  }

  /**
   * True only means a connection object exists; if no messenger is bound yet, send skips the
   * message. A RemoteException from the service propagates to the caller.
   */
  public boolean sendMsg(String msg) throws RemoteException {
    if (messagerConnection != null) {
      messagerConnection.send(buildMsg(msg));
      return true;
    } else {
      return false;
    }
  }

  /**
   * For sendMsg("hi"), the result is a JSON object with c set to the fixed code, t the current
   * epoch milliseconds as a string, p the package name and d set to "hi". The d key is omitted
   * when data is null.
   */
  private String buildMsg(String data) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("c", "100061");
      obj.put("t", "" + System.currentTimeMillis());
      obj.put("p", getPackageName());
      if (data != null) {
        obj.put("d", data);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj.toString();
  }

  public String getPackageName() {
    if (context == null) {
      return "";
    }
    return context.getPackageName();
  }

  private void bindPipeService() {
    if (!isInited) {
      Log.e(TAG, "Bind service return, uninited");
      return;
    }
    Intent intent = new Intent();
    intent.setAction("com.kptech.vms.VmsMessengerService");
    intent.setPackage("com.kptech.cloudservice");
    context.bindService(intent, messagerConnection, Context.BIND_AUTO_CREATE);
    Log.i(TAG, "Start bind service");
    // 未连上时延时重试
    if (!messagerConnection.isConnected) {
      if (!mHandler.hasMessages(1)) {
        mHandler.sendEmptyMessageDelayed(1, HEART_BEAT_RATE);
      }
    }
  }

  private void unbindPipeService() {
    if (messagerConnection != null) {
      if (context != null) {
        messagerConnection.disconnect();
        context.unbindService(messagerConnection);
        messagerConnection = null;
      }
    }
    if (mHandler != null && mHandler.hasMessages(1)) {
      mHandler.removeMessages(1);
    }
    Log.i(TAG, "Unbind service");
  }

  /**
   * Runs from the handler and after a service disconnect. It rebinds, and so queues another
   * delayed retry, only while the connection is not marked connected.
   */
  private void reconnect() {
    if (!isInited) {
      Log.e(TAG, "Reconnect return, uninited");
      return;
    }
    if (!messagerConnection.isConnected) {
      bindPipeService();
    }
  }

  /**
   * Runs on the main looper, and any message it receives triggers reconnect. The weak reference
   * lets the manager be collected without the handler keeping it alive.
   */
  private static class HeartHandler extends Handler {

    WeakReference<CloudMsgManager> ref;

    public HeartHandler(CloudMsgManager manager) {
      super(Looper.getMainLooper());
      this.ref = new WeakReference<>(manager);
    }

    @Override
    public void handleMessage(Message msg) {
      if (ref != null && ref.get() != null) {
        ref.get().reconnect();
      }
    }
  }

  static class VmsMessengerCallback extends IVmsMessengerCallback.Stub {

    WeakReference<CloudMsgManager> ref;
    private String auth;

    public VmsMessengerCallback(CloudMsgManager manager) {
      this.ref = new WeakReference<>(manager);
    }

    @Override
    public void onMessageReceived(String msg) throws RemoteException {
      Log.i(TAG, "Message received: " + msg);
      if (ref != null && ref.get() != null) {
        ICallback callback = ref.get().getCallback();
        if (callback != null) {
          callback.onMessageReceived(msg);
        }
      }
    }

    @Override
    public void onAuthSucc(String authB64) throws RemoteException {
      // The auth string saved here is passed by send with every message; it is null until this
      // callback runs.
      this.auth = authB64;
    }

    @Override
    public String getAuth() throws RemoteException {
      return auth;
    }
  }

  static class MessagerConnection implements ServiceConnection {

    private boolean isConnected;
    private WeakReference<CloudMsgManager> ref;
    private IVmsMessenger messenger;

    public MessagerConnection(CloudMsgManager manager) {
      ref = new WeakReference<>(manager);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.i(TAG, "Service connected");
      messenger = IVmsMessenger.Stub.asInterface(service);
      try {
        // isConnected becomes true and onConnected fires only if registration succeeds. On
        // RemoteException the flag stays false, so the next retry rebinds.
        messenger.register(ref.get().getPackageName(), ref.get().messengerCallback);
        Log.i(TAG, "Messenger register");
        isConnected = true;
        if (ref != null && ref.get() != null) {
          ICallback callback = ref.get().getCallback();
          if (callback != null) {
            callback.onConnected();
          }
        }
      } catch (RemoteException e) {
        Log.e(TAG, "Messenger register  " + e.getMessage());
      }
    }

    /**
     * Unregisters, notifies the listener, then restarts the three-second retry loop through
     * reconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.i(TAG, "Service disconnected");
      disconnect();
      isConnected = false;
      if (ref != null && ref.get() != null) {
        ref.get().reconnect();
      }
    }

    public void disconnect() {
      if (messenger != null) {
        try {
          messenger.unregister(ref.get().messengerCallback);
          Log.i(TAG, "Messenger unregister");
        } catch (RemoteException e) {
          Log.e(TAG, "Messenger unregister  " + e.getMessage());
        }
      }
      if (ref != null && ref.get() != null) {
        ICallback callback = ref.get().getCallback();
        if (callback != null) {
          callback.onDisconnected();
        }
      }
    }

    public void send(String msg) throws RemoteException {
      Log.i(TAG, "Send: " + msg);
      if (messenger != null) {
        messenger.send(ref.get().messengerCallback.getAuth(), msg);
      }
    }
  }
}
