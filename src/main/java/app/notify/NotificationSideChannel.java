/*
 * Binder interface that passes a Notification, with its package name, id and tag, to whatever
 * object implements it. Stub.asInterface returns the binder's local implementation when
 * queryLocalInterface finds one. Otherwise it wraps the binder in Proxy. Proxy writes the
 * interface token, then the arguments in a fixed order, into a Parcel and sends it as a one-way
 * transaction.
 */
package app.notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {

    void enqueueNotification(String packageName, int id, String tag, Notification notification)
            throws RemoteException;

    public abstract class ParcelUtil {
        /**
         * Writes a 1 followed by the object, or only a 0 for null, so the reading side can tell a
         * missing notification from a present one.
         */
        private static void writeParcelable(Parcel dest, Parcelable value, int flags) {
            if (value == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                value.writeToParcel(dest, flags);
            }
        }
    }

    /**
     * Used both as the interface token written first in every Proxy parcel and as the key for
     * queryLocalInterface.
     */
    public static final String DESCRIPTOR =
            "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    public abstract class Stub extends Binder implements NotificationSideChannel {

        public static NotificationSideChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface i = obj.queryLocalInterface(DESCRIPTOR);
            if (i != null && (i instanceof NotificationSideChannel)) {
                return (NotificationSideChannel) i;
            }

            return new Proxy(obj);
        }

        private static class Proxy implements NotificationSideChannel {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void enqueueNotification(String packageName, int id, String tag,
                                            Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    ParcelUtil.writeParcelable(data, notification, 0 /* flags */);
                    // FLAG_ONEWAY with a null reply parcel means the call does not wait for the
                    // receiver, and nothing is read back.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null /* reply */, IBinder.FLAG_ONEWAY);
                } finally {
                    // Done in finally so the obtained Parcel is recycled even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
