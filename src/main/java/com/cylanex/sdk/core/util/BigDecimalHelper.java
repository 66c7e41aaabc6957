package com.cylanex.sdk.core.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * <p>
 * 精确计算
 * <br>
 * BigDecimal 工具类
 * </p>
 */
@SuppressWarnings("ALL")
public class BigDecimalHelper {

    private static final String AMOUNT = "^([-+])?\\d+(\\.\\d+)?$"; ///< 金额正则

    /**
     * 获得货币符号, 默认是人民币
     */
    public static String getCurrencySymbol() {
        // The symbol text depends on the JVM default locale as well as on Locale.CHINA, so the
        // full-width form may or may not come back.
        String currencySymbol = getCurrencySymbol(Locale.CHINA);
        // 如果是全角人民币符号, 换成 HTML 实体对应的符号
        if (currencySymbol.equals("￥")) {
            currencySymbol = TextHelper.fromHtml("&yen").toString();
        }
        return currencySymbol;
    }

    /**
     * 获得货币符号
     *
     * @param locale local
     */
    public static String getCurrencySymbol(Locale locale) {
        // Currency.getInstance throws IllegalArgumentException for a locale with no country or an
        // unsupported country, e.g. Locale.ENGLISH.
        return Currency.getInstance(locale).getSymbol();
    }

    /**
     * 加
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static Number add(Number amount1, Number amount2) {
        return addOperation(amount1, amount2);
    }

    /**
     * 加法器
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static BigDecimal addOperation(Number amount1, Number amount2) {
        // Every operand goes through double first, so a null argument throws NullPointerException
        // and NaN or Infinity throws NumberFormatException. Longs above 2^53 lose precision.
        // valueOf uses the shortest decimal form, so 0.1 stays 0.1.
        BigDecimal decimal1 = BigDecimal.valueOf(amount1.doubleValue());
        BigDecimal decimal2 = BigDecimal.valueOf(amount2.doubleValue());
        return decimal1.add(decimal2);
    }

    /**
     * 减
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static Number subtract(Number amount1, Number amount2) {
        return subtractOperation(amount1, amount2);
    }

    /**
     * 减法器
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static BigDecimal subtractOperation(Number amount1, Number amount2) {
        BigDecimal decimal1 = BigDecimal.valueOf(amount1.doubleValue());
        BigDecimal decimal2 = BigDecimal.valueOf(amount2.doubleValue());
        return decimal1.subtract(decimal2);
    }

    /**
     * 乘
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static double multiply(Number amount1, Number amount2) {
        // Converting back to double can bring binary rounding back into the product.
        return multiplyOperation(amount1, amount2).doubleValue();
    }

    /**
     * 乘法器
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static BigDecimal multiplyOperation(Number amount1, Number amount2) {
        BigDecimal decimal1 = BigDecimal.valueOf(amount1.doubleValue());
        BigDecimal decimal2 = BigDecimal.valueOf(amount2.doubleValue());
        return decimal1.multiply(decimal2);
    }

    /**
     * 除
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static double divide(Number amount1, Number amount2) {
        return divideOperation(amount1, amount2).doubleValue();
    }

    /**
     * 除法器
     *
     * @param amount1 金额1
     * @param amount2 金额2
     */
    public static BigDecimal divideOperation(Number amount1, Number amount2) {
        BigDecimal decimal1 = BigDecimal.valueOf(amount1.doubleValue());
        BigDecimal decimal2 = BigDecimal.valueOf(amount2.doubleValue());
        // DECIMAL128 caps the result at 34 significant digits with HALF_EVEN, so 1/3 returns
        // instead of throwing. A zero divisor still throws ArithmeticException.
        return decimal1.divide(decimal2, MathContext.DECIMAL128);
    }

    /**
     * 格式化
     *
     * @param number 值
     */
    public static Number format(int number) {
        // The int goes through String so it follows the same locale parsing as text input.
        return format(String.valueOf(number));
    }

    /**
     * 格式化
     *
     * @param text 值
     */
    public static Number format(String text) {
        String number = "0";

        if (!TextHelper.isEmpty(text)) {
            // Only ASCII spaces are removed. Grouping separators stay for NumberFormat to handle.
            number = text.replaceAll(" +", ""); //去除空格
        }

        Number value;
        try {
            // Parsing uses the default locale and stops at the first bad character, so "12abc"
            // gives 12. The result is a Long when integral, otherwise a Double. Null or empty text
            // parses "0"; any failure gives Integer 0.
            value = NumberFormat.getNumberInstance().parse(number); //千分位
        } catch (Exception e) {
            value = 0;
        }

        return value;
    }

    /**
     * 格式化
     *
     * @param number       值
     * @param scale        保留位数
     * @param roundingMode 舍位方式
     */
    public static BigDecimal format(Number number, int scale, RoundingMode roundingMode) {
        BigDecimal decimal = BigDecimal.valueOf(number.doubleValue());
        // Example: 2.345 at scale 2 with HALF_UP gives 2.35. RoundingMode.UNNECESSARY throws when
        // digits would be dropped.
        return decimal.setScale(scale, roundingMode);
    }


    /**
     * 格式化(千分位格式化)
     *
     * @param number       值
     * @param scale        保留位数
     * @param roundingMode 舍位方式
     */
    public static String formatAmount(Number number, int scale, RoundingMode roundingMode) {
        return formatAmount(number, scale, true, roundingMode);
    }

    /**
     * 格式化(千分位格式化)
     *
     * @param number       值
     * @param scale        保留位数
     * @param groupingUsed 是否启用快速组功能, 即千分位格式化
     * @param roundingMode 舍位方式
     */
    public static String formatAmount(Number number, int scale, boolean groupingUsed, RoundingMode roundingMode) {
        // Separators come from the default locale: 1234.5 at scale 2 gives "1,234.50" under en-US.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(scale);
        // Equal minimum and maximum pad with zeros, so every result has exactly scale fraction
        // digits.
        format.setMinimumFractionDigits(scale);
        format.setGroupingUsed(groupingUsed); //快速组, 即千分位格式化
        format.setRoundingMode(roundingMode);
        return format.format(number);
    }

}
