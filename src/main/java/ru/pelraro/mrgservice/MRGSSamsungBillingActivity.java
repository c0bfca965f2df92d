/*
 * Connects the app to the Samsung in-app purchase package. It is started with an intention extra
 * and launches the matching Samsung activity for a result. It then turns that result into
 * broadcasts that reach only this app's package, and finishes. onCreate picks login or purchase
 * from EXTRA_INTENTION and forwards the group and item ids. onActivityResult matches the request
 * code and maps the result code, status code and returned extras onto the ACTION_* constants, so
 * callers learn the outcome by listening for those actions rather than from a direct result.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class MRGSSamsungBillingActivity extends Activity {

    // Intentions for MRGSSamsungBillingActivity.
    protected final static String EXTRA_INTENTION = "mrgs.samsung.extra.intention";
    protected final static int INTENTION_LOGIN = 1;
    protected final static int INTENTION_PURCHASE = 2;
    // Login intention results.
    protected final static String ACTION_LOGIN_SUCCESS = "mrgs.samsung.ipa.login.success";
    protected final static String ACTION_LOGIN_ERROR = "mrgs.samsung.ipa.login.error";
    // Purchase intention extras.
    protected final static String EXTRA_ITEM_GROUP_ID = "mrgs.samsung.extra.groupId";
    protected final static String EXTRA_ITEM_ID = "mrgs.samsung.extra.itemId";
    protected final static String ACTION_PURCHASE_SUCCESS = "mrgs.samsung.ipa.purchase.success";
    protected final static String ACTION_PURCHASE_ERROR = "mrgs.samsung.ipa.purchase.error";
    protected final static String ACTION_PURCHASE_CANCELED = "mrgs.samsung.ipa.purchase.canceled";
    /**
     * The item id is attached to success, error and cancel broadcasts alike, the error code and
     * string only to errors, and the result object only to successes.
     */
    protected final static String EXTRA_PURCHASE_ITEM_ID = "mrgs.samsung.extra.purchase.itemId";
    protected final static String EXTRA_PURCHASE_ERROR_CODE = "mrgs.samsung.extra.purchase.error.code";
    protected final static String EXTRA_PURCHASE_ERROR_STRING = "mrgs.samsung.extra.purchase.error.string";
    protected final static String EXTRA_PURCHASE_SUCCESS_OBJECT = "mrgs.samsung.extra.purchase.success.object";

    // Codes for onActivityResult.
    private final static int REQUEST_LOGIN = 1001;
    private final static int REQUEST_PURCHASE = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState){
    	MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity onCreate");
        super.onCreate(savedInstanceState);

        // Create view
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);

        // Check activity intention.
        int intention = getIntent().getIntExtra(EXTRA_INTENTION,INTENTION_LOGIN);
        switch (intention) {
            case INTENTION_LOGIN: {
                MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity. Login.");
                final ComponentName componentName = new ComponentName(
                        "com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                startActivityForResult(intent, REQUEST_LOGIN);
            } break;
            case INTENTION_PURCHASE: {
            	MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity. Purchase.");
                final Bundle bundle = new Bundle();
                // The request carries this app's package name plus the group and item ids copied
                // from the launching intent; a missing id extra is put as null.
                bundle.putString("THIRD_PARTY_NAME", this.getPackageName());
                bundle.putString("ITEM_GROUP_ID", getIntent().getStringExtra(EXTRA_ITEM_GROUP_ID));
                bundle.putString("ITEM_ID", getIntent().getStringExtra(EXTRA_ITEM_ID));

                final ComponentName componentName = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.PaymentMethodListActivity");
                final Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                intent.setComponent(componentName);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_PURCHASE);
            } break;
            // An unknown intention is only logged; no Samsung activity is started and no broadcast
            // is sent.
            default: {
            	String log = String.format("Unknown intention for MRGSSamsungBillingActivity: %d",intention);
                MRGSLog.error(log);
                MRGSPayLog.log ("SamsungBilling ", log);
            } break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity onActivityResult");
        switch (requestCode) {
            case REQUEST_LOGIN: {
                // Any result other than RESULT_OK, including a cancel, is reported as a login
                // error.
                if (resultCode == RESULT_OK) {
                    sendAppBroadcast(new Intent(ACTION_LOGIN_SUCCESS));
                    MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity login ok");
                } else {
                    sendAppBroadcast(new Intent(ACTION_LOGIN_ERROR));
                    MRGSPayLog.log ("SamsungBilling ", "MRGSSamsungBillingActivity login error");
                }
                finish();
            } break;
            case REQUEST_PURCHASE: {

            	// statusCode starts at 1, so a RESULT_OK reply whose extras are missing or lack
            	// ITEM_ID is reported as a purchase error with an empty item id and an empty
            	// message.
            	String strResultObject = "";
            	String strItemId = "";
            	String msg = "";
				int statusCode = 1;
				// With no reply intent the activity just finishes and no purchase broadcast is
				// sent, so listeners hear nothing for this attempt.
				if (data == null) {
					MRGSPayLog.log("SamsungBilling ", "REQUEST_PURCHASE and data is null");
					finish();
					break;
				}
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("ITEM_ID")) {
						String strID = extras.getString("THIRD_PARTY_NAME");
						statusCode = extras.getInt("STATUS_CODE");
						msg = extras.getString("ERROR_STRING");
						strItemId = extras.getString("ITEM_ID");
						strResultObject = extras.getString("RESULT_OBJECT");
						// Null strings from the reply become empty ones so the logs and broadcast
						// extras carry no null; the item id is handled separately below.
						if (strID == null)
							strID = "";
						if (msg == null)
							msg = "";
						if (strResultObject == null)
							strResultObject = "";
						MRGSLog.v("3rdParty Name : " + strID + "\n"
								+ "ItemId        : " + strItemId
								+ "\n" + "StatusCode    : " + statusCode
								+ "\n" + "errorString   : " + msg);
						MRGSPayLog.log("SamsungBilling ", "3rdParty Name : " + strID + "\n"
								+ "ItemId        : " + strItemId
								+ "\n" + "StatusCode    : " + statusCode
								+ "\n" + "errorString   : " + msg);
						// A reply that has the ITEM_ID key but a null value ends the activity
						// without any broadcast.
						if (strItemId == null) {
							MRGSPayLog.log("SamsungBilling ", "REQUEST_PURCHASE and itemId is null");
							finish();
							break;
						}
					}
				}

            	// Example: RESULT_OK with STATUS_CODE 0 sends ACTION_PURCHASE_SUCCESS with the
            	// item id and RESULT_OBJECT; RESULT_OK with STATUS_CODE 5 sends
            	// ACTION_PURCHASE_ERROR carrying code 5 and the ERROR_STRING; RESULT_CANCELED
            	// sends ACTION_PURCHASE_CANCELED; any other result code sends nothing.
            	if (resultCode == RESULT_OK) {
					if (statusCode == 0) {
                        Intent intent = new Intent(ACTION_PURCHASE_SUCCESS);
                        intent.putExtra(EXTRA_PURCHASE_ITEM_ID, strItemId);
						intent.putExtra(EXTRA_PURCHASE_SUCCESS_OBJECT, strResultObject);
                        sendAppBroadcast(intent);
                        MRGSPayLog.log ("SamsungBilling ","MRGSSamsungBillingActivity purchase item (" + strItemId + ") ok.");
                    } else {
                        Intent intent = new Intent(ACTION_PURCHASE_ERROR);
                        intent.putExtra(EXTRA_PURCHASE_ITEM_ID, strItemId);
                        intent.putExtra(EXTRA_PURCHASE_ERROR_CODE, statusCode);
                        intent.putExtra(EXTRA_PURCHASE_ERROR_STRING, msg);
                        sendAppBroadcast(intent);
                        MRGSPayLog.log ("SamsungBilling ","MRGSSamsungBillingActivity purchase item (" + strItemId + ") error: " + msg);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Intent intent = new Intent(ACTION_PURCHASE_CANCELED);
                    intent.putExtra(EXTRA_PURCHASE_ITEM_ID, strItemId);
                    sendAppBroadcast(intent);
                    MRGSPayLog.log ("SamsungBilling ","MRGSSamsungBillingActivity purchase item (" + strItemId + ") cancel.");
                }
                // Every purchase path ends in finish, so each launch handles exactly one purchase
                // reply.
                finish();
            } break;
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            } break;
        }
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this app, so other installed
        // apps do not receive login or purchase results.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
