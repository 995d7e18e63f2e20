/*
 * Client-side binder proxy. newRequestParcel starts a request stamped with the interface
 * descriptor, and the transact methods send it, read any remote exception from the reply and
 * recycle parcels. Each transact call consumes the data parcel, recycling it whether or not the
 * call succeeds. transactForReply hands the reply to the caller, who must recycle it; transactVoid
 * recycles it itself. Checked exceptions such as RemoteException are rethrown unchecked through
 * rethrow.
 */
package app.ipc.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class RemoteProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public RemoteProxy(IBinder binder, String descriptor, int i) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    public final Parcel transactForReply(Parcel data, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.binder.transact(code, data, reply, 0);
                // readException throws if the remote side wrote an exception, so callers only
                // receive replies from successful calls.
                reply.readException();
                return reply;
            } catch (RuntimeException e) {
                // The caller never receives this reply, so it is recycled before rethrowing.
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        } catch (Throwable th) {
            // rethrow never returns; the throw keyword only marks this path as ending.
            throw rethrow(th);
        }
    }

    public final void transactVoid(Parcel data, int code) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.binder.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            rethrow(th);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    // Rethrows a checked exception (such as RemoteException) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
