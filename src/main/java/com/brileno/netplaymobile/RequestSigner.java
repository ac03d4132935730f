/*
 * Packs the challenge into four big-endian bytes, so 0x01020304 becomes 01 02 03 04.
 */
package com.brileno.netplaymobile;

import java.nio.ByteBuffer;

/**
 * Answers the native player's unlock challenge. The app holds no signing key, so the answer is
 * the challenge itself, unsigned, and a player that checks signatures refuses it.
 */
public class RequestSigner {

    public static byte[] sign(int challenge) {
        return ByteBuffer.allocate(4).putInt(challenge).array();
    }
}
