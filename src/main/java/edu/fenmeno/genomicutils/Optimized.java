package edu.fenmeno.genomicutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains optimized versions of common String functions.
 */
public class Optimized {

    /**
     * Entry i is 10^i for i from 0 to 18. parseFloat and parseDouble divide by entry i when i
     * digits follow the decimal point, so at most 18 fractional digits are supported.
     */
    private static long[] POWERS_OF_TEN = new long[] {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
                                        10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L,
                                        1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L,
                                        10000000000000000L, 100000000000000000L, 1000000000000000000L};
    /**
     * Each entry of the long by 2D array corresponds to a place. 
     * first dimension of array is the place: units, tens, etc. up to 10^18
     * first element is ones
     * last element is 10^18's
     * Second dimension is the digit.
     */
    private static final long[][] NUMS = new long[][] {
        // ones
        {0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L},
        // tens
        {0L, 10L, 20L, 30L, 40L, 50L, 60L, 70L, 80L, 90L},
        // hundreds
        {0L, 100L, 200L, 300L, 400L, 500L, 600L, 700L, 800L, 900L},
        // thousands
        {0L, 1000L, 2000L, 3000L, 4000L, 5000L, 6000L, 7000L, 8000L, 9000L},
        // ten thousands
        {0L, 10000L, 20000L, 30000L, 40000L, 50000L, 60000L, 70000L, 80000L, 90000L},
        // hundred thousands
        {0L, 100000L, 200000L, 300000L, 400000L, 500000L, 600000L, 700000L, 800000L, 900000L},
        // millions
        {0L, 1000000L, 2000000L, 3000000L, 4000000L, 5000000L, 6000000L, 7000000L, 8000000L, 9000000L},
        // ten millions
        {0L, 10000000L, 20000000L, 30000000L, 40000000L, 50000000L, 60000000L, 70000000L, 80000000L, 90000000L},
        // hundred millions
        {0L, 100000000L, 200000000L, 300000000L, 400000000L, 500000000L, 600000000L, 700000000L, 800000000L, 900000000L},
        // billions
        {0L, 1000000000L, 2000000000L, 3000000000L, 4000000000L, 5000000000L, 6000000000L, 7000000000L, 8000000000L, 9000000000L},
        // ten billions
        {0L, 10000000000L, 20000000000L, 30000000000L, 40000000000L, 50000000000L, 60000000000L, 70000000000L, 80000000000L, 90000000000L},
        // hundred billions
        {0L, 100000000000L, 200000000000L, 300000000000L, 400000000000L, 500000000000L, 600000000000L, 700000000000L, 800000000000L, 900000000000L},
        // trillions
        {0L, 1000000000000L, 2000000000000L, 3000000000000L, 4000000000000L, 5000000000000L, 6000000000000L, 7000000000000L, 8000000000000L, 9000000000000L},
        // ten trillions
        {0L, 10000000000000L, 20000000000000L, 30000000000000L, 40000000000000L, 50000000000000L, 60000000000000L, 70000000000000L, 80000000000000L, 90000000000000L},
        // hundred trillions
        {0L, 100000000000000L, 200000000000000L, 300000000000000L, 400000000000000L, 500000000000000L, 600000000000000L, 700000000000000L, 800000000000000L, 900000000000000L},
        // quadrillions
        {0L, 1000000000000000L, 2000000000000000L, 3000000000000000L, 4000000000000000L, 5000000000000000L, 6000000000000000L, 7000000000000000L, 8000000000000000L, 9000000000000000L},
        // 10 quadrillions
        {0L, 10000000000000000L, 20000000000000000L, 30000000000000000L, 40000000000000000L, 50000000000000000L, 60000000000000000L, 70000000000000000L, 80000000000000000L, 90000000000000000L},
        // hundred quadrillions
        {0L, 100000000000000000L, 200000000000000000L, 300000000000000000L, 400000000000000000L, 500000000000000000L, 600000000000000000L, 700000000000000000L, 800000000000000000L, 900000000000000000L},
        // quintillions
        {0L, 1000000000000000000L, 2000000000000000000L, 3000000000000000000L, 4000000000000000000L, 5000000000000000000L, 6000000000000000000L, 7000000000000000000L, 8000000000000000000L, 9000000000000000000L},
    };

    /**
     * Parse a string of characters and convert it to an integer.
     * 
     * @param s
     *            the string of numeric characters that represents the integer
     * @return the integer represented by the string
     */
    public static int parseInt(String s) {
        // An empty string is rejected here; a null string throws NullPointerException from
        // length() instead.
        if (s.length() == 0) {
            throw new NumberFormatException();
        }

        // we'll be adding ints as we parse the string
        int num = 0;

        boolean isNegative = false;
        int leftmostCharPos = 0;
        // Only a leading minus is recognized. A plus sign, or a minus anywhere else, reaches the
        // default case and throws.
        if (s.charAt(0) == '-') {
            isNegative = true;
            leftmostCharPos = 1;
        }

        int digitPos = 0;
        // Digits are read right to left, so digitPos is the place value and row digitPos of NUMS
        // holds d * 10^digitPos. Example: "-305" adds 5, skips 0 and adds 300, giving 305, which
        // is then negated to -305. NUMS has 19 rows, so digitPos must stay below 19.
        for (int charPos = s.length() - 1; charPos >= leftmostCharPos; --charPos) {
            char c = s.charAt(charPos);
            switch (c) {
                // A zero adds nothing, but digitPos still advances below, so it shifts the place
                // of every digit to its left.
                case '0':
                    break;
                case '1':
                    num += NUMS[digitPos][1];
                    break;
                case '2':
                    num += NUMS[digitPos][2];
                    break;
                case '3':
                    num += NUMS[digitPos][3];
                    break;
                case '4':
                    num += NUMS[digitPos][4];
                    break;
                case '5':
                    num += NUMS[digitPos][5];
                    break;
                case '6':
                    num += NUMS[digitPos][6];
                    break;
                case '7':
                    num += NUMS[digitPos][7];
                    break;
                case '8':
                    num += NUMS[digitPos][8];
                    break;
                case '9':
                    num += NUMS[digitPos][9];
                    break;
                default:
                    throw new NumberFormatException();
            }
            ++digitPos;
        }

        // The sign is applied last because the magnitude is built up as a positive sum.
        if (isNegative) {
            num *= -1;
        }

        return num;
    }

    /**
     * Parse a string of characters and convert it to a float.
     * 
     * @param s
     *            the string of numeric characters that represents the float
     * @return the float represented in the string
     */
    public static float parseFloat(String s) {
        if (s.length() == 0) {
            throw new NumberFormatException();
        }

        float num = 0;

        boolean isNegative = false;
        int leftmostCharPos = 0;
        if (s.charAt(0) == '-') {
            isNegative = true;
            leftmostCharPos = 1;
        }

        int decimalIdx = -1;
        int digitPos = 0;

        // This is the same right-to-left scan as parseInt, except that one decimal point may
        // appear. Example: "12.5" adds 5, meets the point with digitPos 1, then adds 20 and 100 to
        // reach 125, and 125 / 10^1 gives 12.5.
        for (int charPos = s.length() - 1; charPos >= leftmostCharPos; --charPos) {
            char c = s.charAt(charPos);

            switch (c) {
                case '.':
                    // decimalIdx records how many digits lie to the right of the point. The
                    // decrement here and the increment after the switch cancel, so the point takes
                    // no place value.
                    if (decimalIdx == -1) {
                        decimalIdx = digitPos;
                        // we subtract one to the digitPos because we ignore the .
                        --digitPos;
                    } else {
                        // we encountered a number with more than one decimal
                        throw new NumberFormatException();
                    }
                    break;
                case '0':
                    break;
                case '1':
                    num += NUMS[digitPos][1];
                    break;
                case '2':
                    num += NUMS[digitPos][2];
                    break;
                case '3':
                    num += NUMS[digitPos][3];
                    break;
                case '4':
                    num += NUMS[digitPos][4];
                    break;
                case '5':
                    num += NUMS[digitPos][5];
                    break;
                case '6':
                    num += NUMS[digitPos][6];
                    break;
                case '7':
                    num += NUMS[digitPos][7];
                    break;
                case '8':
                    num += NUMS[digitPos][8];
                    break;
                case '9':
                    num += NUMS[digitPos][9];
                    break;
                default:
                    throw new NumberFormatException();
            }
            ++digitPos;
        }

        // Without a point, the sum is already the result. "3." sets decimalIdx to 0 and divides by
        // 1.
        if (decimalIdx != -1) {
            num /= POWERS_OF_TEN[decimalIdx];
        }
        
        if (isNegative) {
            num *= -1;
        }
        
        return num;
    }

    /**
     * Parse a string of characters and convert it to a double.
     * 
     * @param s
     *            the string of numeric characters that represents the double
     * @return the double represented in the string
     */
    public static double parseDouble(String s) {
        if (s.length() == 0) {
            throw new NumberFormatException();
        }

        double num = 0;

        boolean isNegative = false;
        int leftmostCharPos = 0;
        if (s.charAt(0) == '-') {
            isNegative = true;
            leftmostCharPos = 1;
        }

        int decimalIdx = -1;
        int digitPos = 0;
        // This is identical to parseFloat except that the sum is kept in double precision.
        for (int charPos = s.length() - 1; charPos >= leftmostCharPos; --charPos) {
            char c = s.charAt(charPos);

            switch (c) {
                case '.':
                    if (decimalIdx == -1) {
                        decimalIdx = digitPos;
                        // we subtract one to the digitPos because we ignore the .
                        --digitPos;
                    } else {
                        // we encountered a number with more than one decimal
                        throw new NumberFormatException();
                    }
                    break;
                case '0':
                    break;
                case '1':
                    num += NUMS[digitPos][1];
                    break;
                case '2':
                    num += NUMS[digitPos][2];
                    break;
                case '3':
                    num += NUMS[digitPos][3];
                    break;
                case '4':
                    num += NUMS[digitPos][4];
                    break;
                case '5':
                    num += NUMS[digitPos][5];
                    break;
                case '6':
                    num += NUMS[digitPos][6];
                    break;
                case '7':
                    num += NUMS[digitPos][7];
                    break;
                case '8':
                    num += NUMS[digitPos][8];
                    break;
                case '9':
                    num += NUMS[digitPos][9];
                    break;
                default:
                    throw new NumberFormatException();
            }
            ++digitPos;
        }

        if (decimalIdx != -1) {
            num /= POWERS_OF_TEN[decimalIdx];
        }

        if (isNegative) {
            num *= -1;
        }
        
        return num;
    }
    
    /**
     * Split a string based on a particular character.
     *
     * @param s the string to split based on certain delimiter
     * @param delimiter the character delimiter to search for
     * @return the pieces between the delimiters
     */
    public static String[] split(String s, char delimiter) {
        // Empty pieces between adjacent delimiters or before a leading delimiter are kept, but a
        // trailing empty piece is not. For example, "a,,b," gives [a, "", b], and "" gives an
        // empty array.
        int prevIdx = 0;
        int nextIdx = s.indexOf(delimiter);
        List<String> list = new ArrayList<>();
        while (nextIdx != -1) {
            list.add(s.substring(prevIdx, nextIdx));
            // Step past the delimiter. After a trailing delimiter, prevIdx equals s.length(), and
            // the check after the loop relies on that.
            prevIdx = nextIdx + 1;
            nextIdx = s.indexOf(delimiter, prevIdx);
        }
        if (prevIdx < s.length()) {
            list.add(s.substring(prevIdx));
        }
        return list.toArray(new String[0]);
    }
}
