/*
 * Defines the client side of a binder interface to an in-app billing service with five calls. It
 * also provides a Stub whose asInterface turns an IBinder into a usable implementation. When the
 * binder is local to the process, the same object comes back. Otherwise a Proxy marshals each call
 * into a Parcel headed by the interface descriptor, sends it under a fixed transaction code and
 * unmarshals the reply. Every proxy method follows the same order: write the token and arguments,
 * transact, fall back to the static default implementation if the call went unhandled, read any
 * remote exception, then read the result. Both parcels are recycled in finally.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of service the application can invoke to access In-App Billing on Android.
 */
public interface IInAppBillingService extends IInterface {

    /**
     * Methods are listed in a different order from their transaction codes; only the codes used in
     * Proxy decide what the remote side receives, so reordering these declarations does not change
     * the wire format.
     */
    public int consumeItem(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    public Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle querySkus) throws RemoteException;

    public Bundle buyIntent(int apiVersion, String packageName, String sku, String itemType, String developerPayload) throws RemoteException;

    public int isSupported(int apiVersion, String packageName, String itemType) throws RemoteException;

    public Bundle getPurchaseList(int apiVersion, String packageName, String itemType, String continuationToken) throws RemoteException;

    /**
     * Base class a local implementation would extend; clients reach any implementation through
     * asInterface rather than constructing a Proxy themselves.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        /**
         * Cast an IBinder object into an com.android.vending.billing.IInAppBillingService interface,
         * generating a proxy if needed.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface returns the binder's own object when it was registered under
                // this descriptor in the same process, which skips marshalling; the descriptor
                // must equal the token every proxy method writes.
                IInterface iin = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
                return ((iin != null) && (iin instanceof IInAppBillingService)) ? (IInAppBillingService) iin : new Proxy(obj);
            }
        }

        /**
         * Returns the fallback implementation used when a transaction is not handled remotely.
         */
        public static IInAppBillingService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * Forwards each call to the remote service as a binder transaction
         * (1 isSupported, 2 getSkuDetails, 3 buyIntent, 4 getPurchaseList, 5 consumeItem).
         */
        private static class Proxy implements IInAppBillingService {
            /**
             * Target of every transaction; set once by the constructor and handed out by asBinder.
             */
            private IBinder remote;

            /**
             * Static, so one value is shared by all proxies; it is consulted only when transact
             * reports the call unhandled, and while it is null the proxy reads the reply as usual.
             */
            public static IInAppBillingService defaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int isSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // Both parcels come from the system pool and go back to it in the finally block,
                // including on the early fallback return and when readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    // The descriptor token goes first so the receiving side can verify the
                    // interface; the writes after it must follow the order in which the service
                    // reads its arguments.
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // Flag 0 makes this a blocking two-way call; transact returns false when the
                    // remote side does not handle code 1, and that is the only case that triggers
                    // the fallback.
                    if (!remote.transact(1, data, reply, 0)
                            && IInAppBillingService.Stub.getDefaultImpl() != null) {
                        return IInAppBillingService.Stub.getDefaultImpl().isSupported(apiVersion, packageName, type);
                    }
                    // The reply begins with an exception header, so it must be read before the int
                    // result; a failure on the service side is rethrown here.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle querySkus) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(type);
                    // A nullable Bundle is encoded as a presence flag: 1 followed by the Bundle's
                    // contents, or a lone 0 for null.
                    if (querySkus != null) {
                        data.writeInt(1);
                        querySkus.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!remote.transact(2, data, reply, 0)
                            && IInAppBillingService.Stub.getDefaultImpl() != null) {
                        return IInAppBillingService.Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, type, querySkus);
                    }
                    reply.readException();
                    // The reply uses the same presence flag: nonzero means a Bundle follows, zero
                    // gives a null result.
                    if (0 != reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle buyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(sku);
                    data.writeString(type);
                    data.writeString(developerPayload);
                    if (!remote.transact(3, data, reply, 0)
                            && IInAppBillingService.Stub.getDefaultImpl() != null) {
                        return IInAppBillingService.Stub.getDefaultImpl().buyIntent(apiVersion, packageName, sku, type, developerPayload);
                    }
                    reply.readException();
                    if (0 != reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getPurchaseList(int apiVersion, String packageName, String itemType, String continuationToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(itemType);
                    data.writeString(continuationToken);
                    if (!remote.transact(4, data, reply, 0)
                            && IInAppBillingService.Stub.getDefaultImpl() != null) {
                        return IInAppBillingService.Stub.getDefaultImpl().getPurchaseList(apiVersion, packageName, itemType, continuationToken);
                    }
                    reply.readException();
                    if (0 != reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int consumeItem(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    data.writeString(purchaseToken);
                    if (!remote.transact(5, data, reply, 0)
                            && IInAppBillingService.Stub.getDefaultImpl() != null) {
                        return IInAppBillingService.Stub.getDefaultImpl().consumeItem(apiVersion, packageName, purchaseToken);
                    }
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

        }
    }
}
