// Stand-in for Facebook Conceal's native cipher (libconcealjni, built for Android only, so on the
// JVM com.facebook.crypto.Crypto.isAvailable() is false): a Robolectric shadow of
// com.facebook.crypto.Crypto that encrypts with AES-GCM from the JDK, keyed by the crypto's own
// key chain. Register it in robolectric.properties.
package stubs;

import com.facebook.cipher.IntegrityException;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts byte arrays as Conceal does: a header (format version, cipher id of the
 * crypto's config), the IV, then the cipher text and the GCM tag. The key and the IV come from the
 * key chain the crypto was made with; the entity is the associated data, so decrypting with
 * another entity, another key, or changed bytes fails with {@link IntegrityException}.
 */
@Implements(Crypto.class)
public class ShadowCrypto {
    /** Format version written as the first header byte. */
    static final byte VERSION = 1;

    @RealObject
    private Crypto realCrypto;

    /** The cipher is always there: the JDK brings AES-GCM. */
    @Implementation
    protected boolean isAvailable() {
        return true;
    }

    @Implementation
    protected byte[] encrypt(byte[] plainText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        CryptoConfig config = config();
        KeyChain keyChain = keyChain();
        byte[] key = keyChain.getCipherKey();
        byte[] iv = keyChain.getNewIV();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(config.tagLength * 8, iv));
            cipher.updateAAD(entity.getBytes());
            byte[] sealed = cipher.doFinal(plainText);

            byte[] out = new byte[2 + iv.length + sealed.length];
            out[0] = VERSION;
            out[1] = config.cipherId;
            System.arraycopy(iv, 0, out, 2, iv.length);
            System.arraycopy(sealed, 0, out, 2 + iv.length, sealed.length);
            return out;
        }
        catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    @Implementation
    protected byte[] decrypt(byte[] cipherText, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        CryptoConfig config = config();
        int headerLength = config.getHeaderLength();
        if (cipherText.length < headerLength + config.getTailLength()) {
            throw new IOException("Cipher text is too short: " + cipherText.length + " bytes");
        }
        if (cipherText[0] != VERSION) {
            throw new IOException("Unexpected format version " + cipherText[0]);
        }
        if (cipherText[1] != config.cipherId) {
            throw new IOException("Unexpected cipher id " + cipherText[1]
                    + ", this crypto uses " + config.cipherId);
        }
        byte[] key = keyChain().getCipherKey();
        byte[] iv = Arrays.copyOfRange(cipherText, 2, headerLength);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(config.tagLength * 8, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher.doFinal(cipherText, headerLength, cipherText.length - headerLength);
        }
        catch (AEADBadTagException e) {
            throw new IntegrityException();
        }
        catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    /** The config the crypto was made with (key, IV and tag lengths, cipher id). */
    private CryptoConfig config() {
        Object cipher = ReflectionHelpers.getField(realCrypto, "mCipher");
        return ReflectionHelpers.getField(cipher, "mConfig");
    }

    /** The crypto's key chain, which checks the key and IV lengths against the config. */
    private KeyChain keyChain() {
        Object cipher = ReflectionHelpers.getField(realCrypto, "mCipher");
        return ReflectionHelpers.getField(cipher, "mKeyChain");
    }
}
