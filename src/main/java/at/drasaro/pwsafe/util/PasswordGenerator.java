package at.drasaro.pwsafe.util;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    private static int pickUnusedIndex(Random r, int n, char[] ar) {
        while (true) {
            int i = r.nextInt(n);
            if (ar[i] == '\u0000') {
                return i;
            }
        }
    }

    public static char[] generate(int minLen, int maxLen, int capsLen, int digitsLen, int splCharsLen) {
        if (minLen > maxLen) {
            throw new IllegalArgumentException("Min. Length > Max. Length!");
        }
        if ((capsLen + digitsLen + splCharsLen) > minLen) {
            throw new IllegalArgumentException("Min. Length should be at least sum of (CAPS, DIGITS, SPL CHARS) Length!");
        }

        Random r = new SecureRandom();

        int totalPswdLen = minLen + r.nextInt(maxLen - minLen + 1);
        char[] res = new char[totalPswdLen];

        for (int i = 0; i < capsLen; i++) {
            int index = pickUnusedIndex(r, totalPswdLen, res);
            res[index] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(r.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ".length()));
        }

        for (int i = 0; i < digitsLen; i++) {
            int index = pickUnusedIndex(r, totalPswdLen, res);
            res[index] = "0123456789".charAt(r.nextInt("0123456789".length()));
        }

        for (int i = 0; i < splCharsLen; i++) {
            int index = pickUnusedIndex(r, totalPswdLen, res);
            res[index] = "!@#$%^&*_=+-/".charAt(r.nextInt("!@#$%^&*_=+-/".length()));
        }

        for (int i = 0; i < totalPswdLen; i++) {
            if (res[i] == '\u0000') {
                res[i] = "abcdefghijklmnopqrstuvwxyz".charAt(r.nextInt("abcdefghijklmnopqrstuvwxyz".length()));
            }
        }

        return res;
    }
}
