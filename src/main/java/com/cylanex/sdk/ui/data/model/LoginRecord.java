/*
 * Maps one row of the login_record table through the Table and Column annotations. Instances are
 * built only through create, which stamps the current time.
 */
package com.cylanex.sdk.ui.data.model;

import com.cylanex.sdk.core.db.annotation.Column;
import com.cylanex.sdk.core.db.annotation.Table;

/**
 * 登录记录: 每个账号一条, 记录登录时输入的账号与登录方式
 */
@Table(name = "login_record")
public class LoginRecord {

    /**
     * Primary key with autoGen = false, so the id passed to create is the key that is stored.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @Column(name = "account")
    private String account;
    @Column(name = "auth_type")
    private String authType;
    @Column(name = "time_millis")
    private long timeMillis;

    public static LoginRecord create(int id, String account, String authType) {
        LoginRecord record = new LoginRecord();
        record.id = id;
        record.account = account;
        record.authType = authType;
        // The time is taken when the record is built, not when it is written.
        record.timeMillis = System.currentTimeMillis();
        return record;
    }

    public int getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }
}
