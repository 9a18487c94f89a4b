/*
 * Seed bytes are packed big-endian into a SHA-1 frame held in one int array, and each full 64
 * bytes are compressed into the hash words in that same array. The first nextBytes call writes the
 * padding and bit length once, from the seed given so far. Each 20-byte block then writes the
 * counter after the seed bytes, compresses, and emits the hash words. The hash words are never
 * reset, so each block builds on the blocks before it.
 */
package com.velnovan.plugins.cwencryptfilereader;

import java.security.SecureRandom;
import java.util.Arrays;

// The SHA1PRNG of the "Crypto" provider that Android 9 dropped: seeded before its first bytes, as generateKey does,
// it gives the bytes that provider gave, so keys derived from the same string still read the study material
public class CryptoSha1Prng extends SecureRandom
{
    /**
     * These four tables are indexed by the number of bytes in the last seed word mod 4, and give
     * where the counter's bits are split and where the end marker bit goes.
     */
    private static final int[] END_FLAGS = {0x80000000, 0x800000, 0x8000, 0x80};
    private static final int[] RIGHT1 = {0, 40, 48, 56};
    private static final int[] RIGHT2 = {0, 8, 16, 24};
    private static final int[] LEFT = {0, 24, 16, 8};
    private static final int[] MASK = {0xFFFFFFFF, 0xFFFFFF, 0xFFFF, 0xFF};

    // 0-15 the frame, 16-79 its expanded words, 81 the bytes in the frame, 82-86 the hash
    private final int[] seed = new int[87];
    private final int[] extraFrame = new int[16];
    private final byte[] block = new byte[20];
    /**
     * The value 20 marks the block as used up, so the first nextBytes call builds one.
     */
    private int blockIndex = 20;
    private long seedLength;
    private long counter;
    private boolean started;

    public CryptoSha1Prng()
    {
        // SHA-1's initial hash values go into words 82 to 86.
        System.arraycopy(new int[] {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0}, 0, seed, 82, 5);
    }

    @Override
    public synchronized void setSeed(byte[] bytes)
    {
        for (byte b : bytes)
        {
            int index = seed[81];
            // Byte 0 of a word lands in bits 24 to 31; index 5 gives a shift of (3-1)*8 = 16.
            int shift = (3 - (index & 3)) << 3;
            // The first byte of a word replaces what was there, so words left from an earlier
            // frame need no clearing.
            seed[index >> 2] = (index & 3) == 0 ? (b & 0xFF) << shift : seed[index >> 2] | (b & 0xFF) << shift;
            // After 64 bytes the frame is compressed and filling starts again at word 0.
            seed[81] = (index + 1) & 63;
            if (seed[81] == 0)
            {
                computeHash(seed);
            }
        }
        seedLength += bytes.length;
    }

    @Override
    public synchronized void nextBytes(byte[] bytes)
    {
        // This is the word where the counter starts. With 16 seed bytes it is (16+7)>>2 = 5, and
        // with no pending bytes it is 0.
        int lastWord = seed[81] == 0 ? 0 : (seed[81] + 7) >> 2;
        if (!started)
        {
            // Clears the words after the counter and end marker, including 16 and 17, which
            // nextBlock moves into extraFrame. With 16 seed bytes, words 8 to 17 are cleared.
            for (int i = lastWord + 3; i < 18; i++)
            {
                seed[i] = 0;
            }
            // This is the seed bits plus the 64 counter bits, so 16 seed bytes give 192.
            long bits = (seedLength << 3) + 64;
            // From 48 bytes in the frame on, the length goes into the second frame instead.
            int[] frame = seed[81] < 48 ? seed : extraFrame;
            frame[14] = (int) (bits >>> 32);
            frame[15] = (int) bits;
            started = true;
        }
        for (int done = 0; done < bytes.length; )
        {
            if (blockIndex == 20)
            {
                nextBlock(lastWord);
            }
            int n = Math.min(20 - blockIndex, bytes.length - done);
            System.arraycopy(block, blockIndex, bytes, done, n);
            blockIndex += n;
            done += n;
        }
    }

    // Hashes the frame with the counter after the seed into the next 20 bytes
    private void nextBlock(int lastWord)
    {
        int shift = seed[81] & 3;
        seed[lastWord] = shift == 0 ? (int) (counter >>> 32) : seed[lastWord] | (int) ((counter >>> RIGHT1[shift]) & MASK[shift]);
        seed[lastWord + 1] = (int) (counter >>> RIGHT2[shift]);
        seed[lastWord + 2] = shift == 0 ? END_FLAGS[0] : (int) ((counter << LEFT[shift]) | END_FLAGS[shift]);
        // Counter words that run past word 15 are moved out before computeHash overwrites words 16
        // to 79 with expanded words.
        extraFrame[0] = seed[16];
        extraFrame[1] = seed[17];
        computeHash(seed);
        if (seed[81] > 48)
        {
            // The seed frame is saved and put back so the next counter is written over it, not
            // over extraFrame.
            int[] frame = Arrays.copyOf(seed, 16);
            System.arraycopy(extraFrame, 0, seed, 0, 16);
            computeHash(seed);
            System.arraycopy(frame, 0, seed, 0, 16);
        }
        counter++;
        for (int i = 0; i < 20; i++)
        {
            // Hash words are emitted big-endian; byte 5 is bits 16 to 23 of word 83.
            block[i] = (byte) (seed[82 + i / 4] >>> (24 - 8 * (i % 4)));
        }
        blockIndex = 0;
    }

    // SHA-1's compression of the frame into the hash
    private static void computeHash(int[] w)
    {
        for (int t = 16; t < 80; t++)
        {
            w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        }
        int a = w[82], b = w[83], c = w[84], d = w[85], e = w[86];
        for (int t = 0; t < 80; t++)
        {
            // Rounds 0 to 19 use choose, rounds 40 to 59 use majority, and the other rounds use
            // parity.
            int f = t < 20 ? (b & c) | (~b & d) : t >= 40 && t < 60 ? (b & c) | (b & d) | (c & d) : b ^ c ^ d;
            int k = t < 20 ? 0x5A827999 : t < 40 ? 0x6ED9EBA1 : t < 60 ? 0x8F1BBCDC : 0xCA62C1D6;
            int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        w[82] += a;
        w[83] += b;
        w[84] += c;
        w[85] += d;
        w[86] += e;
    }
}
