package sollelio;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * BigInteger utilities.
 */
public abstract class BigIntegers {

    public static final BigInteger ZERO = BigInteger.valueOf(0L);

    /**
     * Get the fixed length byte representation of a BigInteger.
     * <p>
     * If the two's-complement encoding of 'bigInt' already has 'bytesLength' bytes it is
     * returned as is. Otherwise a single leading zero byte is dropped and the remaining
     * bytes are right-aligned in a zero-filled array of length 'bytesLength'.
     *
     * @param bytesLength  Length of the resulting byte array
     * @param bigInt       Big integer to be converted
     *
     * @return Byte array of length 'bytesLength' containing fixed length representation of 'bigInt'
     * @throws IllegalArgumentException if 'bytesLength' not large enough to encode specified value
     */
    public static byte[] toFixedLengthBytes(final int bytesLength, final BigInteger bigInt) {
    	final byte[] bigBytes = bigInt.toByteArray();
    	// At exactly the requested length, the toByteArray result is returned itself, not a copy.
    	if (bigBytes.length == bytesLength)
            return bigBytes;
        // Only one sign byte is stripped. Negative values are padded with zeros on the left, not
        // sign-extended, so -1 at length 2 gives 00 FF.
        final int start = (bigBytes[0] == 0) ? 1 : 0; // strip leading 0 byte if necessary
        final int count = bigBytes.length - start;
        if (count > bytesLength)
            throw new IllegalArgumentException("standard length exceeded for value");
        final byte[] outBytes = new byte[bytesLength];
        // Example: 0x8000 at bytesLength 4 encodes as 00 80 00, so start 1, count 2, and the
        // result is 00 00 80 00.
        System.arraycopy(bigBytes, start, outBytes, bytesLength - count, count);
        return outBytes;
    }
    
    /**
     * Return a random BigInteger in the range [min, max] inclusive.
     */    
    public static BigInteger randomInRange(final BigInteger min, final BigInteger max, final SecureRandom random) {
        final int cmp = min.compareTo(max);
        if (cmp >= 0) {
            if (cmp > 0) {
                throw new IllegalArgumentException("'min' may not be greater than 'max'");
            }
            return min;
        }
    	
        // The recursive call passes ZERO as min, so it never recurses again.
        if (min.bitLength() > max.bitLength() / 2)
            return randomInRange(ZERO, max.subtract(min), random).add(min);
        
        // Rejection sampling. Every value in [min, max] is equally likely for up to 1000 draws.
        for (int i = 0; i < 1000; ++i) {
            BigInteger x = new BigInteger(max.bitLength(), random);
            if (x.compareTo(min) >= 0 && x.compareTo(max) <= 0)
                return x;
        }
               
        // After 1000 misses this draws fewer bits than max - min needs. For a difference of 10 (4
        // bits) the result lies in min to min + 7.
        return new BigInteger((max.subtract(min)).bitLength() - 1, random).add(min);
    }
    
    /**
     * Reads 'len' bytes from 'buf' starting at 'off' as an unsigned big-endian value.
     */
    public static BigInteger fromUnsignedBytes(byte[] buf, int off, int len)
    {
        byte[] mag = buf;

        // A copy is made only for a sub-range. The sign argument 1 makes the top bit part of the
        // magnitude.
        if (off != 0 || len != buf.length)
        {
            mag = new byte[len];
            System.arraycopy(buf, off, mag, 0, len);
        }

        return new BigInteger(1, mag);
    }
    
}
