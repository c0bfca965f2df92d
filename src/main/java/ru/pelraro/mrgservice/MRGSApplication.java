/*
 * Keeps the app's install record and session timing, and queues run and exit reports. A lazily
 * created singleton reads the package name, label, version and build through the app context's
 * PackageManager, caching each value once it is found. registerApplication keeps the registration
 * and login times as an archived, encoded, Base64 string under one user-defaults key.
 * isEffectiveRegistration reads that string back to grant a one-time flag. startSession stamps a
 * start time and queues an applicationRun message; endSession adds the elapsed seconds to the
 * stored totals and queues an applicationExit message.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.util.Date;

public class MRGSApplication {
	/**
	 * Created on the first call to instance(); the method is synchronized, so callers racing on
	 * that first call all get the same object.
	 */
	private static MRGSApplication _instance = null;
	private static final String serviceAppKey = "MRGServiceApplication";
	private static final String bundleIdentifierKey = "applicationBundleIdentifier";
	private static final String registerTimeKey = "applicationRegisterTime";
	private static final String loginTimeKey = "applicationLoginTime";
	private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
	/**
	 * Unix seconds at which the current session started; set by startSession and dateChange and
	 * read by endSession.
	 */
	private int _currentSession = 0;
	private int _currentDay = 0;
	private boolean _markedAsUpdated = false;
	/**
	 * Whole seconds, reported as "updated" only after markAsUpdated has run.
	 */
	private long _updateDate = 0;

	String _applicationBundleIdentifier;
	String _applicationBundleName;
	String _applicationBundleDisplayName;
	String _applicationVersion;
	String _applicationBuild;
	
	/**
	 * Second counts mirrored in user defaults under allSessionKey and todaySessionKey; endSession
	 * reloads both from there before adding to them.
	 */
	int _allSessions = 0, _todaySession = 0;
	private static final String  currentDayKey      = "currentDayKey";
	private static final String  todaySessionKey    = "todaySessionKey";
	private static final String  allSessionKey      = "allSessionKey";
	
	private MRGSApplication() {}
	
	synchronized public static MRGSApplication instance() {
		if(_instance==null)
			_instance = new MRGSApplication();
		return _instance;
	}
	
    /**
	 * Marked application is new version and update of application bundle version
	 * @param date
	 */
	public void markAsUpdated(Date date)  {
		_markedAsUpdated = true;
		// Milliseconds are cut to whole seconds, so 5500 ms gives 5; a null date gives 0.
		_updateDate = ((date==null)? 0: (date.getTime()/1000));
	}
	
	// Вернет YES если первый раз приложение запушено
	boolean registerApplication() {
		int now = MRGS.timeUnix();
		boolean firstRun = false;
		// Only whether the string exists decides a first run; its content is parsed just on later
		// runs.
		String encriptDict = MRGS.getUserDefaults(serviceAppKey, null);
		if (encriptDict!=null) {
			MRGSMap dict = loadAppInfo(encriptDict);
			// If the stored data doesn't decode to a map, the login time isn't refreshed and the
			// run still isn't counted as first.
			if (dict!=null) {
	            dict.addObject(loginTimeKey, now);
				saveAppInfo(dict);	
			} 
		} else {
			firstRun = true;
        	MRGSMap dict = new MRGSMap();
        	dict.addObject(bundleIdentifierKey, getApplicationBundleIdentifier());
        	dict.addObject(registerTimeKey, now);
        	dict.addObject(loginTimeKey, now);
            saveAppInfo(dict);	
		}
		return firstRun;
	}
	
    // Функция вернет YES если это эффективное 1 ый раз запуска приложения.
    // Эффективный запуск - вход в промежутке от 1 до 8 суток после регистрации, выдается один раз.
    boolean isEffectiveRegistration()  {
    	boolean isEffective = false;
        String encriptDict = MRGS.getUserDefaults(serviceAppKey, null);
        MRGSMap dict = loadAppInfo(encriptDict);
        if(dict!=null) {
            // The flag lives under its own key, outside the encoded record, and once set this
            // method returns false from then on.
            boolean effectiveRegAlreadyGivenValue = MRGS.getUserDefaults(effectiveRegAlreadyGiven, false);
            if (!effectiveRegAlreadyGivenValue) {
                // Bounds are inclusive: registration at 1000 gives a window of 87400 to 692200, so
                // a login at 100000 is effective, but one at 50000 or 700000 is not.
                int loginTime = (Integer)dict.get(loginTimeKey);
                int oneDay =  24 * 3600; // сутки
                int minLoginTime = (Integer)(dict.get(registerTimeKey)) + oneDay;
                int maxLoginTime = minLoginTime + (oneDay * 7);
                isEffective = (minLoginTime<=loginTime && loginTime <= maxLoginTime);
                if (isEffective) {
                    MRGS.setUserDefaults(effectiveRegAlreadyGiven, true);
                }
            }
        }
        return isEffective;
    }
    
	private void saveAppInfo(MRGSMap dict ){
		// encodeObject writes the archive header followed by the typed map; loadAppInfo undoes
		// these steps in reverse order: Base64, then MRGS.decode, then unarchive.
		MRGSArchive archiver = MRGSArchive.archiveWithObject(dict);
		byte[] data = archiver.encodeObject();
		byte[] cryptedData = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        String encoded_str = Base64.encodeToString(cryptedData,Base64.DEFAULT);
		MRGS.setUserDefaults(serviceAppKey, encoded_str);	
	}
	
	private MRGSMap loadAppInfo( String data ){
		byte[] encryptedData = Base64.decode(data,Base64.DEFAULT);
		byte [] unEncryptedData = MRGS.decode(encryptedData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
		// unarchiveObjectWithData yields null when the header doesn't match, and a root that isn't
		// a map also gives null here.
		Object obj = MRGSArchive.unarchiveObjectWithData(unEncryptedData);
		if (obj instanceof MRGSMap) {
			return (MRGSMap)obj;
		}
		return null;
	}
	
	/**
	 * returns collected application params as a Map object
	 * @return
	 */
	public MRGSMap getDictionary() {
		MRGSMap dictionary = new MRGSMap();
		// Each getter is called only to fill its cached field, which is then read directly; a
		// value that can't be found is left out of the map.
		if (getApplicationBundleIdentifier()!=null) dictionary.put("applicationBundleIdentifier", _applicationBundleIdentifier);
        if (getApplicationBundleName()!=null) dictionary.put("applicationBundleName", _applicationBundleName);
		if (getApplicationBundleDisplayName()!=null) dictionary.put("applicationBundleDisplayName", _applicationBundleDisplayName);
		if (getApplicationVersion()!=null) dictionary.put("applicationVersion", _applicationVersion);
		if (getApplicationBuild()!=null) dictionary.put("applicationBuild", _applicationBuild);
		if (_markedAsUpdated) dictionary.put("updated", _updateDate);
		return dictionary;
	}
	
	private MRGSMap getSendDictionary() {
		// Version and build are dropped from what is sent; getDictionary itself still includes
		// them.
		MRGSMap map = getDictionary();
		map.remove("applicationVersion");
		map.remove("applicationBuild");
		return map;
	}
	
	// handle day change: store session counters
	void dateChange() {
		// The day is read back from defaults, so a day change is detected even across process
		// restarts.
		_currentDay = MRGS.getUserDefaults(currentDayKey, 0);
		if (_currentDay!=MRGS.day()) {
			_currentDay = MRGS.day();
			MRGS.setUserDefaults(currentDayKey, _currentDay);
			float sess = MRGS.timeUnix() - _currentSession;
			// A span longer than a day (86400 s) or a negative one counts as zero.
			if (sess>60*60*24 || sess<0) {
				sess = 0;
			}
			// The time counted here is not counted again by endSession.
			_currentSession = MRGS.timeUnix();
			_allSessions = MRGS.getUserDefaults(allSessionKey, 0);
			_allSessions += sess;
			_todaySession += sess;
			_todaySession = 0;
			// The new day's total is saved as zero, next to the updated overall total.
			MRGS.setUserDefaults(todaySessionKey, _todaySession);
			MRGS.setUserDefaults(allSessionKey, _allSessions);
		}
	}
	
	// dont use simple variables _currentSession and _currentDay for recount sessions
	// if app was killed
	void startSession() {
		_currentDay = MRGS.getUserDefaults(currentDayKey, 0);
		// On a new day, today's stored total is reset to 0 before any later endSession adds to it.
		if (_currentDay!=MRGS.day()) {
			_currentDay = MRGS.day();
			MRGS.setUserDefaults(MRGSApplication.currentDayKey, _currentDay);
			MRGS.setUserDefaults(todaySessionKey, 0);
		}
		_currentSession = MRGS.timeUnix();
		
		MRGSMap dict2Send = new MRGSMap();
		dict2Send.put("GET", new MRGSMap("action", "applicationRun"));
		// The POST body starts from the device's send dictionary, and this app's fields go under
		// "application".
		MRGSMap postDict = MRGSDevice.instance().getSendDictionary();
		postDict.addObject("application", getSendDictionary());
		dict2Send.put("POST", postDict);
		// The message is only queued in the sending buffer here.
		MRGSTransferManager.addToSendingBuffer(dict2Send);
	}
	
	void endSession() {
		// A start at 1000 and an end at 4600 add 3600 s to both totals; while _currentSession is
		// still 0, any current time past 86400 makes the span count as 0.
		int sess = MRGS.timeUnix() - _currentSession;
		if (sess>60*60*24 || sess<0) {
			sess = 0;
		}
		
		// Totals are reloaded from defaults so that counts saved by earlier processes are kept.
		_allSessions = MRGS.getUserDefaults(allSessionKey, 0);
		_todaySession = MRGS.getUserDefaults(todaySessionKey, 0);
		
		_allSessions += sess;
		_todaySession += sess;
		MRGS.setUserDefaults(allSessionKey, _allSessions);
		MRGS.setUserDefaults(todaySessionKey, _todaySession);
		
		MRGSMap dict2Send = new MRGSMap();
		dict2Send.put("GET", new MRGSMap("action", "applicationExit"));
		MRGSMap postDict = new MRGSMap();
		postDict.addObject("session", sess);
		postDict.addObject("allSession", _allSessions);
		postDict.addObject("todaySession", _todaySession);
		
		postDict.addObject("application", getSendDictionary());
		
		dict2Send.put("POST", postDict);
		MRGSTransferManager.addToSendingBuffer(dict2Send);
	}
	
	String getApplicationBundleIdentifier() {
		// The cached name is kept once set; a Throwable is logged and leaves it null, so the next
		// call tries again.
		if (_applicationBundleIdentifier==null) {
			try {
				Context context = MRGService.getAppContext();
				_applicationBundleIdentifier = context.getPackageName();
			} catch (Throwable e) {
				MRGSLog.error("getApplicationBundleIdentifier", e);
			}
		}
		return _applicationBundleIdentifier;
	}
	
	public String getApplicationBundleName() {
        if (_applicationBundleName==null) {
            Context context = MRGService.getAppContext();
            // Without a context, null is returned and the lookup is retried on the next call.
            if (context == null) {
                MRGSLog.v("Unique: context is not initialized, initialize it first");
                _applicationBundleName = null;
            }
            if (context!= null) {
                try {
                    Context c = context.getApplicationContext();
                    if (c!=null) {
                        PackageManager pm = c.getPackageManager();

                        if (pm != null) {
                            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),0);
                            // A null ApplicationInfo is cached as "(unknown)", while
                            // NameNotFoundException leaves the field null.
                            _applicationBundleName =  (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
                        }
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    _applicationBundleName = null;
                } catch (Throwable e) {
                    MRGSLog.error("Exeption on getApplicationBundleName - "+e.getMessage(), e);
                }
            }
        }
        return _applicationBundleName;
    }

	String getApplicationBundleDisplayName() {
		if (_applicationBundleDisplayName==null) {
			try {
				Context context =  MRGService.getAppContext();
				if (context!=null) {
					PackageManager pm = context.getPackageManager();
					if (pm!=null) {
						// The lookup is keyed by getApplicationBundleIdentifier() rather than the
						// context's package name.
						_applicationBundleDisplayName = pm.getApplicationLabel(pm.getApplicationInfo(getApplicationBundleIdentifier(), PackageManager.GET_META_DATA)).toString();
					}
				}
			} catch (final PackageManager.NameNotFoundException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}  catch (Throwable e) {
				MRGSLog.error("Exeption on getApplicationBundleDisplayName - "+e.getMessage(), e);
			}
		}
		return _applicationBundleDisplayName;
	}

    /**
     * Fills the same cache field as the no-argument overload, so whichever call succeeds first
     * decides the value; only NameNotFoundException is caught here.
     */
    String getApplicationBundleDisplayName(Context context) {
        if (_applicationBundleDisplayName==null) {
            try {   
                PackageManager pm = context.getPackageManager();
                if (pm!=null) {
                    _applicationBundleDisplayName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
                }
            } catch (final PackageManager.NameNotFoundException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }
        return _applicationBundleDisplayName;
    }

	public String getApplicationVersion() {
		if (_applicationVersion==null) {
			try {
				Context context = MRGService.getAppContext();
				if (context!=null) {
					String pakName = context.getPackageName();
					PackageManager pm = context.getPackageManager();			
					if (pm!=null) {
						PackageInfo pInfo = pm.getPackageInfo(pakName, 0);
						// A manifest without versionName leaves this null, so the lookup repeats
						// on the next call.
						_applicationVersion = pInfo.versionName;
					}
				}
			} catch (final PackageManager.NameNotFoundException e) {
				_applicationVersion = null;
			} catch (Throwable e) {
				MRGSLog.error("Exeption on getAppVersion - "+e.getMessage(), e);
			}
		}
		return _applicationVersion;
	}
	
	String getApplicationBuild() {
		if (_applicationBuild==null) {
			try {
				Context context = MRGService.getAppContext();
				if (context!=null) {
					PackageManager pm = context.getPackageManager();			
					if (pm!=null) {
						PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
						// versionCode is turned into decimal text, so 42 becomes "42".
						_applicationBuild = ""+pInfo.versionCode;
					}
				}
			} catch (final PackageManager.NameNotFoundException e) {
				_applicationBuild = null;
			} catch (Throwable e) {
				Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
			}
		}
		return _applicationBuild;
	}
	
	String _appSecret = null;
	String _appId = null;
	
	void setAppSecret(String secret) {
		_appSecret = secret;
	}
	
	String getAppSecret() {
		// Returns an empty string until setAppSecret gives a non-null value; getAppId does the
		// same for the id.
		return _appSecret == null ? "" : _appSecret;
	}
	
	void setAppId(String appId) {
		_appId = appId;
	}
	
	String getAppId() {
		return _appId == null ? "" : _appId;
	}
}
