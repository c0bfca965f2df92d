/*
 * Connects a Cocos2d-x game to the MRGS SDK: static entry points start ads, purchases, product
 * queries, rating and feedback dialogs, promo codes, analytics and local pushes, and the SDK
 * callbacks send results back through the native methods declared near the end. Everything shares
 * the mActivity and mInstance fields, which initService sets once, so it must run before any other
 * entry point. Most dialog and billing work goes to the UI thread. Results are turned into JSON
 * strings and posted to the GL thread with runOnGLThread before the native call, while ad
 * callbacks go through the replaceable threadHelper instead.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

import ru.pelraro.games.android.luckyfields.LFCrashReporterService;

/**
 * One shared instance, created in initService, is the delegate for server data, billing and promo
 * codes, so its interface methods and private native methods run against mInstance.
 */
public class MRGSHelper
        implements
        MRGSServerData.MRGSServerDataDelegate,
        MRGSBillingDelegate,
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate,
        MRGSPromoCodes.MRGSPromoCodesDelegate {

    private static final String LOG_TAG = "MRGSHelper";
    private static final int ADMAN_SHOWCASE = 1;
    private static final int ADMAN_FULLSCREEN_BANNER = 2;

    /**
     * Both fields stay null until initService runs; nearly every static method dereferences one of
     * them, so calling them earlier throws a NullPointerException.
     */
    static Cocos2dxActivity mActivity = null;
    static MRGSHelper mInstance = null;

    /**
     * The default runs ad callbacks inline on whatever thread the SDK calls them on; because the
     * field is public and non-final, another ThreadHelper can be assigned to move them onto a
     * different thread before they reach native code.
     */
    public static ThreadHelper threadHelper = new ThreadHelper() {
        @Override
        public void runOnNecessaryThread(Runnable callback) {
            callback.run();
        }
    };

    public interface ThreadHelper {
        void runOnNecessaryThread(Runnable callback);
    }

    /**
     * On the main thread the runnable runs synchronously before this returns; from any other
     * thread it is only posted, so the caller can return before the ad call has happened.
     */
    private static void invokeUiThreadIfNeeded(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    /**
     * Reuses the last advertising instance the SDK kept and creates one only when there is none,
     * tied to MRGService's current activity rather than to mActivity.
     */
    private static MRGSAdvertising getAdvertising() {
        MRGSAdvertising advertising = MRGSAdvertising.getLastInstance();
        if (advertising == null) {
            advertising = MRGSAdvertising.createInstance(MRGService.instance().getCurrentActivity());
        }
        return advertising;
    }

    /** The game activity set by initService, or null before it. */
    public static Activity getMainActivity() {
        return mActivity;
    }

    /**
     * The null check makes repeated calls no-ops, so the first activity passed stays bound for the
     * life of the process. The service is created before the billing delegate and push handlers
     * are attached. Pushes, both remote and local, are routed to PushDelegate rather than to
     * mInstance.
     */
    public static void initService(Cocos2dxActivity activity) {
        if (mActivity == null) {
            mActivity = activity;
            mInstance = new MRGSHelper();
            MRGService.service(mActivity, mInstance, "YOUR_APP_ID", "YOUR_APP_SECRET");
            MRGSBilling.instance().setDelegate(mInstance);
            MRGService.instance().initPush(PushDelegate.instance());
            MRGSLocalPushService.setDelegate(PushDelegate.instance());
        }
    }

	public static void onWindowFocusChanged(final boolean hasFocus) {
		Log.d(LOG_TAG, "onWindowFocusChanged = " + hasFocus);
		// The native focus handler is an instance method reached through mInstance, and it is
		// posted to the GL thread so it runs on the engine's thread and not on the UI thread that
		// reported the change.
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				mInstance.onFocusChanged(hasFocus);
			}
		});
		
	}

    public static void admanLoadData(final int type) {
        Log.v(LOG_TAG, String.format("admanLoadData(%d)", type));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Only the two ADMAN_ constants are acted on; any other type is ignored with no
                // callback, so the native side waits for a load result that never comes. The same
                // rule holds in admanOpen, admanClose and admanRelease.
                switch (type) {
                    case ADMAN_SHOWCASE:
                        MRGSHelper.getAdvertising().loadShowcase(AdmanDelegate.instance());
                        break;
                    case ADMAN_FULLSCREEN_BANNER:
                        MRGSHelper.getAdvertising().loadFullscreen(AdmanDelegate.instance());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void admanOpen(final int type) {
        Log.v(LOG_TAG, String.format("admanOpen(%d)", type));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case ADMAN_SHOWCASE:
                        MRGSHelper.getAdvertising().openShowcase();
                        break;
                    case ADMAN_FULLSCREEN_BANNER:
                        MRGSHelper.getAdvertising().openFullscreen();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void admanClose(final int type) {
        Log.v(LOG_TAG, String.format("admanClose(%d)", type));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case ADMAN_SHOWCASE:
                        MRGSHelper.getAdvertising().closeShowcase();
                        break;
                    case ADMAN_FULLSCREEN_BANNER:
                        MRGSHelper.getAdvertising().closeFullscreen();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void admanRelease(final int type) {
        Log.v(LOG_TAG, String.format("admanRelease(%d)", type));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case ADMAN_SHOWCASE:
                        MRGSHelper.getAdvertising().releaseShowcase();
                        break;
                    case ADMAN_FULLSCREEN_BANNER:
                        MRGSHelper.getAdvertising().releaseFullscreen();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public static void admanSetTitle(final String title) {
        Log.v(LOG_TAG, "admanSetTitle()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Sets the showcase title only; fullscreen banners are not affected.
                MRGSHelper.getAdvertising().setShowcaseTitle(title);
            }
        });
    }

    public static void buy(final String sku) {
		// The purchase starts on the UI thread, and its outcome arrives later through
		// purchaseComplete or purchaseFail, not through a return value.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MRGSBilling.instance().buyItem(sku);
				
			}
		});
	}

    /**
     * Lazily created singleton that translates SDK advertising callbacks into the integer type
     * codes used by the adman entry points.
     */
    static class AdmanDelegate implements MRGSAdvertising.LoadDelegate {

        private AdmanDelegate() {

        }

        private static  AdmanDelegate mInstance;
        /**
         * Synchronized so two threads asking at once cannot create two delegates.
         */
        static synchronized AdmanDelegate instance() {
            if (mInstance == null) {
                mInstance = new AdmanDelegate();
            }
            return mInstance;
        }

        @Override
        public void onLoadComplete(MRGSAdvertising.AdvertisingType advertisingType, final boolean notification) {
            Log.v(LOG_TAG, String.format("AdmanDelegate.onLoadComplete(%s, %s)", advertisingType, notification));
            final int type;
            // FULLSCREEN maps to ADMAN_FULLSCREEN_BANNER and every other advertising type falls
            // back to ADMAN_SHOWCASE, so a new SDK type would be reported as a showcase. The same
            // mapping is repeated in onViewComplete and onNoAd.
            switch (advertisingType) {
                case FULLSCREEN:
                    type = ADMAN_FULLSCREEN_BANNER;
                    break;
                default:
                    type = ADMAN_SHOWCASE;
                    break;
            }
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onAdmanLoadComplete(type, notification);
                }
            });
        }

        @Override
        public void onVideoComplete(MRGSAdvertising.AdvertisingType advertisingType) {

        }

        @Override
        public void onViewComplete(MRGSAdvertising.AdvertisingType advertisingType) {
            Log.v(LOG_TAG, String.format("AdmanDelegate.onViewComplete(%s)", advertisingType));
            final int type;
            switch (advertisingType) {
                case FULLSCREEN:
                    type = ADMAN_FULLSCREEN_BANNER;
                    break;
                default:
                    type = ADMAN_SHOWCASE;
                    break;
            }
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onAdmanViewComplete(type);
                }
            });
        }

        @Override
        public void onNoAd(MRGSAdvertising.AdvertisingType advertisingType) {
            Log.v(LOG_TAG, String.format("AdmanDelegate.onNoAd(%s)", advertisingType));
            final int type;
            switch (advertisingType) {
                case FULLSCREEN:
                    type = ADMAN_FULLSCREEN_BANNER;
                    break;
                default:
                    type = ADMAN_SHOWCASE;
                    break;
            }
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onAdmanNoAd(type);
                }
            });
        }
    }

	public static void getProductInfo(final String skuListSrting) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Both branches end in a single productsLoadDidFinish call: a JSON list from
				// loadProductsDidFinished on success, or the plain text BillingNotAvailable here,
				// which the native side must tell apart from JSON.
				if (MRGSBilling.isBillingAvailable(mActivity)) {
					MRGSLog.vp("getProductInfo = " + skuListSrting);
					// The argument is split on a literal pipe, escaped because split takes a
					// regex. For example "gold|gems|vip" gives three SKUs. An empty string gives
					// one empty SKU, and trailing empty entries such as in "a|b|" are dropped by
					// split.
					String[] list = skuListSrting.split("\\|");
					MRGSLog.vp("list.length = " + list.length);
					ArrayList<String> skuList = new ArrayList<String>();
					for (int i = 0; i < list.length; i++)
						skuList.add(list[i]);
					MRGSLog.vp("skuList = " + skuList.toString());
					MRGSBilling.instance().getProductsInfo(skuList);
				}
				else
				{
					// With Samsung billing and no IAP package installed, the install is offered
					// first, and the failure is still reported right after.
					if (MRGSBilling.getBillingName().equals("samsung") && !MRGSSamsungBilling.isInstalledIapPackage(mActivity))
						MRGSSamsungBilling.installIAP();
					
					// Moves from the UI thread to the GL thread so the native callback runs on the
					// engine thread, as in every other result path.
					mActivity.runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							mInstance.productsLoadDidFinish("BillingNotAvailable");
						}
					});
				}
			}
		});
	}
	
	public static void addSamsungProductPrice(final String itemId, final double priceInUSD)
	{
		MRGSSamsungPrice.instance().addProductPrice("", itemId, priceInUSD);
	}
	
	public static boolean isGoogleBilling()
	{
		return MRGSBilling.getBillingName().equals("google");
	}
	
	public static boolean isSamsungBilling()
	{
		return MRGSBilling.getBillingName().equals("samsung");
	}
	
	@Override
	public void loadProductsDidFinished(MRGSBilling billing,
			ArrayList<MRGSPurchaseItem> productList) {
		
		// The whole product list is serialized on the SDK's callback thread, and only the finished
		// string crosses to the GL thread. An empty product list becomes an empty JSON array, not
		// the BillingNotAvailable marker.
		MRGSList products = new MRGSList();
		for (MRGSPurchaseItem item : productList)
		{
			MRGSMap dict = item.dictionary;
			products.add(dict);
		}
		final String json = MRGSJson.stringWithList(products);
		MRGSLog.vp("loadProductsDidFinished = " + json);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				productsLoadDidFinish(json);
			}
		});
	}

	@Override
	public void purchaseComplete(MRGSBilling billing, final MRGSPurchaseItem item,
			String answer) {
		MRGSLog.vp("purchaseComplete = " + answer);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onBuyFinished(true, item.sku);
			}
		});
	}

	@Override
	public void purchaseFail(MRGSBilling billing, final MRGSPurchaseItem item,
			String error) {
		MRGSLog.vp("purchaseFail = " + error);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				// The failed item or its SKU can be null; both cases are turned into an empty
				// string so the native call always gets a non-null SKU.
				String sid = item == null ? "" : item.sku;
				if (sid == null)
					sid = "";
				onBuyFinished(false, sid);
				
			}
		});
	}
	
	public static void authorizeUser(String uid)
	{
        
        // If the requested user is already the current one, the method returns before touching the
        // stored user list.
        MRGSMap currentUser = MRGSUsers.instance().getCurrentUser();
        if (currentUser != null)
        {
            String userId = currentUser.valueForKey("userId").toString();
            if (userId.equals(uid))
            {
                MRGSLog.log("user("+uid+") already authorization. Continue.");
                return;
            }
        }
        
        boolean isRegisterUser = false;
        String userId;
        MRGSList userList = MRGSUsers.instance().getAllUsers();
        // Users are scanned in list order, and each one before the match is removed, while those
        // after it are kept because of the break. For example, with users A, B, C and uid B, A is
        // removed, B is found, and C stays. When nothing matches, every user is removed and then
        // the uid is registered.
        for(Object usObj: userList) {
            MRGSMap map = (MRGSMap)usObj;
            userId = map.valueForKey("userId").toString();
            if (userId.equals(uid))
            {
                isRegisterUser = true;
                MRGSLog.log("user("+uid+") registered");
                break;
            }
            else
            {
                MRGSLog.log("user("+uid+") not registered, remove old user("+userId+")");
                MRGSUsers.instance().removeUser(userId);
            }
        }
        
        if (!isRegisterUser)
        {
            MRGSLog.log("registered new user("+uid+")");
            MRGSUsers.instance().registerNewUser(uid, 1);
        }
        
        MRGSLog.log("authorization user("+uid+")");
        // Authorization always runs last, so a newly registered user and an existing one take the
        // same final step.
        MRGSUsers.instance().authorizationUserWithId(uid);
	}

	@Override
	public void loadServerDataDidFinished(MRGSMap serverData) {
		MRGSLog.vp("serverData = " + serverData);
		// Converted to JSON before posting so the GL-thread runnable captures only an immutable
		// string, not the SDK's map. loadPromoBannersDidFinished does the same.
		final String serverDataJson = MRGSJson.stringWithMap(serverData);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				serverData(serverDataJson);
			}
		});
	}
	
	@Override
	public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
		MRGSLog.vp("promoBanners = " + promoBanners);
		final String promoBannersDataJson = MRGSJson.stringWithMap(promoBanners);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				promoBanners(promoBannersDataJson);
			}
		});
	}

	public static String getModelName() {
		return MRGSDevice.instance().getModel();
	}

	public static int getReachability() {
		// The integer status is logged and returned unchanged; its meaning is set by MRGSDevice.
		int reachability = MRGSDevice.instance().getReachability();
		MRGSLog.log("reachability status = " + reachability);
		return reachability;
	}
	
	public static void rateIt() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// BadTokenException, thrown when a dialog is attached to a window that is no
				// longer valid, is logged instead of crashing the UI thread.
				try {
					MRGSRate.create().open(true);
				} catch (WindowManager.BadTokenException e) {
					MRGSLog.error(e);
				}
			}
		});
	}
	
	public static void rateItWithStrings(final String title, final String rate, final String cancel, final String feedback) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MRGSRate rateActivity = MRGSRate.create();
					// Every label is set before open, because the dialog takes its text at the
					// moment it is shown.
					rateActivity.setAlertTitle(title);
					rateActivity.setAlertRateButton(rate);
					rateActivity.setAlertCancelButton(cancel);
					rateActivity.setAlertFeedbackButton(feedback);
					rateActivity.open(true);
				} catch (WindowManager.BadTokenException e) {
					MRGSLog.error(e);
				}
			}
		});
	}
	
	/**
	 * Unlike the dialogs, this runs on the caller's thread and starts activities directly. The two
	 * store checks are independent, so with neither billing name nothing opens.
	 */
	public static void gotoRate() {
		if (isGoogleBilling()) {
	        String packageName = mActivity.getPackageName();
	        Uri uri = Uri.parse("market://details?id=" + packageName);
	        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        // When no app handles the market scheme, the web store page for the same package is
	        // opened instead.
	        try {
	        	mActivity.startActivity(goToMarket);
	        } catch (ActivityNotFoundException e) {
	            uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
	            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        }
		}
		if (isSamsungBilling()) {
			
			String packageName = mActivity.getPackageName();
			// This branch tries no fallback, so a missing store app lets ActivityNotFoundException
			// reach the caller.
			Uri uri = Uri.parse("samsungapps://ProductDetail/" + packageName);
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
    }
	
	public static void openFeedbackWindow() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MRGSSendFeedbackActivity.create().open(false);
			}
		});
	}
	
	public static void openFeedbackWindowWithStrings(final String feedback, 
			final String title, 
			final String email,
			final String body,
			final String send,
			final String cancel) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				MRGSSendFeedbackActivity feedbackActivity = MRGSSendFeedbackActivity.create();
				feedbackActivity.setFeedBackBodyTitle(body);
				feedbackActivity.setFeedBackCancelButton(cancel);
				feedbackActivity.setFeedBackEmailTitle(email);
				feedbackActivity.setFeedBackSendButton(send);
				feedbackActivity.setFeedBackSendFeedBackTitle(feedback);
				feedbackActivity.setFeedBackTitle(title);
				feedbackActivity.open(false);
			}
		});
	}
	
    static void createPromoCode(int level)
    {
    	// The delegate is set again before each request so the results come back to mInstance;
    	// this needs initService to have run, or a null delegate is set.
    	MRGSPromoCodes.instance().setDelegate(mInstance);
        MRGSPromoCodes.instance().createCode(level);
    }
    
    public static void getAllPromoCodes()
    {
    	MRGSPromoCodes.instance().setDelegate(mInstance);
        MRGSPromoCodes.instance().getAllCodes();
    }

	@Override
	public void createPromoCodeSuccessful(MRGSMap promo) {
		final String promoJson = MRGSJson.stringWithMap(promo);
		MRGSLog.vp("promoJson = " + promoJson);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				createPromoCodeSuccessful(promoJson);
			}
		});
	}

	@Override
	public void promoCodeFailed(final String error) {
		MRGSLog.vp("promoCodeFailed() error = " + error);
		// The native side gets only the error text, with no sign of which promo request failed.
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				createPromoCodeFailed(error);
			}
		});
	}

	@Override
	public void getAllPromoCodesSuccessful(MRGSList promos) {
		final String promosJson = MRGSJson.stringWithList(promos);
		MRGSLog.vp("promosJson = " + promosJson);
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				getAllPromoCodesSuccessful(promosJson);
			}
		});
	}

	public static String getOpenUDID() {
		return MRGSDevice.instance().getOpenUDID();
	}

	public static String getGoogleAccountPrimary() {
		return MRGSDevice.instance().getGoogleAccountPrimary();
	}

	public static void sendHandleException(String msg) {
		// Null messages are dropped; others are sent under the CppCrash tag.
		if (msg != null)
			MRGService.sendHandleException(msg, "CppCrash");
	}

	public static void saveLogcat() {
		// Starts the crash-reporter service with the game activity as its context.
		mActivity.startService(new Intent(mActivity, LFCrashReporterService.class));
	}
	
	public static void addLocalPush(String msg, int notificationId, int unixTimeStamp) {
		MRGSLog.log("addLocalPush msg = " + msg
				+ "; notificationId = " + notificationId 
				+ "; unixTimeStamp = " + unixTimeStamp);
		// The notification is built from the three values as given, and its icon is set by name
		// before it is scheduled through the game activity.
		MRGSPushNotification notification = MRGSPushNotification
				.create(msg, notificationId, unixTimeStamp);
		notification.setIcon("icon");
		MRGSLocalPushService.addLocalPush(mActivity, notification);
	}
	
	public static void removeLocalPush(int notificationId) {
		MRGSLog.log("removeLocalPush notificationId = " + notificationId);
		// Removes by the same notificationId used when the push was added.
		MRGSLocalPushService.removeLocalPush(mActivity, notificationId);
	}

	/**
	 * initService gives pushes to PushDelegate, not to this instance, so these handlers only log
	 * whatever reaches them.
	 */
	@Override
	public void clickOnNotification(int idNotify, String title, String msg, boolean isLocal) {
		MRGSLog.log("MainActivity clickOnNotification");
		MRGSLog.vp("title = " + title);
		MRGSLog.vp("msg = " + msg);
		MRGSLog.vp("notifyId = " + idNotify);
	}
	
	@Override
	public void receivedNotification(int idNotify, String title, String msg, boolean isLocal) {
		MRGSLog.log("MainActivity receivedNotification");
		MRGSLog.vp("title = " + title);
		MRGSLog.vp("msg = " + msg);
		MRGSLog.vp("notifyId = " + idNotify);
	}

	public void onViewComplete() {
		// Do nothing.
	}

    // Keys and values come as "---"-separated lists; empty entries are skipped.
    public static Map mapFromKeyVal(String keys, String vals) {
        // Java's split drops trailing empty strings but keeps inner ones. For example, keys
        // "a------c" with vals "1---2---3" gives three pairs, and since the middle key is empty
        // the result is {a=1, c=3}. With keys "a---b---" and vals "1---2" both sides have length
        // two, giving {a=1, b=2}.
        String [] keysArr = keys.split("---");
        String [] valsArr = vals.split("---");
        Map res = new HashMap();
        // On a count mismatch the error is logged and an empty map is returned, so the Flurry
        // event is still sent, just without parameters.
        if (keysArr.length != valsArr.length) {
            MRGSLog.error("Keys and vals lenght is not equal!");
        } else {
            for (int i = 0; i < keysArr.length; ++i) {
                if (keysArr[i].length() > 0 && valsArr[i].length() > 0)
                    res.put(keysArr[i], valsArr[i]);
            }
        }
        return res;
    }

    public static void flurryEvent(String event) {
        MRGService.instance().flurryEvent(event);
    }

    public static void flurryEventWithParams(String event, String keys, String vals) {
        // Parameters share the mapFromKeyVal format and rules, and the start and stop variants
        // below build their maps the same way.
        Map params = mapFromKeyVal(keys, vals);
        MRGService.instance().flurryEvent(event, params);
    }

    public static void flurryEventStartWithParams(String event, String keys, String vals) {
        Map params = mapFromKeyVal(keys, vals);
        MRGService.instance().flurryEventStart(event, params);
    }

    public static void flurryEventStop(String event) {
        MRGService.instance().flurryEventStop(event);
    }

    public static void flurryEventStopWithParams(String event, String keys, String vals) {
        Map params = mapFromKeyVal(keys, vals);
        MRGService.instance().flurryEventStop(event, params);
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSMetrics.addMetric(metricId, value, level, objectId);
    }

    public static void onLogin(String social) {
        MRGSSocial.onLogin(social);
    }

    public static void onPost(String social, String postId) {
        MRGSSocial.onPost(social, postId);
    }

    public static void onInvite(String social, int invitedCount) {
        MRGSSocial.onInvite(social, invitedCount);
    }

    public static void setFriends(String social, int count) {
        MRGSSocial.setFriends(social, count , null);
    }

	/*
	 * native part
	 * */
    static native void onAdmanLoadComplete(int type, boolean notification);
    /**
     * The static callbacks are called from AdmanDelegate, which has no MRGSHelper reference; the
     * instance methods below are called on this object or on mInstance, always from a runnable
     * posted to the GL thread.
     */
    static native void onAdmanViewComplete(int type);
    static native void onAdmanNoAd(int type);
	private native void onBuyFinished(boolean success, String sku);
	private native void onFocusChanged(boolean hasFocus);
	final native void productsLoadDidFinish(String json);
	private native void serverData(String json);
	private native void promoBanners(String json);
	private native void createPromoCodeSuccessful(String promo);
	private native void createPromoCodeFailed(String error);
	private native void getAllPromoCodesSuccessful(String promos);

    /**
     * Receives both server and local pushes registered in initService; the handlers only log the
     * id, title, text and whether the push was local or from the server.
     */
    private static class PushDelegate implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate {
        private static PushDelegate mInstance;
        /**
         * Lazy, synchronized singleton, so initPush and MRGSLocalPushService get the same delegate
         * object.
         */
        static synchronized PushDelegate instance() {
            if (mInstance == null) {
                mInstance = new PushDelegate();
            }
            return mInstance;
        }
        @Override
        public void clickOnNotification(int notificationId, String title, String message, boolean isLocal) {
            Log.v(LOG_TAG, String.format("PushDelegate.clickOnNotification(%d, '%s', '%s', %s)",
                    notificationId, title, message, isLocal ? "local" : "server"));
        }

        @Override
        public void receivedNotification(int notificationId, String title, String message, boolean isLocal) {
            Log.v(LOG_TAG, String.format("PushDelegate.receivedNotification(%d, '%s', '%s', %s)",
                    notificationId, title, message, isLocal ? "local" : "server"));
        }
    }
}
