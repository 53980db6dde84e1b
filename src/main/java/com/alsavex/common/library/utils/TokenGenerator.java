/*
 * Produces a random token from 130 SecureRandom bits written in base 32: at most 26 characters,
 * and fewer when the leading digits are zero.
 */
package com.alsavex.common.library.utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class TokenGenerator {
    private static Random random = new SecureRandom();

    public static String generateToken(){
        return new BigInteger(130, random).toString(32);
    }
}
