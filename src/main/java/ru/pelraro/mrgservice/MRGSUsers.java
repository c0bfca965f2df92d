package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Класс MRGSUsers управляет пользователями игры.<br>
 * На одном устройстве могут быть зарегистрированы до 10 пользователей.<br>
 * Существует понятие слота. В нем находятся данные о пользователе.<br>
 * Все существующие пользователи, а также текущий использованием слот. Под слотом декламируется
 * позиция, где хранятся данные пользователя.<br>Всего слотов - 10.<br>
 * Все данные записываются в файл при приостановке приложения (onPause). Получение
 * сведений о пользователе происходит путем чтения данных с файла.
 */
public class MRGSUsers {

    private static final int _maxUserSlotCount = 10;
    private static final String _registerTimeKey = "registerTime";
    private static final String _loginTimeKey = "loginTime";
    private static final String _logoutTimeKey = "logoutTime";
    private static final String _userIdKey = "userId";
    private static final String _slotKey = "slot";
    private static final String _currentUserKey = "currentUser";
    private static final String _allUsersKey = "allUsers";
    private static final String _extension = ".properties";
    /**
     * Resolved once when the class loads. Load and save both use this path, so the file holds
     * every stored user.
     */
    private static final String _usersInfoPath = MRGSFileManager.getPastboardPath() + "users" + _extension;

    private static MRGSUsers _instance = null;
    private MRGSMap _usersInfo = null;
    private int _currentSlot = 0;
    private String _currentUserId;
    private int _currentLoginTime;
    private int _currentLogoutTime;
    private int _currentRegisterTime;


    private MRGSUsers() {
        init();
    }

    /**
     * Creates the single instance on first use. The method is synchronized so that concurrent
     * first calls cannot create two instances.
     */
    public synchronized static MRGSUsers instance() {

        if (_instance == null) {
            _instance = new MRGSUsers();
        }

        return _instance;
    }

    private void init() {
    }

    /**
     * Находит первый не занятый пользовательский слот.
     *
     * @return Номер первого не занятого слота.
     */
    private int getFirstFreeSlot() {
        // Returns the lowest slot number from 1 to 10 with no entry. For example, if slots 1, 2
        // and 4 are taken, it returns 3.
        MRGSMap usersInfo = getUsersInfo();

        if (usersInfo != null) {
            for (int i = 0; i < _maxUserSlotCount; i++) {
                MRGSMap user = (MRGSMap) usersInfo.get(i + 1);
                if (user == null) {
                    return i + 1;
                }
            }
        }

        // Reached when there is no stored data and also when all ten slots are taken. The public
        // callers check the user count before relying on this value.
        return 1;
    }

    /**
     * Проверяет наличие указанного id среди всех существующих пользователей.
     *
     * @param userId id для поиска
     * @return результат поиска. True - id используется пользователем, False - не используется.
     */
    private boolean isBusySlotId(String userId) {
        MRGSMap allUsers = getUsersInfo();

        if (allUsers != null) {
            for (Object key : allUsers.keySet()) {
                MRGSMap user = (MRGSMap) allUsers.get(key);
                if (user.get(_userIdKey).toString().equals(userId)) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Создает и регистрирует нового пользователя.<br>
     * Размещает пользователя на первой свободной позиции в пользовательском списке.
     * В качестве userID используется md5 от сгенерированной строки типа UUID.<br>
     * Отсылает данные о новом пользователе на сервер.
     *
     * @return Возвращает userID зарегистрированного пользователя или <code>null</code>
     * в том случае, если достигнут лимит пользователей, хранимых на одном устройстве.
     * @see #registerNewUser(String, int)
     * @see #generateUUID()
     * @see #getFirstFreeSlot()
     */
    public String registerNewUser() {
        String newUserId = null;
        MRGSMap usersMap = getUsersInfo();
        // A map with 10 entries is full. Nothing is registered and null is returned.
        if (usersMap != null && usersMap.size() >= _maxUserSlotCount) {
            MRGSLog.error("Not enough free slots!");
        } else {
            int slot = getFirstFreeSlot();
            newUserId = registerNewUser(MRGS.md5(generateUUID()), slot);
        }

        return newUserId;
    }

    public String registerNewUser(String userId) {
        String newUserId = null;
        MRGSMap usersMap = getUsersInfo();
        if (usersMap != null && usersMap.size() >= _maxUserSlotCount) {
            MRGSLog.error("Not enough free slots!");
        } else {
            int slot = getFirstFreeSlot();
            newUserId = registerNewUser(userId, slot);
        }

        return newUserId;
    }

    /**
     * Создает и регистрирует нового пользователя с указанным userID.<br>
     * Размещает пользователя в указанный слот.<br>
     * Отсылает данные о новом пользователе на сервер.
     *
     * @param userId userID нового пользователя.
     * @param slot Слот для размещения.
     * @return Возвращает userID зарегистрированного пользователя или <code>null</code>,
     * если слот неверный или занят, либо userID уже используется.
     * @see #registerNewUser()
     * @see #generateUUID()
     */
    public String registerNewUser(String userId, int slot) {

        // Slots are numbered 1 to 10 inclusive. Slot 0 is reserved to mean "no current user".
        if (slot > _maxUserSlotCount || slot < 1) {
            MRGSLog.error("user slot should be <= " + _maxUserSlotCount + " and > 0");
            return null;
        }

        MRGSMap usersMap = getUsersInfo();
        // The duplicate checks run whenever a stored map exists. They reject a slot that is
        // already occupied and a userId already held by another slot.
        if (usersMap != null) {

            MRGSMap slotInfo = (MRGSMap) usersMap.get(slot);
            if (slotInfo != null) {
                MRGSLog.error("slot " + slot + " already busy");
                return null;
            }

            if (isBusySlotId(userId) == true) {
                MRGSLog.error("user id " + userId + " already busy");
                return null;
            }

        } else {
            MRGSLog.v("users list is empty");
        }

        MRGSMap newEmptyUser = new MRGSMap();
        // Login and logout times of 0 mean the user has not logged in or out yet.
        newEmptyUser.addObject(_registerTimeKey, MRGS.timeUnix());
        newEmptyUser.addObject(_loginTimeKey, 0);
        newEmptyUser.addObject(_logoutTimeKey, 0);
        newEmptyUser.addObject(_userIdKey, userId);
        newEmptyUser.addObject(_slotKey, slot);
        if (usersMap == null) {
            usersMap = new MRGSMap();
        }
        // The key is the Integer slot number, and the stored user map also carries the same slot.
        usersMap.addObject(slot, newEmptyUser);

        // This updates memory only. The file is written later by onPause.
        setUsersInfo(usersMap);

        MRGSMap output = new MRGSMap();

        MRGSMap get = new MRGSMap("action", "userRegister");
        output.addObject("GET", get);

        MRGSMap post = new MRGSMap();
        post.addObject("user", newEmptyUser);

        post.addObject("language", MRGSDevice.instance().getLanguage());
        output.addObject("POST", post);

        MRGSTransferManager.addToSendingBuffer(output);

        return userId;
    }

    /**
     * Создает и регистрирует нового пользователя.
     * Размещает пользователя в указанный слот.
     * В качестве userID используется md5 от сгенерированной строки типа UUID.
     * Отсылает данные о новом пользователе на сервер.
     *
     * @param slot Слот для размещения.
     * @return Возвращает userID зарегистрированного пользователя.
     * @see #registerNewUser()
     * @see #generateUUID()
     */
    public String registerNewUserInSlot(int slot) {
        // This does no count check of its own. registerNewUser(String, int) validates the slot
        // range and whether the slot is occupied.
        return registerNewUser(MRGS.md5(generateUUID()), slot);
    }

    /**
     * Возвращает всех пользователей.
     *
     * @return MRGSList со списком всех пользователей.
     */
    public MRGSList getAllUsers() {
        MRGSMap usersMap = getUsersInfo();
        MRGSList allUsers = new MRGSList();
        if (usersMap != null) {
            Object[] keys = usersMap.keySet().toArray();
            MRGSMap user;
            for (Object key : keys) {
                user = (MRGSMap) usersMap.get(key);
                allUsers.add(user);
            }
        }

        return allUsers;
    }

    /**
     * Возвращает информацию о текущем авторизованном пользователе.
     *
     * @return MRGSMap с информацией о пользователе или <code>null</code>, если никто не авторизован.
     */
    public MRGSMap getCurrentUser() {
        MRGSMap currentUser = null;

        // The current user is rebuilt from the cached fields, not read from the stored map.
        if (_currentSlot > 0 && _currentSlot <= _maxUserSlotCount) {
            currentUser = new MRGSMap();
            currentUser.addObject(_userIdKey, _currentUserId);
            currentUser.addObject(_loginTimeKey, _currentLoginTime);
            currentUser.addObject(_logoutTimeKey, _currentLogoutTime);
            currentUser.addObject(_registerTimeKey, _currentRegisterTime);
            currentUser.addObject(_slotKey, _currentSlot);
        }

        return currentUser;
    }

    /**
     * The current user id, empty when no user is logged in.
     */
    Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(getCurrentUserId());
    }

    /**
     * Возвращает userID текущего авторизованного пользователя.
     *
     * @return userID текущего авторизованного пользователя.
     * @see #getCurrentUser()
     */
    public String getCurrentUserId() {
        MRGSMap currentUser = getCurrentUser();

        String currentUserId = null;
        // Only a user in a valid slot is logged in
        if (currentUser != null
                && currentUser.objectForKey(_slotKey) != null
                && Integer.parseInt(currentUser.objectForKey(_slotKey).toString()) > 0) {
            currentUserId = currentUser.objectForKey(_userIdKey).toString();
        }

        return currentUserId;
    }

    /**
     * Удаляет пользователя с заданным userID.<br>
     * Отсылает удаленного пользователя на сервер.
     *
     * @param userId UserID удаляемого пользователя.
     * @return В случае успеха возвращает <code>true</code>, иначе <code>false</code>.
     * @see #removeUser(int)
     */
    public boolean removeUser(String userId) {
        MRGSMap usersMap = getUsersInfo();
        MRGSMap user;
        if (usersMap != null) {
            // The keys are copied before iterating because a matching entry is removed inside the
            // loop. Only the first user with this id is removed.
            Object[] keys = usersMap.keySet().toArray();

            for (Object key : keys) {
                user = (MRGSMap) usersMap.get(key);
                // Skip empty slots
                if (user != null) {
                    if (user.get(_userIdKey).toString().equals(userId)) {
                        usersMap.remove(key);
                        setUsersInfo(usersMap);
                        sendUserDelete(user);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Удаляет пользователя с указанного в параметрах слота.<br>
     * Отсылает удаленного пользователя на сервер.
     *
     * @param slot Слот для удаления.
     * @return В случае успеха возвращает <code>true</code>, иначе <code>false</code>.
     * @see #removeUser(String)
     */
    public boolean removeUser(int slot) {
        MRGSMap usersMap = getUsersInfo();
        MRGSMap user;
        if (usersMap != null) {
            user = (MRGSMap) usersMap.get(slot);
            if (user != null) {
                // Keys are the Integer slot numbers stored by registerNewUser.
                usersMap.remove(Integer.valueOf(slot));
                setUsersInfo(usersMap);
                sendUserDelete(user);
                return true;
            }

        }

        return false;
    }

    /**
     * Удаляет всех пользователей с устройства.<br>
     * Отсылает данные об удаленных пользователях на сервер.
     *
     * @see #removeUser(int)
     */
    public void removeAllUser() {
        MRGSMap usersMap = getUsersInfo();
        if (usersMap != null && usersMap.isEmpty() == false) {
            // The keys are copied first because removeUser removes entries from this same map
            // inside the loop.
            Object[] keys = usersMap.keySet().toArray();

            for (Object key : keys) {
                // The key is parsed through toString, so both Integer keys and keys restored as
                // other types work. Each removal queues its own userDelete request.
                removeUser(Integer.parseInt(key.toString()));
            }
        }
    }

    /**
     * Осуществлет авторизацию и вход в аккаунт указанного пользователя.<br>
     * Отсылает данные о входе на сервер, загружает серверные данные
     * и восстанавливает покупки.
     *
     * @param userId userID указанного пользователя.
     * @return В случае успеха возвращает <code>true</code>, иначе <code>false</code>.
     */
    public boolean authorizationUserWithId(String userId) {
        MRGSMap usersMap = getUsersInfo();
        // No stored users: nobody to log in.
        if (usersMap == null) {
            return false;
        }
        for (Object key : usersMap.keySet()) {
            MRGSMap user = (MRGSMap) usersMap.valueForKey(key);
            String uid = user.valueForKey(_userIdKey).toString();

            if (uid.equals(userId)) {
                MRGSMap output = new MRGSMap();

                // The login time is updated in the stored entry before the current-user fields are
                // copied from it.
                user.addObject(_loginTimeKey, MRGS.timeUnix());

                // The value is replaced under the existing key, so the map's key set does not
                // change while it is being iterated. The method returns right after.
                usersMap.addObject(key, user);

                setUsersInfo(usersMap);

                MRGSMap get = new MRGSMap("action", "userLogin");
                output.addObject("GET", get);

                MRGSMap post = new MRGSMap();
                post.addObject("user", user);
                post.addObject("language", MRGSDevice.instance().getLanguage());
                output.addObject("POST", post);

                // Write the user id and time
                if (user.objectForKey(_userIdKey) != null)
                    _currentUserId = user.objectForKey(_userIdKey).toString();

                if (user.objectForKey(_loginTimeKey) != null)
                    _currentLoginTime = Integer.parseInt(user.objectForKey(_loginTimeKey).toString());

                if (user.objectForKey(_logoutTimeKey) != null)
                    _currentLogoutTime = Integer.parseInt(user.objectForKey(_logoutTimeKey).toString());

                if (user.objectForKey(_registerTimeKey) != null)
                    _currentRegisterTime = Integer.parseInt(user.objectForKey(_registerTimeKey).toString());

                // A non-zero slot is what makes getCurrentUser treat someone as logged in.
                if (user.objectForKey(_slotKey) != null)
                    _currentSlot = Integer.parseInt(user.objectForKey(_slotKey).toString());

                // The login request is queued before server data is loaded and purchases are
                // restored.
                MRGSTransferManager.addToSendingBuffer(output);

                // Load the server data for this user
                (MRGSServerData.instance()).loadData();

                Context appContext = MRGService.getAppContext();
                // Purchases are restored only when an app context exists and billing reports
                // itself available.
                if (appContext != null && MRGSBilling.isBillingAvailable(appContext)) {
                    (MRGSBilling.instance()).restoreTransaction();
                }

                // Ticket checking starts after a 5000 ms delay.
                if (_currentUserId != null)
                    MRGSMyComSupport.checkTicketsWithDelay(appContext, 5000);

                return true;
            }
        }

        return false;
    }

    /**
     * Выходит из текущего аккаунта с отчисткой служебных данных.
     */
    public void logoutCurrentUser() {

        MRGSMap user = getCurrentUser();

        if (user != null) {
            // This user is a copy built from the cached login fields. Writing it back under its
            // slot replaces the stored entry, with only the logout time changed; a user removed
            // meanwhile is not stored again.
            user.setObject(_logoutTimeKey, MRGS.timeUnix());

            MRGSMap usersMap = getUsersInfo();
            MRGSMap stored = usersMap == null ? null : (MRGSMap) usersMap.get(user.valueForKey(_slotKey));
            if (stored != null && user.valueForKey(_userIdKey).equals(stored.valueForKey(_userIdKey))) {
                usersMap.setObject(user.valueForKey(_slotKey), user);
                setUsersInfo(usersMap);
            }

            MRGSMap output = new MRGSMap();

            MRGSMap get = new MRGSMap("action", "userLogout");
            output.addObject("GET", get);

            MRGSMap post = new MRGSMap();
            post.addObject("user", user);
            post.addObject("language", MRGSDevice.instance().getLanguage());
            output.addObject("POST", post);

            MRGSTransferManager.addToSendingBuffer(output);

            // A slot of 0 marks that no user is logged in. After this, getCurrentUser and
            // getCurrentUserId return null and sendUserJsonData refuses to send, even though the
            // id is set to "" and not null.
            _currentSlot = 0;
            _currentLoginTime = 0;
            _currentLogoutTime = 0;
            _currentRegisterTime = 0;
            _currentUserId = "";

            // The log uses the copy, which still holds the values from before the reset.
            MRGSLog.v(String.format("Выход пользователя ID=%s slot=%s",
                    user.objectForKey(_userIdKey).toString(),
                    user.objectForKey(_slotKey).toString()));
        }

    }

    private void sendUserDelete(MRGSMap user) {
        MRGSMap output = new MRGSMap();

        MRGSMap get = new MRGSMap("action", "userDelete");
        output.addObject("GET", get);

        MRGSMap post = new MRGSMap();
        post.addObject("user", user);
        post.addObject("language", MRGSDevice.instance().getLanguage());
        output.addObject("POST", post);
        MRGSTransferManager.addToSendingBuffer(output);
    }

    String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Возвращает данные о пользователях из переменной.<br>
     * Данные в переменную могут попасть с файла.
     *
     * @return MRGSMap с данными пользователей.
     * @see #setUsersInfo(MRGSMap)
     * @see #loadUsersInfo()
     * @see #getUsersInfo()
     */
    public MRGSMap getUsersInfo() {

        // Loaded from the file on first access

        if (_usersInfo == null) {
            // Loads lazily. If the file is missing or fails to decode, the field stays null, so
            // the next call tries to read the file again.
            _usersInfo = loadUsersInfo();
        }

        return _usersInfo;
    }

    /**
     * Загружает данные о пользователях с файла.
     *
     * @return MRGSMap с данными пользователей.
     * @see #getUsersInfo()
     * @see #setUsersInfo(MRGSMap)
     */
    MRGSMap loadUsersInfo() {
        MRGSMap usersInfoMap;
        byte[] data;

        // A null result is treated as "no stored users", and the method returns null without
        // attempting to decode.
        data = MRGSFileManager.readFile(_usersInfoPath);
        if (data == null) {
            return null;
        }

        // Decode the file
        data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());

        if (data != null) {
            // Read from the file archive object
            MRGSArchive archiver = MRGSArchive.archiveWithData(data);
            usersInfoMap = (MRGSMap) archiver.decodeObject();

            if (usersInfoMap != null)
                return usersInfoMap;
        }

        return null;
    }

    /**
     * Сохраняет данные о пользователях в переменную.
     *
     * @param usersInfo Данные о пользователях.
     * @see #getUsersInfo()
     * @see #loadUsersInfo()
     * @see #setUsersInfo(MRGSMap)
     */
    void setUsersInfo(MRGSMap usersInfo) {
        // This stores the map in memory only. saveUsersInfo must be called to persist it.
        _usersInfo = usersInfo;
    }

    /**
     * Записывает данные о пользователях с параметра в файл.
     *
     * @param usersInfo Данные о пользователях.
     * @return В случае успеха возвращает <code>true</code>, иначе <code>false</code>.
     */
    boolean saveUsersInfo(MRGSMap usersInfo) {
        boolean result = false;
        MRGSArchive archiver;
        byte[] data, encoded;

        // Nothing is written for a null map, and the result is false.
        if (usersInfo == null) {
            MRGSLog.error("can`t save, usersInfo is null");
            return result;
        }

        try {
            // Create the archive of objects
            archiver = MRGSArchive.archiveWithObject(usersInfo);
            // Pack data archive
            data = archiver.encodeObject();
            // The key must match the one used in loadUsersInfo. If one of them changes, files
            // already written can no longer be decoded.
            encoded = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            result = MRGSFileManager.writeFile(encoded, _usersInfoPath);
        } catch (Exception e) {
            // Any failure while archiving, encoding or writing is logged, and the method returns
            // false.
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        return result;
    }

    public boolean sendUserJsonData(String jsonData) {
        boolean success = true;
        // With no user logged in, meaning slot 0 or out of range, nothing is queued and the method
        // returns false.
        if (_currentSlot < 1 || _currentSlot > _maxUserSlotCount) {
            //no user selected
            success = false;
        } else {
            MRGSMap postDada = new MRGSMap();
            postDada.setObject("userId", _currentUserId);
            postDada.setObject("userSlot", _currentSlot);
            // These key names make up the request body as sent, so renaming them changes the
            // payload.
            postDada.setObject("jsonDada", jsonData);

            MRGSMap output = new MRGSMap();
            MRGSMap get = new MRGSMap("action", "userJsonData");
            output.put("GET", get);
            output.put("POST", postDada);


            MRGSTransferManager.addToSendingBuffer(output);
        }

        return success;
    }

    public void onPause() {
        // This is the only place the in-memory users map is written to disk. Changes made by
        // register, remove, login or logout are lost if the process ends before onPause. When
        // nothing was ever loaded or registered the map is null, and saveUsersInfo leaves the file
        // as it is.
        saveUsersInfo(_usersInfo);
    }

    public void onResume() {
    }
}
