/*
 * Connects the billing layer to the Samsung IAP service and turns its results into delegate
 * callbacks. Product listing and inbox queries go through checkIPA, then bindIapService, then
 * init, then a synchronous service call. The reply is posted to mHandler, which forwards it to
 * mDelegate or mIapListener. Purchases instead log in and start MRGSSamsungBillingActivity, then
 * wait for app-local broadcasts. Successful receipts are stored as pending, verified on the server
 * through MRGSTransferManager, and removed from pending in requestSuccess or on a server-side
 * requestFail. mState, mIAPConnector and mProducts are shared between the main thread, background
 * runnables and broadcast receivers.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.sec.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton billing backend; every outward result is funnelled through mHandler so that delegate
 * callbacks run on the handler's thread.
 */
public class MRGSSamsungBilling extends MRGSBilling {
    // Константы
    public static final String KEY_NAME_STATUS_CODE = "STATUS_CODE";
    public static final String KEY_NAME_ERROR_STRING = "ERROR_STRING";
    public static final String KEY_NAME_IAP_UPGRADE_URL = "IAP_UPGRADE_URL";
    public static final String KEY_NAME_THIRD_PARTY_NAME = "THIRD_PARTY_NAME";
    public static final String KEY_NAME_RESULT_OBJECT = "RESULT_OBJECT";
    public static final String KEY_NAME_RESULT_LIST = "RESULT_LIST";
    public static final String KEY_NAME_ITEM_ID = "ITEM_ID";
    public static final String KEY_NAME_ITEM_GROUP_ID = "ITEM_GROUP_ID";

    /**
     * Item type codes passed as the itemType argument of getItemList; ITEM_TYPE_ALL is what
     * getProductsInfo(ArrayList) requests.
     */
    public static final String ITEM_TYPE_CONSUMABLE = "00";
    public static final String ITEM_TYPE_NON_CONSUMABLE = "01";
    public static final String ITEM_TYPE_SUBSCRIPTION = "02";
    public static final String ITEM_TYPE_ALL = "10";
    public static final String IAP_PACKAGE = "com.sec.android.iap";
    public static final String IAP_SERVICE_NAME = "com.sec.android.iap.service.iapService";
    public static final String IAP_ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
    public static final String IAP_PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";

    /**
     * Все внутренности должны быть промаркированы этой строкой
     */
    static final String PAYLOG_TAG = "SamsungBilling ";

    /**
     * Compared against the hashCode of the first signature of the installed IAP package in
     * isValidIAPPackage.
     */
    private final static int IAP_SIGNATURE_HASHCODE = 2055122763;

    //
    // Handlers
    //
    private static final int HANDLER_INIT_SUCCESSFUL = 1000;
    /**
     * These codes travel in Message.arg1 and pick the branch in initHandler; arg2 carries the
     * service status code, a bitmask or Integer.MIN_VALUE for a RemoteException.
     */
    private static final int HANDLER_NEED_UPGRADE = 1001;
    private static final int HANDLER_ERROR = 1002;
    private static final int HANDLER_LOGIN_SUCCESSFUL = 1003;
    private static final int HANDLER_LOGIN_ERROR = 1004;
    private static final int HANDLER_IAP_ERROR = 1005;
    private static final int HANDLER_ITEM_LIST = 1006;
    private static final int HANDLER_PURCHASED_ITEMS = 1007;
    private static final int HANDLER_PURCHASE_SUCCESS = 1008;
    private static final int HANDLER_PURCHASE_ERROR = 1009;
    private static final int HANDLER_PURCHASE_CANCELED = 1010;
    /**
     * Group id used by buyItem, getProductsInfo and the cached price lookup in
     * verifyPurchaseOnServer; set it with setDefaultGroupId before those calls.
     */
    private static String DEFAULT_GROUP_ID = "";
    /**
     * Passed unchanged to the service's init and getItemList calls; set through setMode.
     */
    private static int MODE = 0;
    private static MRGSSamsungBilling mInstance = null;
    /**
     * Catalog keyed by sku, refilled by getItemListSync on a background thread and read from
     * receivers, hence the concurrent map; it rejects null keys, so an item with a null sku throws
     * on put.
     */
    private final Map<String, MRGSPurchaseItem> mProducts;
    private Handler mHandler;
    private IAPConnector mIAPConnector;
    private ServiceConnection mServiceConn;
    private IapListener mIapListener;
    private MRGSBillingDelegate mDelegate;
    /**
     * Starts at Start, becomes Binding once the service connects, becomes Ready after a successful
     * init, and returns to Start on disconnect or a failed bind.
     */
    private State mState = State.Start;

    private MRGSSamsungBilling() {
        mProducts = new ConcurrentHashMap<String, MRGSPurchaseItem>();
    }

    /**
     * The handler is created once, on the first call, so it is tied to the Looper of that calling
     * thread; the Handler constructor throws if that thread has no Looper.
     */
    public static synchronized MRGSSamsungBilling instance() {
        if (mInstance == null) {
            mInstance = new MRGSSamsungBilling();
            mInstance.initHandler();
        }
        return mInstance;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public MRGSPurchaseItem getProductInfo(String id) {
        // Null or empty ids, and skus not present in the last loaded catalog, both yield null.
        if (id == null || id.length() == 0) {
            return null;
        }
        if (mProducts.containsKey(id)) {
            return mProducts.get(id);
        }
        return null;
    }

    public void getProductsInfo(int startNum, int endNum, String itemType) {
        getItemList(DEFAULT_GROUP_ID, startNum, endNum, itemType);
    }

    @Override
    public void getProductsInfo(ArrayList<String> ids) {
        // Requests the full range starting at position 1 for every item type in the default group;
        // the result arrives later through loadProductsDidFinished.
        getProductsInfo(1, Integer.MAX_VALUE - 1, ITEM_TYPE_ALL);
    }

    @Override
    public void buyItem(String purchaseItemId) {
        // Purchases always use the default group id; the overloads below drop their tags argument
        // or reduce the item to its sku.
        purchaseItem(DEFAULT_GROUP_ID, purchaseItemId);
    }

    @Override
    public void buyItem(String sku, String tags) {
        buyItem(sku);
    }

    @Override
    public void buyItem(MRGSPurchaseItem item) {
        buyItem(item.sku);
    }

    @Override
    public void restoreTransaction() {
        // After a successful login, each stored receipt that was never confirmed is put back into
        // the catalog and sent for verification again.
        login(new OnLoginListener() {
            @Override
            public void onLoginSuccess() {
                final String userId = MRGSUsers.instance().getCurrentUserId();
                if (userId == null || userId.length() == 0) {
                    MRGSLog.error("Samsung IAP: Cannot restore transaction because userId is null");
                } else {
                    List<MRGSPurchaseItem> couldNotVerify = new ArrayList<MRGSPurchaseItem>();
                    // getAll fills couldNotVerify and returns the receipts, and the loop relies on
                    // index i of answers matching index i of couldNotVerify.
                    List<String> answers = MRGSSamsungPendingPurchases.instance().getAll(couldNotVerify, userId);
                    for (int i = 0; i < couldNotVerify.size(); i++) {
                        MRGSPurchaseItem purchaseItem = couldNotVerify.get(i);
                        mProducts.put(purchaseItem.sku, purchaseItem);
                        verifyPurchaseOnServer(purchaseItem, answers.get(i));
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    void requestSuccess(String answer, String productId, MRGSMap sentParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productId);
        final MRGSPurchaseItem item = getProductInfo(productId);
        Bundle bundle = new Bundle();
        bundle.putString("answer", answer);
        Message msg = new Message();
        msg.arg1 = HANDLER_PURCHASE_SUCCESS;
        msg.obj = item;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        MRGSPayLog.instance().clear();
        // item is null when productId is not in mProducts.
        MRGSSamsungPendingPurchases.instance().remove(item);
    }

    @Override
    void requestFail(String error, String productId, MRGSMap sentParams) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + productId);

        Bundle bundle = new Bundle();
        bundle.putString("error_string", error);
        MRGSPurchaseItem item = getProductInfo(productId);
        MRGSPayLog.instance().sendToServer(error);
        Message msg = new Message();
        msg.arg1 = HANDLER_PURCHASE_ERROR;
        msg.obj = item;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Only errors marked as a server answer discard the pending receipt; local "[Billing]"
        // errors keep it, so restoreTransaction can retry them later.
        if (error.startsWith("[SrvAns]")) {
            MRGSSamsungPendingPurchases.instance().remove(item);
        }
    }

    public void setIapListener(IapListener mIapListener) {
        this.mIapListener = mIapListener;
    }

    /**
     * Unbinds only if a connection object exists; mState is left unchanged here.
     */
    public void stop() {
        MRGSLog.v("Samsung Billing has stopped");
        if (mServiceConn != null) {
            getContext().unbindService(mServiceConn);
        }
    }

    /**
     * Opens MRGSSamsungBillingActivity for sign-in and waits for one of two app-local broadcasts;
     * listener is called only on success.
     */
    public void login(final OnLoginListener listener) {
        if (checkIPA()) {
            MRGSPayLog.log(PAYLOG_TAG, "login");
            IntentFilter filter = new IntentFilter();
            filter.addAction("mrgs.samsung.ipa.login.success");
            filter.addAction("mrgs.samsung.ipa.login.error");

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver removes itself on the first matching broadcast, so each login
                    // call produces at most one result.
                    context.unregisterReceiver(this);
                    Message message = new Message();
                    if ("mrgs.samsung.ipa.login.success".equals(intent.getAction())) {
                        message.arg1 = HANDLER_LOGIN_SUCCESSFUL;
                        mHandler.sendMessage(message);
                        if (listener != null) {
                            listener.onLoginSuccess();
                        }
                    } else if ("mrgs.samsung.ipa.login.error".equals(intent.getAction())) {
                        message.arg1 = HANDLER_LOGIN_ERROR;
                        mHandler.sendMessage(message);
                    }
                }
            };

            // Registered on the application context, so the result arrives even though the
            // activity is started from the current activity.
            registerAppReceiver(receiver, filter);

            // If no activity is current, no login screen is started.
            Activity currentActivity = MRGService.instance().getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, MRGSSamsungBillingActivity.class);
                currentActivity.startActivity(intent);
            }
        }
    }

    /**
     * Asynchronous item list request: the service is bound and initialised before getItemListSync
     * runs, and it runs on the background thread that init uses.
     */
    public void getItemList(final String groupId, final int startNum, final int endNum, final String itemType) {
        if (checkIPA()) {
            MRGSPayLog.log(PAYLOG_TAG, "getItemList");
            bindIapService(new OnIAPBindListener() {
                @Override
                public void onBindIapFinished() {
                    init(new OnInitLister() {
                        @Override
                        public void onInitialized() {
                            getItemListSync(groupId, startNum, endNum, itemType);
                        }
                    });
                }
            });
        }
    }

    /**
     * Blocking IPC call; the outcome is posted to mHandler as HANDLER_ITEM_LIST,
     * HANDLER_NEED_UPGRADE or HANDLER_ERROR, with the status code in arg2.
     */
    private void getItemListSync(String groupId, int startNum, int endNum, String itemType) {
        Message msg = new Message();
        try {

            Bundle data = mIAPConnector.getItemList(MODE, getContext().getPackageName(), groupId, startNum, endNum, itemType);
            int statusCode = data.getInt(KEY_NAME_STATUS_CODE);
            msg.arg2 = statusCode;
            MRGSPayLog.log(PAYLOG_TAG, "getItemListSync statusCode = " + statusCode);
            if (statusCode == 0) {
                ArrayList<String> temp = data.getStringArrayList(KEY_NAME_RESULT_LIST);
                List<MRGSPurchaseItem> items = new ArrayList<MRGSPurchaseItem>();
                // The old catalog is cleared only on status 0, so a failed request leaves the
                // previous products in place.
                mProducts.clear();
                if (temp != null) {
                    for (String r : temp) {
                        try {
                            MRGSPurchaseItem mtItem = MRGSPurchaseItem.fromSamsungJSON(r);
                            items.add(mtItem);
                            // A failing parse or a null sku lands in the catch below, so that
                            // entry is logged and skipped while the others are kept.
                            mProducts.put(mtItem.sku, mtItem);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse JSON with Samsung item", e);
                        }
                    }
                }
                msg.arg1 = HANDLER_ITEM_LIST;
                msg.obj = items;
            } else if (statusCode == -1001) {
                String value = data.getString(KEY_NAME_IAP_UPGRADE_URL);
                msg.arg1 = HANDLER_NEED_UPGRADE;
                msg.obj = value;
            } else {
                String value = data.getString(KEY_NAME_ERROR_STRING);
                msg.arg1 = HANDLER_ERROR;
                msg.obj = value;
            }
            mHandler.sendMessage(msg);
        } catch (RemoteException e) {
            msg.arg1 = HANDLER_ERROR;
            // Integer.MIN_VALUE marks a transport failure, kept apart from the service's own
            // status codes.
            msg.arg2 = Integer.MIN_VALUE;
            msg.obj = e.getMessage();
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Same bind-then-init chain as getItemList, ending in an inbox query over the given index
     * range and date range.
     */
    public void getPurchasedItems(final String itemGroupId, final int startNum, final int endNum, final String startDate, final String endDate) {
        if (checkIPA()) {
            bindIapService(new OnIAPBindListener() {
                @Override
                public void onBindIapFinished() {
                    init(new OnInitLister() {
                        @Override
                        public void onInitialized() {
                            getPurchasedItemsSync(itemGroupId, startNum, endNum, startDate, endDate);
                        }
                    });
                }
            });
        }
    }

    /**
     * Parses each inbox entry into MRGSSamsungItem; initHandler handles HANDLER_PURCHASED_ITEMS
     * with no action, so the list does not reach the delegate.
     */
    private void getPurchasedItemsSync(String itemGroupId, int startNum, int endNum, String startDate, String endDate) {
        Message msg = new Message();
        try {

            // The inbox call takes no MODE argument, unlike init and getItemList.
            Bundle data = mIAPConnector.getItemsInbox(getContext().getPackageName(), itemGroupId, startNum, endNum, startDate, endDate);
            int statusCode = data.getInt(KEY_NAME_STATUS_CODE);
            msg.arg2 = statusCode;
            if (statusCode == 0) {
                ArrayList<String> temp = data.getStringArrayList(KEY_NAME_RESULT_LIST);
                List<MRGSSamsungItem> items = new ArrayList<MRGSSamsungItem>();
                if (temp != null) {
                    for (String r : temp) {
                        try {
                            MRGSSamsungItem item = MRGSSamsungItem.parseJSON(r);
                            items.add(item);
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse JSON with Samsung item", e);
                        }
                    }
                }
                msg.arg1 = HANDLER_PURCHASED_ITEMS;
                msg.obj = items;
            } else if (statusCode == -1001) {
                msg.arg1 = HANDLER_NEED_UPGRADE;
                msg.obj = data.getString(KEY_NAME_IAP_UPGRADE_URL);
            } else {
                String value = data.getString(KEY_NAME_ERROR_STRING);
                msg.arg1 = HANDLER_ERROR;
                msg.obj = value;
            }
            mHandler.sendMessage(msg);
        } catch (RemoteException e) {
            msg.arg1 = HANDLER_ERROR;
            msg.arg2 = Integer.MIN_VALUE;
            msg.obj = e.getMessage();
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Purchase flow: verify the package, log in, then open the billing activity with purchase
     * extras and listen for its result broadcast.
     */
    public void purchaseItem(final String itemGroupId, final String itemId) {
        if (checkIPA()) {
            login(new OnLoginListener() {
                @Override
                public void onLoginSuccess() {
                    MRGSPayLog.log(PAYLOG_TAG, String.format("Start purchasing item (%s, %s)", itemGroupId, itemId));
                    final String userId = MRGSUsers.instance().getCurrentUserId();
                    if (userId == null || userId.length() == 0) {
                        String error = "Samsung IAP: Cannot purchase item '" + itemId + "' because userId is null";
                        // Passing a null productId means the delegate receives purchaseFail with a
                        // null item.
                        requestFail(error, null, null);
                    } else {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("mrgs.samsung.ipa.purchase.success");
                        filter.addAction("mrgs.samsung.ipa.purchase.error");
                        filter.addAction("mrgs.samsung.ipa.purchase.canceled");

                        // The receiver remembers itemId and userId so that a success can be stored
                        // as pending for this user and matched to the right catalog item.
                        BroadcastReceiver receiver = new PurchaseBroadCastReceiver(itemId, userId);

                        registerAppReceiver(receiver, filter);
                        Intent intent = new Intent(getContext(), MRGSSamsungBillingActivity.class);
                        // NEW_TASK is needed because the activity is started from the application
                        // context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("mrgs.samsung.extra.intention", MRGSSamsungBillingActivity.INTENTION_PURCHASE);
                        intent.putExtra("mrgs.samsung.extra.groupId", itemGroupId);
                        intent.putExtra("mrgs.samsung.extra.itemId", itemId);
                        getContext().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Any package entry for IAP_PACKAGE counts as installed; a missing package manager or a lookup
     * miss returns false.
     */
    public static boolean isInstalledIapPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        } else {
            try {
                pm.getApplicationInfo(IAP_PACKAGE, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Valid only when the package exists and its first signature's hashCode equals
     * IAP_SIGNATURE_HASHCODE; any exception, including a missing package, returns false.
     */
    public static boolean isValidIAPPackage(Context paramContext) {
        PackageManager pm = paramContext.getPackageManager();
        if (pm == null) {
            return false;
        } else {
            try {
                PackageInfo info = pm.getPackageInfo(IAP_PACKAGE, PackageManager.GET_SIGNATURES);
                Signature[] signatures = info.signatures;
                // Null or empty signature arrays are rejected before signatures[0] is indexed.
                boolean isValidPackage = signatures != null && signatures.length != 0 && signatures[0].hashCode() == IAP_SIGNATURE_HASHCODE;
                return isValidPackage;
            } catch (Exception localException) {
            }
            return false;
        }
    }

    public static void installIAP() {
        installOrUpdateIAP("samsungapps://ProductDetail/com.sec.android.iap");
    }

    /**
     * Opens the given store URL (installIAP passes the product page of the IAP package) in a new
     * task; a missing handler for the URL is logged rather than thrown.
     */
    public static void installOrUpdateIAP(String url) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API 12, so older devices get just the
        // task flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("Samsung In-App Purchases are turned on but device is not Samsung");
        }
    }

    /**
     * Gate for every service operation: on failure it posts HANDLER_IAP_ERROR with a bitmask and
     * the caller does nothing more.
     */
    private boolean checkIPA() {
        boolean isInstalledIapPackage = MRGSSamsungBilling.isInstalledIapPackage(getContext());
        boolean isValidIAPPackage = MRGSSamsungBilling.isValidIAPPackage(getContext());
        if (isInstalledIapPackage && isValidIAPPackage) {
            return true;
        } else {
            Message msg = new Message();
            msg.arg1 = HANDLER_IAP_ERROR;
            msg.arg2 = 0;
            // Bit 1 means not installed and bit 2 means invalid; a missing package also fails the
            // signature lookup, so it gives 1|2 = 3, while an installed package with another
            // signature gives 2.
            if (!isInstalledIapPackage) {
                msg.arg2 |= 0x00000001;
            }
            if (!isValidIAPPackage) {
                msg.arg2 |= 0x00000002;
            }
            mHandler.sendMessage(msg);
            return false;
        }
    }

    private void initHandler() {
        // Single dispatch point for all results; returning false lets the Handler continue with
        // its default message handling.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Every message is dropped while no delegate is set, including upgrade and package
                // errors meant for mIapListener.
                if (mDelegate != null) {
                    switch (msg.arg1) {
                        case HANDLER_INIT_SUCCESSFUL:
                            MRGSLog.v("Samsung IAP init success");
                            break;
                        case HANDLER_NEED_UPGRADE:
                            if (mIapListener != null)
                                mIapListener.needUpgrade((String) msg.obj);
                            break;
                        case HANDLER_ERROR:
                            MRGSLog.error(String.format("Samsung Error %d: %s", msg.arg2, msg.obj != null ? msg.obj.toString() : ""));
                            break;
                        case HANDLER_LOGIN_SUCCESSFUL:
                            MRGSLog.v("Samsung login success");
                            break;
                        case HANDLER_LOGIN_ERROR:
                            MRGSLog.v("Samsung login error");
                            break;
                        case HANDLER_IAP_ERROR:
                            MRGSPayLog.log(PAYLOG_TAG, "HANDLER_IAP_ERROR: " + msg.arg2);
                            if (mIapListener != null) {
                                // Decodes the checkIPA bitmask: arg2 = 3 gives onError(true,
                                // true), and arg2 = 2 gives onError(false, true).
                                mIapListener.onError((msg.arg2 & 0x00000001) == 1, (msg.arg2 & 0x00000002) == 2);
                            }
                            break;
                        case HANDLER_ITEM_LIST:
                            // The cast holds because getItemListSync always posts an ArrayList
                            // here.
                            mDelegate.loadProductsDidFinished(mInstance, (ArrayList<MRGSPurchaseItem>) msg.obj);
                            break;
                        case HANDLER_PURCHASED_ITEMS:
                            break;
                        case HANDLER_PURCHASE_SUCCESS:
                            String answer = msg.getData() != null ? msg.getData().getString("answer") : "";
                            mDelegate.purchaseComplete(mInstance, (MRGSPurchaseItem) msg.obj, answer);
                            break;
                        case HANDLER_PURCHASE_ERROR:
                            String error = msg.getData() != null ? msg.getData().getString("error_string") : "";
                            // The delegate's text joins the status code and the message, for
                            // example arg2 = 5 and "x" give "5: x".
                            mDelegate.purchaseFail(mInstance, (MRGSPurchaseItem) msg.obj, String.format("%d: %s", msg.arg2, error));
                            break;
                        case HANDLER_PURCHASE_CANCELED:
                            mDelegate.purchaseFail(mInstance, (MRGSPurchaseItem) msg.obj, "User cancel");
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Initialises the service once per binding; a null connector logs an error and never calls
     * listener, so the queued request does not run.
     */
    private void init(final OnInitLister listener) {
        if (mIAPConnector == null) {
            MRGSLog.error("Cannot init Samsung IAP. IAPConnector is null.");
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Once Ready, later requests skip the IPC init and run the listener directly
                    // on this background thread.
                    if (mState == State.Ready) {
                        if (listener != null) {
                            listener.onInitialized();
                        }
                    } else {
                        Message message = new Message();
                        try {
                            // The listener is called before the success message is posted, so the
                            // chained request starts before "init success" is logged.
                            Bundle data = mIAPConnector.init(MODE);
                            int statusCode = data.getInt(KEY_NAME_STATUS_CODE);
                            message.arg2 = statusCode;
                            MRGSPayLog.log(PAYLOG_TAG, "init status code = " + statusCode);
                            if (statusCode == 0) {
                                message.arg1 = HANDLER_INIT_SUCCESSFUL;
                                mState = State.Ready;
                                if (listener != null) {
                                    listener.onInitialized();
                                }
                            } else if (statusCode == -1001) {
                                // On upgrade-needed or error statuses mState stays unchanged and
                                // the listener is not called, so the next request tries init
                                // again.
                                String value = data.getString(KEY_NAME_IAP_UPGRADE_URL);
                                message.arg1 = HANDLER_NEED_UPGRADE;
                                message.obj = value;
                            } else {
                                String value = data.getString(KEY_NAME_ERROR_STRING);
                                message.arg1 = HANDLER_ERROR;
                                message.obj = value;
                            }
                        } catch (RemoteException e) {
                            message.arg1 = HANDLER_ERROR;
                            message.arg2 = Integer.MIN_VALUE;
                            message.obj = e.getMessage();
                            MRGSPayLog.log(PAYLOG_TAG, "init error: " + e.getMessage());
                        }
                        mHandler.sendMessage(message);
                    }
                }
            });
        }
    }

    private void bindIapService(final OnIAPBindListener listener) {
        MRGSPayLog.log(PAYLOG_TAG, "bindIapService");
        // Если уже подключены к IAP сервису, можно вызывать таблицу товаров, покупать и т.д.
        if (mState == State.Binding || mState == State.Ready) {
            // A Binding or Ready state is treated as connected, and the listener runs at once
            // without a new bindService call.
            if (listener != null) {
                listener.onBindIapFinished();
            }
            return;
        }

        // A fresh connection is created for each bind; stop() later unbinds whichever one
        // mServiceConn holds.
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName componentName) {
                MRGSLog.v("IAP Service Disconnected...");
                // Resetting to Start and dropping the connector makes the next request rebind
                // instead of using a dead binder.
                mState = State.Start;
                mIAPConnector = null;
                mServiceConn = null;
            }

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The listener runs on the thread that receives the connection callback, and init
                // then moves the work to a background thread.
                mIAPConnector = IAPConnector.Stub.asInterface(iBinder);
                if (mIAPConnector != null) {
                    mState = State.Binding;
                    if (listener != null) {
                        listener.onBindIapFinished();
                    }
                } else {
                    mState = State.Start;
                    Message msg = new Message();
                    msg.arg1 = HANDLER_ERROR;
                    msg.arg2 = Integer.MIN_VALUE;
                    msg.obj = "Fail to bind Samsung IAP service";
                    mHandler.sendMessage(msg);
                }
            }
        };

        // The explicit component pins the binding to the IAP package, so another app cannot answer
        // this intent.
        Intent serviceIntent = new Intent(IAP_SERVICE_NAME);
        serviceIntent.setComponent(new ComponentName(IAP_PACKAGE, "com.sec.android.iap.service.IAPService"));
        getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends a purchase receipt for server verification on a background thread; every local
     * validation failure goes through requestFail with a "[Billing]" prefix, so the pending
     * receipt survives.
     */
    private void verifyPurchaseOnServer(final MRGSPurchaseItem purchase, final String answer) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

                // The receipt must be non-empty JSON containing mPaymentId and mPurchaseId.
                if (answer == null || answer.length() == 0) {
                    final String error = "[Billing] Ответ сервера Samsung был пустым";
                    requestFail(error, purchase.sku, null);
                    return;
                }

                MRGSMap data = MRGSJson.mapWithString(answer);
                MRGSMap product = new MRGSMap();
                product.put("localizedDescription", purchase.description);
                product.put("localizedTitle", purchase.title);
                product.put("price", purchase.price);
                product.put("productIdentifier", purchase.sku);

                // The request map groups the GET query, the POST body and the sending options
                // under fixed keys for MRGSTransferManager.
                MRGSMap executeRequestsList = new MRGSMap();

                MRGSMap getParams = new MRGSMap();
                getParams.put("action", "BankCheckReceipt");
                getParams.put("sq", purchase.sku);
                executeRequestsList.put("GET", getParams);

                if (!data.containsKey("mPaymentId")) {
                    final String error = "[Billing] Ответ сервера Samsung не содержал поля 'mPaymentId'";
                    requestFail(error, purchase.sku, null);
                    return;
                }

                // transactionId is set on the shared item before mPurchaseId is checked, so it
                // stays on the item even if that check fails.
                purchase.transactionId = data.valueForKey("mPaymentId").toString();

                if (!data.containsKey("mPurchaseId")) {
                    final String error = "[Billing] Ответ сервера Samsung не содержал поля 'mPurchaseId'";
                    requestFail(error, purchase.sku, null);
                    return;
                }

                // A negative cached price counts as unknown and is replaced by 1.0 when the
                // purchase is reported to MRGService.
                double cachedPrice = MRGSSamsungPrice.instance().getPrice(DEFAULT_GROUP_ID, purchase.sku);
                // Собираем платеж
                MRGService.instance().purchaseInfoSamsung(purchase, answer, cachedPrice < 0 ? 1.0 : cachedPrice);

                // The receipt field carries mPurchaseId and transactionIdentifier carries the sku;
                // the server's answer later reaches requestSuccess or requestFail.
                MRGSMap postParams = new MRGSMap();
                postParams.put("transactionReceipt", data.valueForKey("mPurchaseId").toString());
                postParams.put("transactionIdentifier", purchase.sku);
                postParams.put("transactionId", purchase.transactionId);

                postParams.put("product", product);
                postParams.put("platform", "Android");
                postParams.put("billing", "samsung");

                // The verify URL is optional and is forwarded only when the receipt contains it.
                if (data.containsKey("mVerifyUrl")) {
                    postParams.put("verifyUrl", data.valueForKey("mVerifyUrl").toString());
                }

                executeRequestsList.put("POST", postParams);

                MRGSMap httpParams = new MRGSMap();
                httpParams.put("SEND_NOW", true);
                httpParams.put("SECURE", true);

                executeRequestsList.put("SENDING_PARAMS", httpParams);

                // SEND_NOW and SECURE ask the transfer manager for an immediate secure request
                // instead of a batched one.
                MRGSTransferManager.addToSendingBuffer(executeRequestsList);
            }
        });
    }

    /**
     * All binding, receivers and activity starts use the application context from MRGService, not
     * an activity.
     */
    private static Context getContext() {
        return MRGService.getAppContext();
    }

    private static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts sent inside
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }

    public static String getDefaultGroupId() {
        return DEFAULT_GROUP_ID;
    }

    public static void setDefaultGroupId(String defaultGroupId) {
        DEFAULT_GROUP_ID = defaultGroupId;
    }

    public static void setMode(int mode) {
        MRGSSamsungBilling.MODE = mode;
    }

    /**
     * Connection lifecycle states; see mState for the transitions.
     */
    private static enum State {
        Start,
        Binding,
        Ready
    }

    /**
     * Receives upgrade URLs and package problems; it is called only while a delegate is also set.
     */
    public static interface IapListener {
        public void needUpgrade(String url);

        public void onError(boolean isNotInstalledIAPPackageError, boolean isInvalidIAPPackageError);
    }

    public static interface OnLoginListener {
        public void onLoginSuccess();
    }

    //
    //
    // Inner classes
    //
    //

    private interface OnIAPBindListener {
        public void onBindIapFinished();
    }

    private interface OnInitLister {
        public void onInitialized();
    }

    /**
     * One-shot receiver for a single purchase attempt; it is bound to the item and user that
     * started that purchase.
     */
    private class PurchaseBroadCastReceiver extends BroadcastReceiver {
        private final String mItemId;
        private final String mUserId;

        public PurchaseBroadCastReceiver(String itemId, String userId) {
            mItemId = itemId;
            mUserId = userId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means one broadcast ends this purchase attempt.
            context.unregisterReceiver(this);

            Message msg = new Message();

            String purchaseItemId = intent.getStringExtra("mrgs.samsung.extra.purchase.itemId");

            // Broadcasts whose itemId extra differs from the requested item are ignored, and a
            // missing extra also counts as a mismatch.
            if (mItemId.equals(purchaseItemId)) {
                MRGSPurchaseItem item = getProductInfo(mItemId);
                msg.obj = item;

                // The item must already be in the catalog, so getProductsInfo has to load products
                // before a purchase can complete.
                if (item == null) {
                    String error = "[Billing] Не удалось найти MRGSPurchaseItem с itemId=" + purchaseItemId;
                    requestFail(error, null, null);
                } else if ("mrgs.samsung.ipa.purchase.success".equals(intent.getAction())) {

                    String answer = intent.getStringExtra("mrgs.samsung.extra.purchase.success.object");
                    // The receipt is stored as pending before verification, so restoreTransaction
                    // can resend it if verification never finishes.
                    MRGSSamsungPendingPurchases.instance().put(answer, mUserId);

                    verifyPurchaseOnServer(item, answer);

                } else if ("mrgs.samsung.ipa.purchase.error".equals(intent.getAction())) {
                    msg.arg1 = HANDLER_PURCHASE_ERROR;
                    // Without extras the error code defaults to 0, and the delegate still receives
                    // the error string from the intent.
                    msg.arg2 = intent.getExtras() != null ? intent.getExtras().getInt("mrgs.samsung.extra.purchase.error.code") : 0;
                    Bundle bundle = new Bundle();
                    bundle.putString("error_string", intent.getStringExtra("mrgs.samsung.extra.purchase.error.string"));
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                } else if ("mrgs.samsung.ipa.purchase.canceled".equals(intent.getAction())) {
                    msg.arg1 = HANDLER_PURCHASE_CANCELED;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }
}
