/*
 * Stand-in for the cloud-phone host's callback interface (com.kptech.vms.aidl.IVmsMessengerCallback),
 * which the host publishes nowhere. Written as the aidl tool would write it from
 *   interface IVmsMessengerCallback {
 *     void onMessageReceived(String msg);
 *     void onAuthSucc(String authB64);
 *     String getAuth();
 *   }
 * since a Maven build has no aidl step.
 */
package com.kptech.vms.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVmsMessengerCallback extends IInterface {
    void onMessageReceived(String msg) throws RemoteException;

    void onAuthSucc(String authB64) throws RemoteException;

    String getAuth() throws RemoteException;

    abstract class Stub extends Binder implements IVmsMessengerCallback {
        private static final String DESCRIPTOR = "com.kptech.vms.aidl.IVmsMessengerCallback";
        static final int TRANSACTION_onMessageReceived = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onAuthSucc = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAuth = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVmsMessengerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVmsMessengerCallback) {
                return (IVmsMessengerCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onMessageReceived:
                    data.enforceInterface(DESCRIPTOR);
                    onMessageReceived(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAuthSucc:
                    data.enforceInterface(DESCRIPTOR);
                    onAuthSucc(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAuth: {
                    data.enforceInterface(DESCRIPTOR);
                    String auth = getAuth();
                    reply.writeNoException();
                    reply.writeString(auth);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVmsMessengerCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onMessageReceived(String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(msg);
                    remote.transact(TRANSACTION_onMessageReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAuthSucc(String authB64) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(authB64);
                    remote.transact(TRANSACTION_onAuthSucc, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getAuth() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getAuth, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
