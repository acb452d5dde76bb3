/*
 * Checks the callback binder interface in two ways: called directly as the local Stub, and through
 * the Proxy that asInterface builds for a binder that has no local interface. A plain Binder
 * forwards every transaction into the stub, so the proxy calls are written into parcels and
 * decoded by the stub before they reach the anonymous implementation. The implementation records
 * each call in order.
 */
package com.rennevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 22: the callback binder delivers onConnected / onDisConnected, locally and through Proxy. */
@RunWith(RobolectricTestRunner.class)
public class UvcServiceCallbackTest {
    @Test
    public void stubAndProxyDeliverCallbacks() throws Exception {
        // Each callback appends its name, so the list shows both which calls arrived and in what
        // order.
        final List<String> heard = new ArrayList<>();
        final IUVCServiceCallback.Stub stub = new IUVCServiceCallback.Stub() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisConnected() {
                heard.add("disconnected");
            }
        };
        // asInterface on the stub itself finds its local interface and returns the same object,
        // with no proxy in between.
        assertSame(stub, IUVCServiceCallback.Stub.asInterface(stub));

        // A binder from another process: no local interface, so calls are marshalled.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Handing the call to stub.transact makes the stub decode the parcels the proxy
                // wrote, as it would for a caller in another process.
                return stub.transact(code, data, reply, flags);
            }
        };
        IUVCServiceCallback proxy = IUVCServiceCallback.Stub.asInterface(remote);
        // The proxy keeps the binder it was built from as its remote.
        assertSame(remote, proxy.asBinder());
        proxy.onConnected();
        proxy.onDisConnected();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION asks the binder for its descriptor, and the reply is rewound to
        // position 0 before the string is read back.
        remote.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        reply.setDataPosition(0);
        assertEquals("com.rennevo.service.IUVCServiceCallback", reply.readString());
        // Each proxy call arrived exactly once, in the order it was made.
        assertEquals(List.of("connected", "disconnected"), heard);
    }
}
