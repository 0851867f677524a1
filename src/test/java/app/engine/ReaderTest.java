/*
 * Round-trips Reader's variable-length integers, its zero-ended strings and its RSA block through
 * one byte buffer, checking both the values and where the read position ends.
 */
package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

public class ReaderTest {

   @Test
   public void variableLengthValuesReadBackAsWritten() {
      Reader out = new Reader(new byte[32]);
      out.writeSmart(300);
      out.writeSmart(5);
      out.writeSmart(-1);
      // The three values take 8 bytes between them, and reading them back must stop at the same
      // offset.
      assertEquals(8, out.position);
      Reader in = new Reader(out.data);
      assertEquals(300, in.readVarInt());
      assertEquals(5, in.readVarInt());
      assertEquals(-1, in.readVarInt());
      assertEquals(8, in.position);

      // Traced by hand: 0x05 is below 0x80, so one byte gives 5; 0x812c less 0x8000 is 300; 0x8000
      // gives 0, less one is -1; base-128 takes the low seven bits first, so 0x2c plus 2 times 128
      // is 300.
      Reader smarts = new Reader(new byte[] { 0x05, (byte) 0x81, 0x2c, (byte) 0x80, 0x00, (byte) 0xac, 0x02 });
      assertEquals(5, smarts.readSmart());
      assertEquals(300, smarts.readSmart());
      assertEquals(-1, smarts.readSmartMinusOne());
      assertEquals(300, smarts.readBase128Int());
   }

   @Test
   public void stringsTravelInCp1252AndEndAtTheirZero() {
      Reader out = new Reader(new byte[16]);
      out.writeCString("\u20ac5 \u00e9t\u00e9");
      // The euro sign is the single byte 0x80 in windows-1252, not three bytes as in UTF-8.
      assertEquals((byte) 0x80, out.data[0]);
      Reader in = new Reader(out.data);
      assertEquals("\u20ac5 \u00e9t\u00e9", in.readCString());
      assertEquals(out.position, in.position);
   }

   @Test
   public void rsaBlockDecryptsWithThePrivateKey() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      KeyPair pair = generator.generateKeyPair();
      BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
      BigInteger exponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
      BigInteger privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();

      // The leading 10 is non-zero and positive, so BigInteger.toByteArray gives back exactly
      // these nine bytes with no sign or padding byte.
      byte[] block = { 10, 1, 2, 3, 4, 5, 6, 7, 8 };
      Reader buffer = new Reader(new byte[200]);
      buffer.writeBytes(block.length, block);
      // The assertions below read the result as an unsigned-short length followed by that many
      // ciphertext bytes.
      buffer.encryptRsa(exponent, modulus);

      Reader in = new Reader(buffer.data);
      int length = in.readUnsignedShort();
      assertEquals(2 + length, buffer.position);
      byte[] encrypted = Arrays.copyOfRange(buffer.data, 2, 2 + length);
      byte[] plain = new BigInteger(encrypted).modPow(privateExponent, modulus).toByteArray();
      assertArrayEquals(block, plain);
   }
}
