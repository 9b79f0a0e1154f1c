package com.pritanor.android.crypto;

/**
 * Stand-in for the Smartech SDK's AES/GCM Encryptor (no registry serves it); CipherHolder only
 * creates it, so it has no members.
 */
public class AesGcmEncryptor implements Encryptor {
}
