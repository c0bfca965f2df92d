/* Stand-in for the Samsung IAP v2 service interface (com.sec.android.iap.IAPConnector); the Samsung IAP app is not installed here. */
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType)
            throws RemoteException;

    Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate,
            String endDate) throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {
        static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

        /** Only a connector in this process can be reached; no Samsung IAP service answers here. */
        public static IAPConnector asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IAPConnector ? (IAPConnector) local : null;
        }
    }
}
