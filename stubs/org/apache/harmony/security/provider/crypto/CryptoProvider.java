/*
 * Stand-in for the security provider "Crypto" of Android before 9, which Android 9+ and the JVM lack:
 * its "SHA1PRNG" hands on to the app's port of that generator. The host registers it (Security.addProvider), as the platform did.
 */
package org.apache.harmony.security.provider.crypto;

import com.velnovan.plugins.cwencryptfilereader.CryptoSha1Prng;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider
{
    public CryptoProvider()
    {
        super("Crypto", "1.0", "SHA1PRNG of Android before 9");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static final class Sha1Prng extends SecureRandomSpi
    {
        private final SecureRandom random = new CryptoSha1Prng();

        @Override
        protected void engineSetSeed(byte[] seed)
        {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes)
        {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes)
        {
            return random.generateSeed(numBytes);
        }
    }
}
