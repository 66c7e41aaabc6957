/*
 * Checks TextHelper's input validators against lists of accepted and rejected samples. Each
 * assertion covers a whole list at once, so a failure message shows only the first sample that
 * broke the rule. Account and password share one sample set, so they are held to the same rule.
 */
package com.cylanex.sdk.core.util;

import com.cylanex.sdk.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The input rules the login, register and account forms check before they call the backend. */
public class TextHelperTest extends SdkTestCase {

    @Test
    public void accountAndPasswordRules() {
        // 6-15 letters and digits, starting with a letter, not all letters
        for (String ok : new String[]{"abc123", "abc12345", "Player2024abcde"}) {
            assertTrue(ok, TextHelper.verifyPassword(ok) && TextHelper.verifyAccount(ok));
        }
        // Each rejected sample breaks the rule in one way: "ab123" has 5 characters, "abcdefgh" is
        // all letters, "1abcdefg" starts with a digit, "abc_1234" has an underscore,
        // "Player2024abcdef" has 16 characters, and the last one mixes in non-Latin letters; null
        // and "" must also return false.
        for (String bad : new String[]{null, "", "ab123", "abcdefgh", "1abcdefg", "abc_1234", "Player2024abcdef", "张三123456"}) {
            assertFalse(bad, TextHelper.verifyPassword(bad) || TextHelper.verifyAccount(bad));
        }
    }

    @Test
    public void mobileIdCardAndChineseNameRules() {
        // Spaces inside a number are accepted, while 10 or 12 digits and a letter are not.
        assertTrue(TextHelper.isMobile("13800138000") && TextHelper.isMobile("138 0013 8000"));
        assertFalse(TextHelper.isMobile("1380013800") || TextHelper.isMobile("138001380001")
                || TextHelper.isMobile("1380013800a") || TextHelper.isMobile(""));

        // Both the 15-digit and the 18-digit forms pass, and the 18-digit one may end in X of
        // either case.
        assertTrue(TextHelper.isIdCard("110101900101123") && TextHelper.isIdCard("11010119900101123X")
                && TextHelper.isIdCard("11010119900101123x") && TextHelper.isIdCard("110101199001011234"));
        assertFalse(TextHelper.isIdCard("1101011990010112") || TextHelper.isIdCard("11010119900101123Y")
                || TextHelper.isIdCard("X10101199001011234") || TextHelper.isIdCard(null));

        assertTrue(TextHelper.isChinese("张三") && TextHelper.isChinese("阿依古丽·买买提")
                && TextHelper.isChinese("克里斯•李"));
        // The separator dot may join parts but may not lead the name, and a name with two
        // separators is rejected.
        assertFalse(TextHelper.isChinese("张三a") || TextHelper.isChinese("·张三") || TextHelper.isChinese("张·三·丰")
                || TextHelper.isChinese("Tom") || TextHelper.isChinese(""));
    }
}
