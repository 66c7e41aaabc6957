/*
 * Static helpers for text on Android: blank checks that ignore spaces, regex validators for email,
 * phone, Chinese names, ID numbers and account or password formats, masking of phone, name and ID
 * numbers, joining, random codes, hex and MD5 output, span styling and URI query parsing. isEmail
 * and isMobile strip runs of spaces before matching, so "138 0000 0000" is judged as
 * "13800000000". Every clipboard method gets its manager through getClipboardManager, which needs
 * the application context from ApplicationWrapper, and getClipboardText also uses that context to
 * coerce items to text. There is no instance state, and CLIPBOARD_MANAGER is the only mutable
 * static field.
 */
package com.cylanex.sdk.core.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanex.sdk.core.provider.ApplicationWrapper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符工具集合
 */
public class TextHelper {
    /**
     * 电子邮件正则格式
     */
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * 是一个字符串不是空
     *
     * @param text 字符串
     * @return true或false
     */
    public static boolean isNotEmpty(CharSequence text) {
        // Uses the same space-only rule as isEmpty, so a string of spaces counts as empty here
        // too.
        return !isEmpty(text);
    }

    /**
     * 是一个字符串是空的
     *
     * @param text 字符串
     * @return true或false
     */
    public static boolean isEmpty(CharSequence text) {
        // The regex removes only the ASCII space, so "   " is empty but a tab or newline is not.
        return text == null || text.toString().replaceAll(" +", "").length() == 0;
    }

    /**
     * 是一个字符串是空或为"null"
     *
     * @param text 字符串
     * @return true或false
     */
    public static boolean isEmptyOrNull(String text) {
        // The literal "null" counts as empty, but the comparison is case-sensitive and runs on the
        // unstripped text, so " null" and "NULL" return false.
        return text == null || text.replaceAll(" +", "").length() == 0 || text.equals("null");
    }

    /**
     * 获取随机验证码
     */
    public static String getRandomCode(int length) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        // The trailing character is always a lowercase letter chosen with Math.random.
        char last = letters.charAt((int) (Math.random() * letters.length()));

        // A length of 0 gives an empty middle part, and a negative length throws
        // NegativeArraySizeException here.
        char[] chars = new char[length];
        for (int i = 0; i < length; ) {
            // Math.random() times '|' gives a char code below 124, and only digits and lowercase
            // letters are kept, so the loop keeps drawing until length characters are accepted.
            char temp = (char) (Math.random() * '|');
            if ((temp >= 'a' && temp <= 'z') || (temp >= '0' && temp <= '9')) {
                chars[i++] = temp;
            }
        }
        String middle = new String(chars);
        // The result is one digit from 0 to 8 from nextInt(9), then the middle, then the letter,
        // so length 4 can give "5k3p0q", which is 6 characters.
        return random.nextInt(9) + middle + last;
    }

    /**
     * 合并字符串 使用 , 作为分隔符
     */
    public static String joinString(List<String> list) {
        // Uses a comma as the default separator.
        return joinString(",", list);
    }

    /**
     * 合并字符串
     */
    public static String joinString(CharSequence charSequence, List<String> list) {
        // A null or empty list gives "", never null.
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // The separator goes after every element except the last, so [a, b, c] with ","
            // becomes "a,b,c", and a null element is appended by StringBuilder as "null".
            if (i < list.size() - 1) {
                sb.append(list.get(i));
                sb.append(charSequence);
            } else {
                sb.append(list.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * 转为HTML文本
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // On API 24 and later the two-argument form with FROM_HTML_MODE_LEGACY is used, and older
        // versions use the single-argument call, which has the legacy behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * 设置TextView部分字体变色
     *
     * @param content 内容
     * @param color   变换颜色
     * @param expRexs 正则表达式
     */
    public static SpannableString setTextSpannable(String content, int color, String... expRexs) {
        SpannableString spannableContent = new SpannableString(content);
        for (String keyword : expRexs) {
            // Each argument is compiled as a regular expression, not a literal keyword, so "." or
            // "+" must be escaped, and an invalid pattern throws PatternSyntaxException.
            Matcher m = Pattern.compile(keyword).matcher(content);
            // Every match gets its own span: with content "a1b22" and pattern "\\d+", spans cover
            // 1..2 and 3..5.
            while (m.find()) {
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                spannableContent.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableContent;
    }

    /**
     * 判断一个 字符串 是否是电子邮件地址 .
     *
     * @param email 字符串
     * @return true 或 false.
     */
    public static boolean isEmail(String email) {
        if (email != null && email.length() > 0) {
            email = email.replaceAll(" +", "");
            // matches() needs the whole string to fit, and the domain needs at least one
            // dot-separated label after the first, so "a@b" is rejected.
            return EMAIL_ADDRESS.matcher(email).matches();
        }
        return false;
    }

    /**
     * 得到一个字符串是否是一个手机号码
     *
     * @param cellphone 字符串
     * @return true 或 false.
     */
    public static boolean isMobile(String cellphone) {
        // Uses 11 as the default digit count.
        return isMobile(cellphone, 11);
    }

    /**
     * 得到一个字符串是否是一个手机号码
     *
     * @param cellphone 字符串
     * @param digits    位数
     * @return true 或 false.
     */
    public static boolean isMobile(String cellphone, int digits) {
        if (cellphone != null && cellphone.length() > 0) {
            cellphone = cellphone.replaceAll(" +", "");
            // Both rules must hold: Patterns.PHONE accepts the general phone shape, and the
            // stripped length must equal digits exactly, so a 14-character "+8613800000000" fails
            // the default of 11.
            if (Patterns.PHONE.matcher(cellphone).matches() && cellphone.length() == digits) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是一个中文名字
     *
     * @param realName 字符串
     * @return true 或 false.
     */
    public static boolean isChinese(String realName) {
        if (isEmpty(realName)) return false;
        if (realName.contains("·") || realName.contains("•")) {
            realName = realName.matches("^[\\u4e00-\\u9fa5]+[·•][\\u4e00-\\u9fa5]+$") ? realName : "";
        } else {
            realName = realName.matches("^[\\u4e00-\\u9fa5]+$") ? realName : "";
        }
        // A failed match replaced the name with "", which isEmpty turns into false.
        return !isEmpty(realName);
    }

    /**
     * 是否是一个身份证号码 15 位 和 18位（x可小写）
     *
     * @param idCard 字符串
     * @return true 或 false.
     */
    public static boolean isIdCard(String idCard) {
        if (isEmpty(idCard)) return false;
        // Upper-casing lets a trailing lowercase x pass, and the accepted forms are 15 digits, or
        // 17 digits then a digit or X; only the format is checked, not a check digit.
        idCard = idCard.toUpperCase(Locale.getDefault()).matches("(^\\d{15}$)|(^\\d{17}([0-9]|X)$)") ? idCard : "";
        return !isEmpty(idCard);
    }

    /**
     * 验证账号(由6-15位字母和数字组成，以字母开头)
     *
     * @param account 字符串
     * @return true 或 false.
     */
    public static boolean verifyAccount(String account) {
        // The first character must be a letter, the lookahead rejects a remainder made only of
        // letters, and 5 to 14 more characters give 6 to 15 in total, so "abc123" passes and
        // "abcdef" fails.
        String accountRegex = "^([a-zA-Z])(?![a-zA-Z]+$)[0-9A-Za-z]{5,14}$";
        if (isEmpty(account)) return false;
        return account.matches(accountRegex);
    }

    /**
     * 验证密码(由6-15位字母和数字组成，以字母开头)
     *
     * @param password 字符串
     * @return true 或 false.
     */
    public static boolean verifyPassword(String password) {
        // This is the same pattern as verifyAccount, so a string passes both or neither.
        String passwordRegex = "^([a-zA-Z])(?![a-zA-Z]+$)[0-9A-Za-z]{5,14}$";
        if (isEmpty(password)) return false;
        return password.matches(passwordRegex);
    }


    /**
     * 隐藏手机号码中间位为*
     *
     * @param mobile 字符串
     */
    public static String hideMobileNumber(String mobile) {
        // mobile must not be null, since replaceAll runs before any check.
        mobile = mobile.replaceAll(" +", "");
        String midStr = mobile;
        if (midStr.isEmpty()) {
            return "";
        }
        // A string of 5 characters or fewer is returned unmasked.
        if (midStr.length() > 5) {
            int size = midStr.length();
            StringBuilder builder = new StringBuilder(size);
            // Keeps the first 3 and last 2 characters and stars the rest, so "13812345678" becomes
            // "138******78".
            String start = midStr.substring(0, 3);
            String end = midStr.substring(size - 2, size);
            builder.append(start);

            int bot = size - start.length() - end.length();
            for (int i = 0; i < bot; i++) {
                builder.append("*");
            }
            builder.append(end);
            midStr = builder.toString();
        }
        return midStr;
    }

    /**
     * 真名转为*
     *
     * @param realName 字符串
     */
    public static String hideRealName(String realName) {
        // realName must not be null, since replaceAll runs before any check.
        realName = realName.replaceAll(" +", "");
        String midStr = realName;
        if (midStr.isEmpty()) return "";
        // Only the first character stays and each later one becomes a star, so "abcd" becomes
        // "a***".
        String start = midStr.substring(0, 1);
        StringBuilder builder = new StringBuilder(midStr.length());
        builder.append(start);
        for (int i = 1; i < midStr.length(); i++) {
            builder.append("*");
        }
        return builder.toString();
    }

    /**
     * 把身份证转为*
     *
     * @param idCard 字符串
     */
    public static String hideIdCardNumber(String idCard) {
        // Unlike hideMobileNumber and hideRealName, a null input is accepted here and gives "".
        if (idCard == null) return "";
        idCard = idCard.replaceAll(" +", "");
        String midStr = idCard;
        if (midStr.isEmpty()) {
            return "";
        }
        // Above 7 characters, the first 5 and last 2 are kept, so an 18-character number gets 11
        // stars; shorter strings are returned as they are.
        if (midStr.length() > 7) {
            int size = midStr.length();
            StringBuilder builder = new StringBuilder(size);
            String start = midStr.substring(0, 5);
            String end = midStr.substring(size - 2, size);
            builder.append(start);

            int bot = size - start.length() - end.length();
            for (int i = 0; i < bot; i++) {
                builder.append("*");
            }
            builder.append(end);
            midStr = builder.toString();
        }
        return midStr;
    }

    /**
     * 获取输入框文本
     *
     * @param editText 输入框
     */
    public static String getEditText(EditText editText) {
        // A null Editable gives "", but editText itself must not be null.
        Editable editable = editText.getText();
        if (editable != null) {
            return editable.toString();
        } else {
            return "";
        }
    }

    /**
     * Byte to Hex
     *
     * @param bytes 字节
     */
    public static String byte2HexFormatted(byte[] bytes) {
        StringBuilder str = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the
            // last two digits are kept, while a single digit is padded with a zero.
            String h = Integer.toHexString(bytes[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase(Locale.getDefault()));
            // Colons go only between bytes, so {1, -1} becomes "01:FF".
            if (i < (bytes.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * 设置货币的TextView
     *
     * @param textView 要设置的textView
     * @param value    string格式的货币值
     */
    public static void setTextCurrencyAmount(TextView textView, String value) {
        // getTextSize returns pixels, and the one-argument AbsoluteSizeSpan also takes pixels, so
        // both spans use px.
        int textViewTextSize = (int) textView.getTextSize();
        // The division comes first, so 40px text gives 40/3 = 13, then 26px for the symbol.
        int symbolSize = textViewTextSize / 3 * 2;
        String currencySymbol = BigDecimalHelper.getCurrencySymbol();
        // An empty or space-only value is shown as "0.00"; any other value is shown as given.
        String nValue = currencySymbol + (isEmpty(value) ? "0.00" : value);
        // 用来实现设置字体大小的Span
        SpannableString mSpan = new SpannableString(nValue);
        // The symbol span covers 0 to the symbol length and the amount span covers the rest, so
        // together they cover the whole string.
        mSpan.setSpan(new AbsoluteSizeSpan(symbolSize), 0, currencySymbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpan.setSpan(new AbsoluteSizeSpan(textViewTextSize), currencySymbol.length(), nValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(mSpan);
    }

    /**
     * getClipboardManager returns this when it holds a manager, and otherwise looks one up on each
     * call.
     */
    private static final AtomicReference<ClipboardManager> CLIPBOARD_MANAGER = new AtomicReference<>();

    /**
     * 复制普通文本（ClipData.newPlainText）到剪贴板
     *
     * @param text 文本
     */
    public static void plainText(CharSequence text) {
        // Copies with an empty label and no callback.
        plainText("", text, null);
    }

    /**
     * 复制普通文本（ClipData.newPlainText）到剪贴板
     *
     * @param text  文本
     * @param block 完成时回调
     */
    public static void plainText(CharSequence text, Runnable block) {
        plainText("", text, block);
    }


    /**
     * 复制普通文本（ClipData.newPlainText）到剪贴板
     *
     * @param label 标记
     * @param text  文本
     */
    public static void plainText(CharSequence label, CharSequence text) {
        plainText(label, text, null);
    }

    /**
     * 复制普通文本（ClipData.newPlainText）到剪贴板
     *
     * @param label 标记
     * @param text  文本
     * @param block 完成时回调
     */
    public static void plainText(CharSequence label, CharSequence text, Runnable block) {
        // Null, empty or space-only text is ignored, so nothing is copied and block does not run.
        if (!isEmpty(text)) {
            ClipData clipData = ClipData.newPlainText(label == null ? "" : label, text);
            getClipboardManager().setPrimaryClip(clipData);
            if (block != null) {
                // block runs synchronously on the calling thread, right after setPrimaryClip
                // returns.
                block.run();
            }
        }
    }

    /**
     * 获得一个剪贴板的数据
     *
     * @return 没有文本数据时返回空字符串
     */
    public static CharSequence getClipboardText() {
        // Extract the top record and return its first text content.  If the
        // clip is empty or does not have any text content, return "".
        @SuppressWarnings("ConstantConditions")
        ClipData clipData = getClipboardManager().getPrimaryClip();
        // Reads only clips whose description lists text/plain, and only the first item: getText is
        // preferred, and coerceToText with the application context is the fallback.
        if (clipData != null && clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipData.getItemAt(0);
            CharSequence text = item == null ? null : item.getText();
            if (text != null) {
                return text;
            } else if (item != null) {
                return item.coerceToText(ApplicationWrapper.context());
            }
        }
        return "";
    }

    /**
     * 判断剪贴板中是否有数据
     *
     * @return 有数据返回true，没有返回false
     */
    public static boolean hasPrimaryClip() {
        return getClipboardManager().hasPrimaryClip();
    }

    /**
     * 清除剪贴板数据
     */
    public static void clearClipboard() {
        // Returns early when the clipboard has no clip, so neither branch below runs.
        if (!hasPrimaryClip()) {
            return;
        }
        final ClipboardManager clipboardManager = getClipboardManager();
        // API 28 and later have clearPrimaryClip; older versions overwrite the clip with empty
        // clips of matching MIME types on a new thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboardManager.clearPrimaryClip();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    @SuppressWarnings("ConstantConditions")
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    List<ClipData> clipDataList = new ArrayList<>();

                    // For each item, an empty clip is queued for every MIME type in the
                    // description, and the description is shared by all items, so a plain-text
                    // clip with 2 items queues two empty plain-text clips.
                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                            clipDataList.add(ClipData.newRawUri("", null));
                        }
                        if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_INTENT)) {
                            clipDataList.add(ClipData.newIntent("", null));
                        }
                        if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            clipDataList.add(ClipData.newPlainText("", ""));
                        }
                        if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                            clipDataList.add(ClipData.newHtmlText("", "", ""));
                        }
                    }

                    // Each queued clip replaces the one before it, so the clipboard ends up
                    // holding the last empty clip.
                    for (ClipData clip : clipDataList) {
                        if (clip != null) {
                            clipboardManager.setPrimaryClip(clip);
                        }
                    }
                }
            }).start();
        }
    }


    /**
     * 获取ClipboardManager
     *
     * @return ClipboardManager
     */
    public static ClipboardManager getClipboardManager() {
        Context context = ApplicationWrapper.context();
        // The looked-up manager comes from the application context's CLIPBOARD_SERVICE and is not
        // stored back into CLIPBOARD_MANAGER.
        return CLIPBOARD_MANAGER.get() != null ? CLIPBOARD_MANAGER.get() : ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
    }


    /**
     * Returns a map containing all the decoded key/value parameters in the specified
     * URI query.
     */
    public static Map<String, String> getUriParameters(Uri uri) {
        // Splits the still-encoded query, so an encoded '&' or '=' inside a value does not split
        // it; each name and value is decoded only after splitting.
        String query = uri.getEncodedQuery();
        if (query == null) {
            // With no query, an immutable empty map is returned.
            return Collections.emptyMap();
        }
        Map<String, String> map = new LinkedHashMap<>();
        int start = 0;
        // The do-while runs at least once, so an empty query "" still makes one pass, finds an
        // empty name and returns an empty map.
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            int separator = query.indexOf('=', start);
            // An '=' past this segment's end belongs to a later parameter, so "a&b=1" maps a to ""
            // and b to "1".
            if (separator > end || separator == -1) {
                separator = end;
            }
            String name = query.substring(start, separator);
            // A segment with an empty or space-only name, such as "=x" or the gap in "&&", is
            // skipped.
            if (!isEmpty(name)) {
                String value = (separator == end ? "" : query.substring(separator + 1, end));
                // A repeated name keeps its first position in the LinkedHashMap but takes its last
                // value, so "k=1&k=2" maps k to "2".
                map.put(Uri.decode(name), Uri.decode(value));
            }
            // Move start past the current parameter.
            start = end + 1;
        } while (start < query.length());
        // The returned map is read-only, and put throws UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }


    /**
     * 字符串 转 MD5
     *
     * @param value 字符串
     */
    public static String toMD5(String value) {
        String re_md5 = "";
        byte[] md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md5 = md.digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            // Returns "" if MD5 or UTF-8 is unavailable; a null value throws NullPointerException
            // at getBytes instead.
            return re_md5;
        }
        StringBuilder sb = new StringBuilder(md5.length * 2);
        for (byte b : md5) {
            // A byte below 0x10 gets a leading zero, so each of the 16 digest bytes gives two
            // lowercase hex digits and the result has 32 characters.
            if ((b & 0xFF) < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b & 0xFF));
        }
        re_md5 = sb.toString();
        return re_md5;
    }
}
