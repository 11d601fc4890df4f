/*
 * Static helpers for a body-weight display: they blend packed ARGB colours, format bytes as hex,
 * check numeric text and extract digits. They also decode a weight from a 20-byte frame and turn
 * height in centimetres plus weight in kilograms into a BMI-style value, ideal-weight bounds and a
 * text rating. They convert between kilograms and pounds to one decimal place. Height strings go
 * straight to Float.parseFloat, so non-numeric text throws NumberFormatException.
 */
package com.zalvavex.phone.treadmill.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class DataUtil {
    /***
     * 估值
     */
    public static Object evaluate(float fraction, Object startValue, Object endValue) {
        // Unpacks both Integer colours into 8-bit A, R, G and B channels.
        int startInt = (Integer) startValue;
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel is interpolated and truncated on its own; fraction 0.5 from 0xFF000000 to
        // 0xFFFFFFFF gives red 0 + (int)127.5 = 127, so the result is 0xFF7F7F7F, returned boxed.
        return (startA + (int) (fraction * (endA - startA))) << 24 |
                (startR + (int) (fraction * (endR - startR))) << 16 |
                (startG + (int) (fraction * (endG - startG))) << 8 |
                (startB + (int) (fraction * (endB - startB)));
    }


    /*****
     * 半字节转换成十六进制字符
     */
    private static char findHex(byte b) {
        int t = b;
        // Shifts -8..-1 up by 16; 0..9 map to '0'..'9' and 10..15 to 'A'..'F'.
        t = t < 0 ? t + 16 : t;
        return (char) ((0 <= t && t <= 9) ? t + '0' : t - 10 + 'A');
    }

    public static String ByteToString(byte[] bytArray) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < bytArray.length; i++) {
            // High nibble first, so byte 0x3C appends "3C"; an empty array yields "".
            strBuf.append(findHex((byte) ((bytArray[i] & 0xf0) >> 4)));

            strBuf.append(findHex((byte) (bytArray[i] & 0x0f)));
        }
        return strBuf.toString();
    }

    /**
     * 判断是否是数字
     */
    public static boolean isNum(String str) {

        // Accepts an optional sign, then digits with an optional fraction, or a fraction alone:
        // "-1.5" and ".5" match, "1." and "" do not.
        Pattern pattern = Pattern.compile("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");
        if (!pattern.matcher(str).matches()) {
            return false;
        }
        return true;
    }

    /**
     * 获取体重
     */
    public static float getWeight(byte[] bytes) {
        float weight = 0;
        int temp;
        // Frames shorter than 20 bytes, null, or not starting with 90 give 0.
        if (bytes != null && bytes.length >= 20 && bytes[0] == 90) {

            int byte1 = bytes[4];
            int byte2 = bytes[5];
            // Treats the low byte as unsigned, but not the high byte.
            if (byte2 < 0) {
                temp = byte1 * 256 + (byte2 + 256);
            } else {
                temp = byte1 * 256 + (byte2);
            }
            // Rounds half the raw value to tenths of kg: bytes 0x02, 0x9A give 666, then 667 / 2 =
            // 333, so 33.3.
            int tempWeight = (temp + 1) / 2;
            weight = (float) tempWeight / 10;
        }
        return weight;
    }

    /**
     * 获取健康系数
     */
    public static float getHealth(String height, float weight) {
        float health = 0.0f;
        if (!TextUtils.isEmpty(height)) {
            float heightF = Float.parseFloat(height);
            // Weight in kg over height in cm squared, times 100000, is BMI times 10; truncating
            // then dividing keeps one decimal: 70 and "175" give 228.57, so 22.8. Empty height
            // returns 0.
            health = (int) ((weight / (heightF * heightF)) * 100000) / (float) 10;
        }
        return health;
    }

    public static float getBestWeight(String height) {
        float heightF = Float.parseFloat(height);
        // BMI 22 at that height, truncated to one decimal: "175" gives 673750 / 1000 = 673.75, so
        // 67.3.
        float bestWeight = (int) ((22 * heightF * heightF) / 1000) / (float) 10;
        return bestWeight;
    }

    /**
     * 最佳体重下限
     */
    public static float getBestFloorLevel(String height) {
        float heightF = Float.parseFloat(height);
        float bestWeight = (int) ((19 * heightF * heightF) / 1000) / (float) 10;
        return bestWeight;
    }

    /**
     * 最佳体重上限
     */
    public static float getBestUpperLevel(String height) {
        float heightF = Float.parseFloat(height);
        float bestWeight = (int) ((24 * heightF * heightF) / 1000) / (float) 10;
        return bestWeight;
    }

    /**
     * 健康建议
     */
    public static String getHealthSuggest(float health) {
        // Values up to 5 are treated as no reading and yield an empty string; above that, the
        // bands start at 19, 24, 29, 34 and 39.
        if (health <= 5) {
            return "";
        } else if (health < 19) {
            return "偏瘦";

        } else if (health < 24 && health >= 19) {
            return "标准";

        } else if (health < 29 && health >= 24) {
            return "超重";

        } else if (health >= 29 && health < 34) {
            return "肥胖";

        } else if (health >= 34 && health < 39) {
            return "非常肥胖";

        } else {
            return "异常肥胖";
        }
    }

    /**
     * 获取字符串中第一个数字字符索引
     */
    public static int getDigitIndex(String str) {
        if (!TextUtils.isEmpty(str)) {
            for (int i = 0; i < str.length(); i++) {
                if (Character.isDigit(str.charAt(i))) {
                    return i;
                }
            }
            // No digit also returns 0, the same as a digit at index 0.
            return 0;
        }
        return 0;
    }

    /**
     * 获取字符串中数字
     */
    public static String getDigitFromString(String str) {
        String text = "";
        if (TextUtils.isEmpty(str)) {
            return text;
        } else {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < str.length(); i++) {
                // Keeps digits and dots in order: "12.5kg" gives "12.5", and "v1.2.3" gives
                // "1.2.3".
                if (Character.isDigit(str.charAt(i)) || str.charAt(i) == '.') {
                    stringBuilder.append(str.charAt(i));
                }
            }
            text = stringBuilder.toString();
        }
        return text;
    }

    /**
     * 获取显示重量
     */
    public static String getShowWeight(String weight, String unit) {
        String showWeigt = weight;
        // unit must be non-null; any unit containing "lb" converts kg text to pounds, otherwise
        // weight is returned as given.
        if (unit.contains("lb")) {
            if (!TextUtils.isEmpty(weight)) {
                float weightf = Float.parseFloat(weight);
                float pound = getPound(weightf);
                showWeigt = String.valueOf(pound);
            }
        }
        return showWeigt;
    }

    /**
     * 将磅转换为千克
     */
    public static String getKg(String pound) {
        if (TextUtils.isEmpty(pound)) {
            return "0";
        }
        float pounds = Float.parseFloat(pound);
        // Dividing pounds by 0.22046226 gives tenths of a kilogram; "154" gives 698.53, truncated
        // to 698, then "69.8".
        float tenthsOfKg = (int) (pounds / 0.22046226f);
        String kg = String.valueOf(tenthsOfKg / 10);
        return kg;
    }

    /**
     * 千克转磅
     */
    public static float getPound(float kg) {
        // Kilograms times 22.046227 gives tenths of a pound: 70 gives 1543.2, truncated to 1543,
        // so 154.3.
        int tenthsOfPound = (int) (kg * 22.046227f);
        float pounds = tenthsOfPound / 10.0f;
        return pounds;
    }

}
