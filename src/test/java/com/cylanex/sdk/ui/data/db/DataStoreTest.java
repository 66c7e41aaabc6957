/*
 * Exercises OptionManager and AccountManager. Their save methods report completion through
 * callbacks, so each helper here waits on await until its callback fires, and the test then reads
 * the store directly. The Option store holds one game's settings, and a new save replaces the old
 * one. The account store keeps the current account, a secondary account and a login history
 * ordered newest first, with one record per account id. The last test opens DbManagerImpl directly
 * with a plain DaoConfig.
 */
package com.cylanex.sdk.ui.data.db;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.core.db.DbManager;
import com.cylanex.sdk.core.db.DbManagerImpl;
import com.cylanex.sdk.core.ex.DbException;
import com.cylanex.sdk.open.data.Option;
import com.cylanex.sdk.ui.auth.AuthType;
import com.cylanex.sdk.ui.data.model.Account;
import com.cylanex.sdk.ui.data.model.LoginRecord;
import com.cylanex.sdk.ui.data.model.SecondaryAccountLoginResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The two local stores: the game's Option, and the logged-in account with its secondary account and login history. */
public class DataStoreTest extends SdkTestCase {

    @Test
    public void optionIsSavedAndASecondGameReplacesTheFirst() {
        save(Option.newBuilder().setGameId("1001").setGameName("一号游戏").setAccessKey("k1")
                .setPromoteId("5").setPromoteAccount("渠道").build());
        // describe joins five fields with "|", so an empty trailing segment means that field is
        // empty.
        assertEquals("1001|一号游戏|k1|5|渠道", describe(OptionManager.with().getOption()));
        save(Option.newBuilder().setGameId("1002").setGameName("二号游戏").setAccessKey("k2").build());
        // The second Option sets no promote fields, and none of the first game's promote values
        // remain: the stored row is replaced, not merged.
        assertEquals("1002|二号游戏|k2||", describe(OptionManager.with().getOption()));
        // getPromoteId answers "0" while getOption reports the stored promote id as an empty
        // string.
        assertEquals("0", OptionManager.with().getPromoteId());
    }

    @Test
    public void accountSecondaryAccountAndLoginRecords() {
        AccountManager store = AccountManager.with();
        save(account(1, "t1"), "player01", AuthType.ACCOUNT);
        // The pause gives the next login a later time, so the newest-first order of the history
        // cannot rest on equal timestamps.
        sleep(20);
        save(account(2, "t2"), "13800138000", AuthType.MOBILE);
        assertEquals(2, store.getId());
        assertEquals("t2", store.getToken());
        // Records read as id:account, newest first, so the mobile login for id 2, which came last,
        // is on top.
        assertEquals("[2:13800138000, 1:player01]", records(store.getLoginRecord()));
        sleep(20);
        save(account(1, "t3"), "player01b", AuthType.ACCOUNT);
        // Logging in again as id 1 under a new name replaces its record and moves it to the front,
        // so the history still holds two records.
        assertEquals("[1:player01b, 2:13800138000]", records(store.getLoginRecord()));
        // findLoginRecordByType filters on AuthType, and only id 2 logged in by mobile.
        assertEquals("[2:13800138000]", records(store.findLoginRecordByType(AuthType.MOBILE)));
        // Each of the twenty edits is read back at once, so modifyRealName and modifyMobile must
        // have written before they return.
        for (int i = 0; i < 20; i++) {
            store.modifyRealName("名" + i, "id" + i);
            store.modifyMobile("1390000" + (1000 + i));
            Account read = store.getAccount();
            assertEquals("名" + i + "|1390000" + (1000 + i), read.getRealName() + "|" + read.getMobile());
        }

        saveSecondary("u1", "小号一");
        saveSecondary("u2", "小号二");
        // The second saveSecondary replaced the first: uid, nickname and play token all come from
        // u2.
        assertEquals("u2|小号二|tok-u2", store.getUid() + "|" + store.getSecondaryAccountNickname() + "|"
                + store.getUserPlayToken());

        store.clearAccount();
        store.clearSecondaryAccount();
        store.deleteRecordsById(2);
        // The clear and delete calls are awaited rather than asserted at once, so the test passes
        // even if the store applies them later.
        await("cleared", () -> store.getAccount() == null && store.getSecondaryAccount() == null
                && store.getLoginRecord().size() == 1);
        assertFalse(store.isAuthToken());
        // With no secondary account, getUid yields an empty string rather than null.
        assertEquals("", store.getUid());
        assertEquals("[1:player01b]", records(store.getLoginRecord()));
    }

    @Test
    public void aStoreOpensWithoutAnOpenListener() throws DbException {
        // This DaoConfig sets only the file name. The save and read-back must still work on that
        // database.
        DbManager db = DbManagerImpl.getInstance(new DbManager.DaoConfig().setDbName("cylanex_plain.db"));
        db.saveOrUpdate(Option.newBuilder().setGameId("1001").setGameName("一号游戏").setAccessKey("k1").build());
        assertEquals("1001|一号游戏|k1||", describe(db.findAll(Option.class).get(0)));
    }

    private void save(Option option) {
        // A one-element array lets the anonymous callback set a flag that the await lambda can
        // read.
        final boolean[] done = new boolean[1];
        OptionManager.with().save(option, new Option.OnOptionSaveCallback() {
            @Override
            public void onSuccess(Option saved) {
                done[0] = true;
            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed save fails the test from inside the callback, carrying the store's
                // error message.
                throw new AssertionError(errorMsg);
            }
        });
        await("option saved", () -> done[0]);
    }

    private void save(Account account, String loginName, AuthType type) {
        // A boxed Boolean leaves null for "not answered yet", which keeps it apart from a false
        // result that is asserted below.
        final Boolean[] done = new Boolean[1];
        AccountManager.with().save(account, loginName, type, result -> done[0] = result);
        await("account saved", () -> done[0] != null);
        assertTrue(done[0]);
    }

    private void saveSecondary(String uid, String nickname) {
        SecondaryAccountLoginResult sub = new SecondaryAccountLoginResult();
        sub.setUid(uid);
        sub.setNickname(nickname);
        sub.setUserPlayToken("tok-" + uid);
        final List<SecondaryAccountLoginResult> done = new ArrayList<>();
        // The callback's argument is added to the list, so a non-empty list marks completion.
        AccountManager.with().saveSecondaryAccount(sub, done::add);
        await("secondary account saved", () -> !done.isEmpty());
    }

    private static Account account(int id, String token) {
        Account account = new Account();
        account.setId(id);
        account.setUsername("player0" + id);
        account.setToken(token);
        return account;
    }

    private static String describe(Option o) {
        return o.getGameId() + "|" + o.getGameName() + "|" + o.getAccessKey() + "|" + o.getPromoteId() + "|"
                + o.getPromoteAccount();
    }

    private static String records(List<LoginRecord> records) {
        List<String> items = new ArrayList<>();
        for (LoginRecord record : records) {
            // Each record is rendered as id:account, for example 2:13800138000.
            items.add(record.getId() + ":" + record.getAccount());
        }
        return items.toString();
    }
}
