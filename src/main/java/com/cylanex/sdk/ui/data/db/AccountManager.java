/*
 * Stores the logged-in account, its login history and a secondary account in a dedicated SQLite
 * database, plus one report flag in preferences. A lazily built singleton owns one DbManager, and
 * every task first re-creates it if the constructor failed to open it. Writes are posted as
 * Runnables to TaskControllerImpl and report back, where at all, only through optional callbacks.
 * Reads wrap the query in a Callable handed to DefaultPoolExecutor and return its result. The save
 * methods delete every other row first, so reads just take the first row found; the getters each
 * run a fresh lookup and fall back to an empty string, 0 or false when nothing is stored.
 */
package com.cylanex.sdk.ui.data.db;

import com.cylanex.sdk.core.callback.Callback;
import com.cylanex.sdk.core.callback.OnConsumer;
import com.cylanex.sdk.core.db.DbManager;
import com.cylanex.sdk.core.db.DbManagerImpl;
import com.cylanex.sdk.core.db.Selector;
import com.cylanex.sdk.core.db.sqlite.WhereBuilder;
import com.cylanex.sdk.core.ex.DbException;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.thread.DefaultPoolExecutor;
import com.cylanex.sdk.core.util.KeyValue;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.PreferencesHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.ui.auth.AuthType;
import com.cylanex.sdk.ui.data.model.Account;
import com.cylanex.sdk.ui.data.model.LoginRecord;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/***
 * 账号相关操作
 *
 */
public class AccountManager {
    /*
    数据库名称
     */
    private static final String DB_NAME           = "cylanex_account.db";

    /**
     * Preferences key for the report flag; it lives outside the database, so clearAccount does not
     * reset it.
     */
    private static final String KEY_PI_REPORT_STATUS = "pi_report_status";

    /**
     * Null when opening failed in the constructor; every task checks for that and calls create
     * again before use.
     */
    private DbManager       dbManager;

    /**
     * volatile so that the double-checked locking in with publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AccountManager manager = null;

    /**
     * A DbException is only logged, which leaves dbManager null for the lazy retries inside the
     * tasks.
     */
    private AccountManager() {
        try {
            dbManager       = create();
        } catch (DbException e) {
            LogHelper.e(e.getMessage());
        }
    }

    /***
     * get AccountManager Instance
     * @return AccountManager
     */
    public static AccountManager with() {
        // The unlocked first check skips synchronization once the instance exists; the second
        // check inside the lock stops two racing threads from both constructing one.
        if (manager == null) {
            synchronized (AccountManager.class) {
                if (manager == null) {
                    manager     = new AccountManager();
                }
            }
        }
        return manager;
    }

    /**
     * Opens database version 1, and the open listener turns on write-ahead logging so reads and
     * writes can overlap.
     */
    private DbManager create() throws DbException {
        return DbManagerImpl.getInstance(new DbManager.DaoConfig()
                .setDbName(DB_NAME)
                .setDbVersion(1)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        db.getDatabase().enableWriteAheadLogging();
                    }
                }));
    }

    /***
     * login success save account
     */
    public void save(final Account account, final String currentLoginAccount, final AuthType type, final Callback.Callable<Boolean> callable) {
        // Runs as one posted task. It deletes every stored account whose id differs from the new
        // one, upserts the new account, then upserts a LoginRecord tagged with the auth type's
        // enum name. Afterwards the account table holds only this id, which getAccount relies on.
        // The callable gets true after both writes, or false if a DbException interrupts them;
        // deletions made before the failure are not undone here.
        TaskControllerImpl.with().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // create db
                    if (dbManager == null) {
                        dbManager       = AccountManager.with().create();
                    }
                    // clear old account
                    List<Account> accountList   = dbManager.findAll(Account.class);
                    if (accountList == null) {
                        accountList = Collections.emptyList();
                    }
                    // find delete old account
                    for (Account data : accountList) {
                        // The comparison is by int id, so a re-login with the same id keeps and
                        // updates its row instead of deleting it.
                        if (data.getId() != account.getId()) {
                            dbManager.deleteById(Account.class, data.getId());
                        }
                    }
                    dbManager.saveOrUpdate(account);
                    dbManager.saveOrUpdate(LoginRecord.create(account.getId(), currentLoginAccount, type.name()));
                    if (callable != null) {
                        callable.call(true);
                    }
                } catch (DbException e) {
                    if (callable != null) {
                        callable.call(false);
                    }
                    LogHelper.e(e.getMessage());
                }
            }
        });
    }


    /***
     * get current login account
     * @return Account
     */
    public Account getAccount() {
      // Takes the first row of the account table, or null when the table is empty; save leaves
      // only one account id there.
      return DefaultPoolExecutor.getDefault().execute(new Callable<Account>() {
          @Override
          public Account call() throws Exception {
              if (dbManager == null) {
                  dbManager       = AccountManager.with().create();
              }
              List<Account> accountList   = dbManager.findAll(Account.class);
              return  (accountList != null && accountList.size()>0) ? accountList.get(0) : null;
          }
      });

    }

    /***
     * 清空账户记录
     *
     */
    public void clearAccount() {
        // Removes every Account row, but leaves the login records, the secondary account and the
        // preference flag in place.
        TaskControllerImpl.with().run(new Runnable() {
            @Override public void run() {
                try {
                    if (dbManager == null) {
                        dbManager       = AccountManager.with().create();
                    }
                    dbManager.delete(Account.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /***
     * get all login record
     *
     * @return List<LoginRecord>
     */
    public List<LoginRecord> getLoginRecord() {
        // Passing null skips the auth_type filter and returns records of every type.
        return findLoginRecordByType(null);
    }

    public List<LoginRecord> findLoginRecordByType(final AuthType type) {
        // Records are sorted on time_millis. A non-null type is matched against auth_type by its
        // enum name, which is the same string save writes through type.name().
        return DefaultPoolExecutor.getDefault().execute(new Callable<List<LoginRecord>>() {
            @Override
            public List<LoginRecord> call() throws Exception {
                if (dbManager == null) {
                    dbManager = AccountManager.with().create();
                }
                Selector<LoginRecord> selector = dbManager
                        .selector(LoginRecord.class)
                        .orderBy("time_millis", true);
                return type == null
                        ? selector.findAll()
                        :selector.where(WhereBuilder.b("auth_type", "=", type.name())).findAll();

            }
        });
    }


    /***
     * is auth token
     *
     * @return boolean
     */
    public boolean isAuthToken() {
        // True only when the stored account has a non-empty token; each getToken call runs its own
        // account lookup.
        String token = "";
        if (getToken() != null) {
            token = getToken();
        }
        return TextHelper.isNotEmpty(token);
    }

    /**
     * get user token
     * @return
     */
    public String getToken() {
        // Never returns null: a missing account and an empty token both give an empty string.
        Account account = getAccount();
        if (account != null 
				&& TextHelper.isNotEmpty(account.getToken())) {
            return account.getToken();
        }
        return "";
    }

    public int getId() {
        Account account = getAccount();
        // Returns 0 when no account is stored, which callers cannot tell apart from a stored id of
        // 0.
        return account != null ? account.getId() : 0;
    }

    public String getPi() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getPi()) ?
                account.getPi() : "";
    }



    public String getIdCard() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getIdCard())
                ? account.getIdCard() : "";
    }


    public String getRealName() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getRealName())
                ? account.getRealName() : "";
    }

    public String getNickname() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getNickname())
                ? account.getNickname() : "";
    }


    public String getUsername() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getUsername())
                ? account.getUsername() : "";
    }

    public String getAvatar() {
        Account account = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getPortrait())
                ? account.getPortrait() : "";
    }

    public int getIdCardStatus() {
        Account account = getAccount();
        return account != null ?account.getIdCardStatus() : 0;
    }


    /**
     * Both the id card and the real name must be non-empty; if only one of them is set, the result
     * is false.
     */
    public boolean isRealNameAuth() {
        Account account = getAccount();
        return
            account != null
            && TextHelper.isNotEmpty(account.getIdCard())
            && TextHelper.isNotEmpty(account.getRealName());
    }

    public String getMobile() {
        Account account  = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getMobile())
                ? account.getMobile() : "";
    }

    public boolean hasMobile() {
        Account account  = getAccount();
        return account != null && TextHelper.isNotEmpty(account.getMobile());
    }

    /**
     * Goes to the default preferences rather than through the database tasks; isReport reads it
     * back with false as the default.
     */
    public void setPiReport(boolean enable) {
        PreferencesHelper
                .getDefault()
                .put(KEY_PI_REPORT_STATUS, enable);
    }

    public boolean isReport() {
        return PreferencesHelper
                .getDefault()
                .getBoolean(KEY_PI_REPORT_STATUS, false);
    }

    /**
     * 判断账号是否设置了安全码
     * @return hasSecurityCode
     */
    public boolean hasSecurityCode() {
        Account account = getAccount();
        // Only a has_password value of exactly 1 counts; 0 or any other value gives false.
        return account != null && account.getHasPassword() == 1;
    }

    /**
     * Each modify helper passes column-name/value pairs to the varargs modifyAccount, so the names
     * must match the Account table's columns.
     */
    public void modifyMobile(String mobile) {
        modifyAccount(new KeyValue("mobile", mobile));
    }


    public void modifyRealName(String realName, String idCard) {
        modifyAccount(
                new KeyValue("real_name", realName),
                new KeyValue("id_card", idCard)
        );
    }

    public void modifyPi(String pi) {
        modifyAccount(
                new KeyValue("pi", pi)
        );
    }

    /**
     * Takes an int for the is_report column; this value is separate from the boolean preference
     * set by setPiReport.
     */
    public void modifyIsReport(int isReport) {
        modifyAccount(
                new KeyValue("is_report", isReport)
        );
    }


    /**
     * 修改账户
     * @param account
     */
    public void modifyAccount(Account account) {
        // Copies eleven profile columns from the given object onto the stored row. Id, token and
        // pi are not among them, so those keep their stored values.
        modifyAccount(
                new KeyValue("username", account.getUsername()),
                new KeyValue("email", account.getEmail()),
                new KeyValue("mobile", account.getMobile()),
                new KeyValue("score", account.getScore()),
                new KeyValue("nickname", account.getNickname()),
                new KeyValue("real_name", account.getRealName()),
                new KeyValue("id_card", account.getIdCard()),
                new KeyValue("portrait", account.getPortrait()),
                new KeyValue("promote_id", account.getPromoteId()),
                new KeyValue("expires_in", account.getExpiresIn()),
                new KeyValue("has_password", account.getHasPassword())
        );
    }

    /**
     * 修改账户
     * @param keyValue
     */
    public void modifyAccount(final KeyValue... keyValue) {
        // Posted as a task that looks up the current account through getAccount and updates only
        // the row with that id. With no stored account, nothing is written and no error is
        // reported.
        TaskControllerImpl.with().run(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dbManager == null) {
                        dbManager   = AccountManager.with().create();
                    }
                    Account account = getAccount();
                    if (account != null) {
                        dbManager.update(Account.class, WhereBuilder.b("id", "=", account.getId()),
                                keyValue);
                    }
                } catch (DbException e) {
                    LogHelper.e(e.getMessage());
                }
            }
        });
    }

    /***
     * 保存小号换绑账号的登录信息
     *
     * @param account
     * @param onCompleted
     */
    public void saveSecondaryAccount(final SecondaryAccountLoginResult account,
                                     final OnConsumer<SecondaryAccountLoginResult> onCompleted) {
        // Keeps only rows whose uid matches the new account's uid, then upserts the account if it
        // is non-null. A null account, or one with an empty uid, makes the comparison uid empty,
        // so every row with a non-empty uid is deleted, and for a null account nothing is saved.
        // onCompleted receives the same argument on success and on DbException, so it marks
        // completion, not success.
        TaskControllerImpl.with().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // create db
                    if (dbManager == null) {
                        dbManager       = AccountManager.with().create();
                    }
                    // clear old account
                    List<SecondaryAccountLoginResult> accountList   = dbManager.findAll(SecondaryAccountLoginResult.class);
                    if (accountList == null) {
                        accountList = Collections.emptyList();
                    }
                    // find delete old account
                    for (SecondaryAccountLoginResult data : accountList) {
                        String uid = account != null && TextHelper.isNotEmpty(account.getUid()) ? account.getUid() : "";
                        if (!data.getUid().equals(uid)) {
                            dbManager.deleteById(SecondaryAccountLoginResult.class, data.getUid());
                        }
                    }
                    if (account != null) {
                        dbManager.saveOrUpdate(account);
                    }
                    if (onCompleted != null) {
                        onCompleted.accept(account);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                    if (onCompleted != null) {
                        onCompleted.accept(account);
                    }
                }
            }
        });
    }


    /**
     * 获取小号换绑后的账户信息
     *
     * @return SecondaryAccountLoginResult
     */
    public SecondaryAccountLoginResult getSecondaryAccount() {
        // Returns the first stored secondary account or null; saveSecondaryAccount leaves only
        // rows matching one uid.
        return DefaultPoolExecutor.getDefault().execute(new Callable<SecondaryAccountLoginResult>() {
            @Override
            public SecondaryAccountLoginResult call() throws Exception {
                if (dbManager == null) {
                    dbManager       = AccountManager.with().create();
                }
                List<SecondaryAccountLoginResult> accountList   = dbManager.findAll(SecondaryAccountLoginResult.class);
                return  (accountList != null && accountList.size() > 0) ? accountList.get(0) : null;
            }
        });

    }


    /**
     * 小号换绑登录后获取用户昵称
     *
     * @return String
     */
    public String getSecondaryAccountNickname() {
        // This getter and the two below share one pattern: a fresh lookup, then the field, or an
        // empty string when the account is missing or the field is empty.
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getNickname())
                ? account.getNickname() : "";
    }


    /**
     * 小号换绑登录后获取用户Uid
     *
     * @return String
     */
    public String getUid() {
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getUid())
                ? account.getUid() : "";
    }


    /**
     * 小号换绑登录后获取userToken
     *
     * @return String
     */
    public String getUserPlayToken() {
        SecondaryAccountLoginResult account = getSecondaryAccount();
        return account != null && TextHelper.isNotEmpty(account.getUserPlayToken())
                ? account.getUserPlayToken() : "";
    }


    /***
     * 清空小号换绑中的账户信息
     *
     */
    public void clearSecondaryAccount() {
        // Empties only the secondary account table; the main account and the login records stay.
        TaskControllerImpl.with().run(new Runnable() {
            @Override public void run() {
                try {
                    if (dbManager == null) {
                        dbManager       = AccountManager.with().create();
                    }
                    dbManager.delete(SecondaryAccountLoginResult.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes login records whose id column equals the argument; accounts and the secondary
     * account are untouched.
     */
    public void deleteRecordsById(final int id) {
        TaskControllerImpl.with().run(new Runnable() {
            @Override public void run() {
                try {
                    if (dbManager == null) {
                        dbManager       = AccountManager.with().create();
                    }
                    dbManager.delete(LoginRecord.class, WhereBuilder.b("id", "=", id));
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
