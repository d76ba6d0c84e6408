/*
 * Defines a Binder IPC contract for profile operations such as locking, deleting the profile,
 * listing profile apps and wiping data, in the shape an AIDL tool produces. Callers get an
 * instance through Stub.asInterface, which returns the local object when the binder is in the same
 * process, or otherwise a Proxy that turns each call into a Parcel tagged with a transaction code.
 * The service side extends Stub, whose onTransact reads that Parcel and calls the abstract
 * methods. Both sides must agree on DESCRIPTOR, the codes, and the order of arguments and results.
 * A process-wide default implementation receives calls that a transaction reports as unhandled.
 */
package com.welrerel.omadm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDPCBinderServiceProfile extends IInterface
{
    public  void deleteProfile() throws RemoteException;

    public String getProfileApps()  throws RemoteException;

    public  void lockNow() throws RemoteException;
    public int lockWithCode(String resetToken, String newPassword, boolean resetPassword) throws RemoteException;

    public boolean wipeContacts() throws RemoteException;
    public boolean wipeCalendar() throws RemoteException;
    public boolean wipeMMCDocuments() throws RemoteException;


    public static abstract class Stub extends Binder implements IDPCBinderServiceProfile {
        /**
         * Every Proxy call writes this token first, and onTransact checks it with
         * enforceInterface, so a peer built with a different string has every call rejected;
         * asInterface and the constructor also use it as the key for local lookup.
         */
        private static final String DESCRIPTOR = "com.welrerel.omadm.IDPCBinderServiceProfile";
        /**
         * These numbers are the only thing that tells onTransact which method a Parcel is for, so
         * Proxy and Stub must use the same values; a peer compiled with other numbers would call
         * the wrong method.
         */
        static final int TRANSACTION_deleteProfile = 1;
        static final int TRANSACTION_getProfileApps = 2;
        static final int TRANSACTION_lockNow = 3;
        static final int TRANSACTION_lockWithCode = 4;
        static final int TRANSACTION_wipeContacts = 5;
        static final int TRANSACTION_wipeCalendar = 6;
        static final int TRANSACTION_wipeMMCDocuments = 7;

        /**
         * Cast an IBinder object into an com.welrerel.omadm.IDPCBinderServiceProfile interface,
         * generating a proxy if needed.
         */
        public static IDPCBinderServiceProfile asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object that the Stub constructor attached when the
            // binder lives in this process, so same-process callers get the real object with no
            // marshalling; a binder from another process yields null here and gets wrapped in a
            // Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDPCBinderServiceProfile))) {
                return ((IDPCBinderServiceProfile)iin);
            }
            return new Proxy(obj);
        }



        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface return it directly
            // to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                // This framework code asks which interface the binder implements; it is answered
                // before any enforceInterface check because the request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // deleteProfile and lockNow write nothing to reply, which matches the Proxy
                // sending both with FLAG_ONEWAY and no reply parcel.
                case TRANSACTION_deleteProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    this. deleteProfile();
                    return true;
                }
                case TRANSACTION_getProfileApps: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getProfileApps();
                    // writeNoException must come before the value because the Proxy calls
                    // readException first and only then reads the result; swapping them would make
                    // the Proxy misread the stream.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_lockNow: {
                    data.enforceInterface(DESCRIPTOR);
                    this.lockNow();
                    return true;
                }
                case TRANSACTION_lockWithCode: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    // Booleans travel as ints: the Proxy writes 1 or 0, and here any nonzero int
                    // becomes true, so 2 would also read as true.
                    _arg2 = (0 != data.readInt());
                    int _result = this.lockWithCode(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_wipeContacts: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.wipeContacts();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_wipeCalendar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.wipeCalendar();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_wipeMMCDocuments: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.wipeMMCDocuments();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which returns false for codes it
            // does not know; on the client, that false is the _status that triggers the
            // default-implementation fallback.
            return super.onTransact(code, data, reply, flags);
        }


        /**
         * Client side of the contract: each method takes Parcels from the pool, writes the token
         * and arguments in the order onTransact reads them, sends them through mRemote, and
         * recycles the Parcels in finally.
         */
        private static class Proxy implements IDPCBinderServiceProfile {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public  void lockNow() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With FLAG_ONEWAY, transact returns without waiting for the service to run
                    // the method, so no reply parcel is used and nothing from the service side
                    // comes back to the caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_lockNow, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // A false status means the remote did not handle the code; only then, and only
                    // if a default implementation is registered, is the call sent to it instead.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl(). lockNow();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
                return;
            }


            @Override public int lockWithCode(String resetToken, String newPassword, boolean resetPassword) throws android.os.RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order must match the reads in onTransact exactly: token,
                    // resetToken, newPassword, then the flag as 1 or 0.
                    _data.writeString(resetToken);
                    _data.writeString(newPassword);
                    _data.writeInt(((resetPassword) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_lockWithCode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().lockWithCode(resetToken, newPassword, resetPassword);
                    }
                    // readException rethrows an exception that the service side wrote into the
                    // reply in place of writeNoException, before any result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws; _result is assigned only on the normal path, which is
                    // why it is returned after the block.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public  void deleteProfile() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteProfile, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl(). deleteProfile();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
                return;
            }

            @Override
            public  String getProfileApps() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getProfileApps, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getProfileApps();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean wipeContacts() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_wipeContacts, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().wipeContacts();
                    }
                    _reply.readException();
                    // The service writes 1 for true and 0 for false, so 0 maps to false and any
                    // other int maps to true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public boolean wipeCalendar() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_wipeCalendar, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().wipeCalendar();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }


            @Override public boolean wipeMMCDocuments() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_wipeMMCDocuments, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().wipeMMCDocuments();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }



            /**
             * Shared by every Proxy in the process: it is set at most once through setDefaultImpl
             * and read through getDefaultImpl on each fallback.
             */
            public static IDPCBinderServiceProfile sDefaultImpl;
        }



        public static IDPCBinderServiceProfile getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * The first non-null argument is stored and the method returns true, while null stores
         * nothing and returns false; for example, null gives false, then a gives true, then b
         * throws IllegalStateException because a slot already holds a.
         */
        public static boolean setDefaultImpl(IDPCBinderServiceProfile impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
    }


    /**
     * Default implementation that does nothing.
     */
    public static class Default implements IDPCBinderServiceProfile {
        /**
         * Returning null means this object has no binder to pass to another process; it is meant
         * to be used in-process, for example as the fallback given to setDefaultImpl.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void deleteProfile() throws RemoteException {
        }

        @Override
        public String getProfileApps() throws RemoteException {
            return null;
        }

        @Override
        public void lockNow() throws RemoteException {
        }

        @Override
        public int lockWithCode(String resetToken, String newPassword, boolean resetPassword) throws RemoteException {
            // Any caller routed here gets 0 whatever the arguments.
            return 0;
        }

        @Override
        public boolean wipeContacts() throws RemoteException {
            return false;
        }

        @Override
        public boolean wipeCalendar() throws RemoteException {
            return false;
        }

        @Override
        public boolean wipeMMCDocuments() throws RemoteException {
            return false;
        }
    }

}
