package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>A component of the TACACS+ client library primarily used to authenticate
 * PPP connections.  It is a collection of functions that perform the
 * challenge-reponse (CHAP)-like authentication protocol used by AppleTalk
 * Remote Access (ARAP) protocol.  The algorithm is a modified CHAP algorithm
 * that uses a 64-bit DES key.</p>
 */
public final class ARAP {
    private Cipher cipher;
    private byte[] responseChallenge;
    private byte[] password;
    protected static Rand rand = null;

    /**
     * Creates a new <code>ARAP</code> object.
     *
     * @exception TACACSException If the cipher cannot be created.
     */
    public ARAP() throws TACACSException {
        try {
            cipher = Cipher.getInstance(TAC.toString("::S.G@F*HhXhnoeci~"));
        } catch (Exception e) {
            throw new TACACSException(e.getMessage() );
        }
    }

    /**
     * Creates a challenge using the shared <code>Rand</code> generator.
     *
     * @return an 8 byte array containing the challenge.
     */
    public byte[] createChallenge() {
        if( rand == null ) {
            rand = new Rand();
        }
        byte[] challenge = new byte[ 8 ];
        rand.nextBytes( challenge );
        return challenge;
    }

    /**
     * Creates a response using a DES algorithm according to ARAP protocol.
     *
     * @param password A <code>byte[]</code> containing the password to be used in this response.
     *
     * @return A <code>byte[]</code> containing the 24 byte response.
     *
     * @exception TACACSException If the encryption fails.
     */
    public byte[] createResponse(byte password[]) throws TACACSException {
        this.password = password;
        byte challenge[] = createChallenge();
        responseChallenge = createChallenge();
        byte encrypted[] = DesEncrypt(challenge, password);

        byte responseBuffer[] = new byte[24];
        System.arraycopy( challenge, 0, responseBuffer, 0, 8 );
        System.arraycopy( responseChallenge, 0, responseBuffer, 8, 8 );
        System.arraycopy( encrypted, 0, responseBuffer, 16, 8 );

        return responseBuffer;
    }

    /**
     * Returns the response challenge created by the last call to createResponse.
     *
     * @return a 8 byte array containing the challenge.
     * @see #createResponse createResponse
     *
     * @exception TACACSException Declared by this method's signature.
     */
    public byte[] getResponseChallenge() throws TACACSException {
        return responseChallenge;
    }

    /**
     * Encrypts the challenge with DES, using the bit shifted password as the key.
     *
     * @param challenge A <code>byte[]</code> containing the clear text challenge.
     * @param password A <code>byte[]</code> containing the password used to form the key.
     *
     * @return A <code>byte[]</code> containing the first 8 bytes of the encrypted challenge.
     *
     * @exception TACACSException If the encryption fails.
     */
    public byte[] DesEncrypt(byte challenge[], byte password[]) throws TACACSException {
        byte keyBuffer[] = pwBitshift(password);

        try {
            SecretKeySpec key = new SecretKeySpec( keyBuffer, TAC.toString("::S~") );
            cipher = Cipher.getInstance(TAC.toString("::S.G@F*HhXhnoeci~"));
            cipher.init( Cipher.ENCRYPT_MODE, key );
            byte[] encryptedText = new byte[ cipher.getOutputSize(challenge.length)];
            cipher.doFinal(challenge, 0, challenge.length, encryptedText, 0 );

            byte[] buffer = new byte[ 8 ];
            System.arraycopy( encryptedText, 0, buffer, 0, buffer.length );
            return buffer;
        } catch ( Exception e ) {
            throw new TACACSException( e.getMessage() );
        }
    }

    /**
     * Runs the DES algorithm on the password to verify the challenge.
     *
     * @param password A <code>byte[]</code> containing the password to be used in the hashing algorithm.
     * @param challenge A <code>byte[]</code> containing the clear text challenge.
     * @param response A <code>byte[]</code> containing the previous set of encrypted data to check against.
     *
     * @return verified <code>true</code> if the password response was correct,
     *      otherwise <code>false</code>.
     *
     * @exception TACACSException If the encryption fails.
     */
    public boolean verify(byte password[], byte challenge[], byte response[]) throws TACACSException {
        return Util.cmp(DesEncrypt(challenge, password), response);
    }

    /**
     * Implements the special bit shifting algorithm required by ARAP.
     *
     * <ol><li>Starting at the first byte, each byte of the password is shifted
     * left by one bit.</li>
     * <li>Shifting stops at the first null byte (0x00).</li>
     * <li>If the password is less then 8 bytes, the remaining bytes are
     * null (0x00).</li>
     * <li>If the password is greater then 8 bytes, the excess bytes are
     * ignored.</li></ol>
     *
     * @param password A <code>byte[]</code> containing the password to be shifted.
     *
     * @return A 8 byte array containing the bit shifted password.
     */
    public byte[] pwBitshift(byte password[]) {
        byte pwBuf[] = new byte[ 8 ];

        if (pwBuf.length >= password.length) {
            System.arraycopy(password, 0, pwBuf, 0, password.length);
        } else {
            System.arraycopy(password, 0, pwBuf, 0, pwBuf.length);
        }

        for (int i = 0; i < 8; i++) {
            if (pwBuf[i] == 0x00) {
                break;
            }

            pwBuf[i] <<= 1;
        }

        return pwBuf;
    }
}
