/*
 * Keeps the current game's Option record in its own SQLite database behind a lazily created
 * singleton, built the same way as the account store. save replaces any option for a different
 * game id and reports through an Option callback. getOption reads the first row through
 * DefaultPoolExecutor, and each getter performs a fresh read with a fallback value.
 */
package com.cylanex.sdk.ui.data.db;

import com.cylanex.sdk.core.db.DbManager;
import com.cylanex.sdk.core.db.DbManagerImpl;
import com.cylanex.sdk.core.ex.DbException;
import com.cylanex.sdk.core.task.TaskControllerImpl;
import com.cylanex.sdk.core.thread.DefaultPoolExecutor;
import com.cylanex.sdk.core.util.LogHelper;
import com.cylanex.sdk.core.util.TextHelper;
import com.cylanex.sdk.open.data.Option;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/***
 * current game option manager
 *
 */
@SuppressWarnings("SameParameterValue")
public class OptionManager {

    /*
   数据库名称
    */
    private static final String DB_NAME = "cylanex_option.db";

    /**
     * Null if the constructor failed to open the database; save and getOption call create again
     * before use.
     */
    private DbManager dbManager;

    /**
     * volatile so that the double-checked locking in with hands out a fully built instance.
     */
    private static volatile OptionManager manager = null;

    private OptionManager(){
        try {
            dbManager       = create();
        } catch (DbException e) {
            LogHelper.e(e.getMessage());
        }
    }


    /***
     * get Instance
     *
     * @return OptionManager
     */
    public static OptionManager with() {
        if (manager == null) {
            synchronized (OptionManager.class) {
                if (manager == null) {
                    manager = new OptionManager();
                }
            }
        }
        return manager;
    }


    private DbManager create() throws DbException {
        // Uses the same settings as the account store apart from the file name: version 1, with
        // write-ahead logging enabled on open.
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


    /**
     * One posted task deletes each stored option whose game id differs from the new one, then
     * upserts the new option, so only one game id remains. callback.onSuccess receives the same
     * option object after the write. On DbException it gets onFailure with a fixed message, and
     * the detail goes only to the log.
     */
    public void save(final Option option, final Option.OnOptionSaveCallback callback) {
        TaskControllerImpl.with().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // create db
                    if (dbManager == null) {
                        dbManager       = OptionManager.with().create();
                    }
                    // clear old option
                    List<Option> options   = dbManager.findAll(Option.class);
                    if (options == null) {
                        options = Collections.emptyList();
                    }
                    // find delete old option
                    for (Option data : options) {
                        // Game ids are compared as strings; a stored row with the same id is kept
                        // and then overwritten by saveOrUpdate.
                        if (!data.getGameId().equals(option.getGameId())) {
                            dbManager.deleteById(Option.class, data.getGameId());
                        }
                    }
                    dbManager.saveOrUpdate(option);
                    if (callback != null) {
                        callback.onSuccess(option);
                    }
                } catch (DbException e) {
                    LogHelper.e("初始化SDK失败:" + e.getMessage());
                    if (callback != null) {
                        callback.onFailure("初始化SDK失败!");
                    }
                }
            }
        });
    }


    public Option getOption() {
        return DefaultPoolExecutor
                .getDefault()
                .execute(new Callable<Option>() {
                    @Override
                    public Option call()  {
                        Option option;
                        try {
                            if (dbManager == null) {
                                dbManager       = OptionManager.with().create();
                            }
                            List<Option> options   = dbManager.findAll(Option.class);
                            option  = (options != null && options.size() > 0) ? options.get(0) : null;
                        } catch (DbException e) {
                            LogHelper.e(e.getMessage());
                            option = new Option();
                        }
                        return option;
                    }
                });
    }

    /**
     * Each getter triggers its own getOption read and returns an empty string when the option is
     * missing or the field is empty.
     */
    public String getGameId() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getGameId())
                ? option.getGameId()
                : "";
    }

    public String getGameName() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getGameName())
                ? option.getGameName()
                : "";
    }

    /**
     * Falls back to the string "0" rather than an empty string when no promote id is stored.
     */
    public String getPromoteId() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getPromoteId())
                ? option.getPromoteId()
                : "0";
    }

    public String getPromoteAccount() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getPromoteAccount())
                ? option.getPromoteAccount()
                : "";
    }

    public String getAccessKey() {
        Option option = getOption();
        return option != null && TextHelper.isNotEmpty(option.getAccessKey())
                ? option.getAccessKey()
                : "";
    }
}
