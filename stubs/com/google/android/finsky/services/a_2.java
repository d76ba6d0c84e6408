// Stand-in for the Play Store's package-update service interface (AIDL; obfuscated name a_2),
// bound with action com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE in com.android.vending.
// Y(packageName, params) asks the Play Store to update the package ("unauthenticated" in params);
// the answer's "success" tells whether the update started.
package com.google.android.finsky.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    Bundle Y(String packageName, Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements a_2 {
        private static final String DESCRIPTOR = "com.google.android.finsky.services.a_2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static a_2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return new a_2() {
                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public Bundle Y(String packageName, Bundle params) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(packageName);
                        data.writeBundle(params);
                        binder.transact(FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                        return reply.readBundle(Stub.class.getClassLoader());
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle result = Y(data.readString(), data.readBundle(Stub.class.getClassLoader()));
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }
    }
}
