/*
 * Defines a Binder callback with two notifications, connected and disconnected, both sent one-way
 * with no arguments. A holder of the callback's binder calls asInterface. In the same process it
 * gets the Stub subclass itself. Across processes it gets a Proxy that stamps each call with the
 * descriptor. On the receiving side, onTransact checks that stamp and dispatches by transaction
 * code to the subclass's methods.
 */
package com.rennevo.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUVCServiceCallback extends IInterface {
    void onConnected() throws RemoteException;

    void onDisConnected() throws RemoteException;

    public static abstract class Stub extends Binder implements IUVCServiceCallback {
        /**
         * Both ends must use this exact string, or enforceInterface on the receiving side throws a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.rennevo.service.IUVCServiceCallback";
        /**
         * Proxy and onTransact must agree on these codes, so changing one needs the same change in
         * both places.
         */
        static final int TRANSACTION_onConnected = 1;
        static final int TRANSACTION_onDisConnected = 2;

        private static class Proxy implements IUVCServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, so the call returns at once, no reply parcel is needed, and remote
                    // exceptions never reach this caller.
                    this.mRemote.transact(Stub.TRANSACTION_onConnected, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            public void onDisConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_onDisConnected, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
            // object, so in-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IUVCServiceCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // The Proxy is used when the binder lives in another process or its local object is
            // not this interface.
            return (localInterface == null || !(localInterface instanceof IUVCServiceCallback)) ? new Proxy(iBinder) : (IUVCServiceCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onConnected:
                    data.enforceInterface(DESCRIPTOR);
                    onConnected();
                    return true;
                case TRANSACTION_onDisConnected:
                    data.enforceInterface(DESCRIPTOR);
                    onDisConnected();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
