/*
 * Picks an encryptor by transformation name: only the exact string "AES/GCM/NoPadding" on API
 * level 23 or higher yields an AesGcmEncryptor, and otherwise getCipher returns null.
 */
package com.pritanor.android.crypto;

import java.util.Objects;

public class CipherHolder {
    private final Encryptor cipher;


    private CipherHolder(String transformation) {
        if (Objects.equals(transformation, "AES/GCM/NoPadding") && android.os.Build.VERSION.SDK_INT >= 23)
            this.cipher = new AesGcmEncryptor();
        else cipher = null;
    }

    public static CipherHolder forTransformation(String transformation) {
        return new CipherHolder(transformation);
    }

    public Encryptor getCipher() {
        return cipher;
    }

}
