/*
 * Stand-in for the security provider "Crypto" of Android before 9, which Android 9+ and the JVM lack:
 * its "SHA1PRNG" hands on to the JDK's. The host registers it (Security.addProvider), as the platform did.
 */
package org.apache.harmony.security.provider.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider
{
    public CryptoProvider()
    {
        super("Crypto", "1.0", "SHA1PRNG of the JDK");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static final class Sha1Prng extends SecureRandomSpi
    {
        // Asked for by provider: inside Robolectric, Conscrypt comes first and its SHA1PRNG ignores the seed
        private final SecureRandom random;

        public Sha1Prng() throws GeneralSecurityException
        {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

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
