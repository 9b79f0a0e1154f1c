/*
 * Keeps wallet state in the local database: a SHA-256-hashed PIN encrypted with an AES/GCM key
 * from the Android keystore, token expiry times, the TOTP key, auth tokens on the first Account
 * row and the e-wallet Balance row. Encryption and decryption share the static iv field. encrypt
 * fills it with the cipher's new IV, setWalletPin writes it as hex under the vector config key
 * next to the encrypted PIN, and decrypt reads it back from that key before opening the
 * ciphertext. Byte arrays go to and from config strings through the bytesToHex and hexToBytes
 * pair, so stored values are lowercase hex.
 */
package com.soldevex.loyalty.Models.facade;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Wallet {

    public static final String TAG = "Wallet";

    /**
     * Config keys for db.getConfig and db.updateConfig; the PIN and TOTP keys are written here,
     * while the expiry keys are passed in by callers as the fieldName of setTokenExpirationDate.
     */
    public static final String WALLET_TOTP_KEY = "wallet_totp_key";
    public static final String ROPC_TOKEN_EXPIRY = "wallet_ROPC_token_expiry_date";
    public static final String CREDENTIAL_TOKEN_EXPIRY = "wallet_credential_token_expiry_date";
    public static final String WALLET_PIN = "wallet_pin";
    public static final String LAST_UPDATED = "wallet_last_updated";
    public static final String SERVER_TIME = "server_time";
    public static final String SERVER_TIME_DIFFERENCE = "server_time_difference";
    public static final String BALANCE = "wallet_balance";
    public static final String OFFLINE_PIN_RETRY_COUNT = "offline_pin_retry_count";
    /**
     * Shared between encrypt, setWalletPin and decrypt, so the IV of the last encryption is what
     * setWalletPin persists; starts empty until encrypt or decrypt sets it.
     */
    private static byte[] iv = new byte[0];

    /**
     * Two lowercase hex chars per byte, so the output is always 2 × length; e.g. byte -1 masks to
     * 255 and gives "ff", and byte 5 gives "5" padded to "05".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // The 0xFF mask drops sign extension, so negative bytes map to 128..255 and never to
            // an eight-digit hex string.
            String block = Integer.toHexString(0xFF & b);

            if (block.length() == 1) {
                hex.append('0');
            }
            hex.append(block);
        }

        return hex.toString();
    }

    /**
     * Reverses encrypt for a ciphertext whose IV was saved under the vector config key; the key is
     * looked up by the same "keyAlias" literal that alias holds, so the two must stay equal.
     */
    private static byte[] decrypt(byte[] input, DatabaseHelper db) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded, with a null parameter, before entries can be
            // read.
            keyStore.load(null);
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("keyAlias", null);
            SecretKey key = secretKeyEntry.getSecretKey();
            Cipher decryptionCipher = Cipher.getInstance("AES/GCM/NoPadding");

            // The IV comes from the database rather than the static field, so decryption works
            // after a restart; it also overwrites the static iv as a side effect.
            String ivStr = db.getConfig(VECTOR);
            iv = hexToBytes(ivStr);
            if (iv != null) {
                // A 128-bit tag length; GCM checks the tag in doFinal, so a wrong key, IV or
                // ciphertext ends in BadPaddingException, which is rethrown.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                decryptionCipher.init(Cipher.DECRYPT_MODE, key, spec);
                return decryptionCipher.doFinal(input);
            }
        } catch (KeyStoreException | UnrecoverableEntryException | NoSuchPaddingException | CertificateException | IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            // Every checked crypto or keystore failure becomes an unchecked RuntimeException, so
            // callers such as getWalletPin get no checked exceptions to handle.
            throw new RuntimeException(e);
        }
        return new byte[0];
    }

    /**
     * Config key under which the GCM IV is stored as hex.
     */
    private static final String VECTOR = "vector";
    private static final String alias = "keyAlias";

    /**
     * Needs API 23 because KeyGenParameterSpec and keystore-backed AES keys only exist from there;
     * setWalletPin checks the SDK level before calling.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private static byte[] encrypt(String input) {
        try {

            // Each call generates a new AES key in the Android keystore under alias, restricted to
            // GCM with no padding for both encryption and decryption.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            SecretKey key = keyGenerator.generateKey();
            Cipher encryptionCipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes its own; it must be read back on the next line
            // or decryption is impossible.
            encryptionCipher.init(Cipher.ENCRYPT_MODE, key);
            iv = encryptionCipher.getIV();
            // Output is the ciphertext with the 16-byte GCM tag appended.
            return encryptionCipher.doFinal(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when no PIN is stored; otherwise the decrypted text, which is the 64-char hex
     * SHA-256 digest setWalletPin encrypted, not the PIN as typed.
     */
    public static String getWalletPin(DatabaseHelper db) {
        String name = null;
        byte[] value = null;

        String retrievedPin = db.getConfig(Wallet.WALLET_PIN);

        if (retrievedPin != null) {
            value = Wallet.decrypt(Wallet.hexToBytes(retrievedPin), db);
            try {
                name = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return name;
    }

    /**
     * SHA-256 over the UTF-8 bytes, rendered as 64 lowercase hex chars; e.g. any PIN gives a
     * 32-byte digest and so a 64-char string.
     */
    public static String hashPin(String pin) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] hash = messageDigest.digest(pin.getBytes(StandardCharsets.UTF_8));

        return bytesToHex(hash);
    }

    /**
     * Parses two chars per byte with radix 16; e.g. "0aff" gives {10, -1} since 255 casts to -1;
     * an odd trailing char is dropped and non-hex input throws NumberFormatException.
     */
    private static byte[] hexToBytes(String input) {
        String stringValue = input;
        int len = stringValue.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(stringValue.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Stores now plus expiresIn seconds as a formatted date; e.g. 3600 gives one hour from the
     * device clock. intValue keeps only the low 32 bits of larger values.
     */
    public static void setTokenExpirationDate(DatabaseHelper db, BigInteger expiresIn, String fieldName) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, expiresIn.intValue());

        db.updateConfig(fieldName, DateUtils.dateToString(cal.getTime()));
    }

    public static void setTotpKey(DatabaseHelper db, String key) {
        db.updateConfig(WALLET_TOTP_KEY, key);
    }

    /**
     * A non-null walletToken stores it with refreshToken as the wallet pair; otherwise ropcToken
     * and refreshToken are stored as the ROPC pair, and the other pair on the row is left as is.
     */
    public static void setWalletAuthToken(DatabaseHelper db, String walletToken, String refreshToken, String ropcToken) {
        try {
            Dao<Account, Integer> accountDao = db.getDao(Account.class);
            List<Account> array = accountDao.queryForAll();

            //Check if there is a current record, if there is then use that. If not create a new one
            // so we can update the account accordingly
            Account account = null;
            // The first row returned is reused, so one Account row is expected; a new one is built
            // only when the table is empty.
            if (array.size() > 0) {
                account = array.get(0);
            }
            if (account == null) {
                account = new Account();
            }

            account.setId();
            //add the wallet auth token to the account
            if (walletToken != null) {
                //add wallet auth token and refresh token to the account
                account.setWalletToken(walletToken);
                // CacheManager is updated before the database write, so if createOrUpdate throws,
                // the cache holds tokens the row does not.
                CacheManager.setWalletAccessToken(walletToken);
                account.setRefreshAccessToken(refreshToken);
                CacheManager.setWalletRefreshAccessToken(refreshToken);
            } else {
                //add ROPC token
                account.setRopcToken(ropcToken);
                CacheManager.setWalletRopcToken(ropcToken);
                account.setRefreshRopcToken(refreshToken);
                CacheManager.setWalletRefreshRopcToken(refreshToken);
            }

            accountDao.createOrUpdate(account);
            // Forces the row's id to 1 after saving.
            accountDao.updateId(account, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setWalletBalance(DatabaseHelper db, BigDecimal balance) {
        try {
            Dao<Balance, Integer> balanceDao = db.getDao(Balance.class);
            // Only the row with baseType ewallet is touched; other balance types stay unchanged.
            List<Balance> array = balanceDao.queryForEq("baseType", Balance.BaseType.ewallet);

            //Check if there is a current record, if there is then use that. If not create a new one
            // so we can update the balance accordingly
            Balance balanceObj = null;
            if (array.size() > 0) {
                balanceObj = array.get(0);
            }
            if (balanceObj == null) {
                balanceObj = new Balance();
            }

            //record the update to the database
            balanceObj.setAmount(balance);
            balanceObj.setBaseType(Balance.BaseType.ewallet);
            balanceObj.setName("wallet");
            balanceObj.setImageURL("");
            balanceDao.createOrUpdate(balanceObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API M nothing is encrypted: an empty hex string is stored as the PIN, along with
     * whatever IV the static field holds. A null pin clears the stored one.
     */
    public static void setWalletPin(DatabaseHelper db, String pin) {
        if (pin == null) {
            db.updateConfig(WALLET_PIN, null);
            return;
        }
        // The hash, not the raw PIN, is what gets encrypted, so getWalletPin returns this hex
        // digest.
        String hashPin = Wallet.hashPin(pin);
        byte[] pinToSave = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pinToSave = Wallet.encrypt(hashPin);
        }

        db.updateConfig(WALLET_PIN, Wallet.bytesToHex(pinToSave));
        // Must run after encrypt, which set iv; decrypt reads this value to rebuild the GCM
        // parameters.
        db.updateConfig(VECTOR, Wallet.bytesToHex(Wallet.iv));
    }
}
