package com.pritanor.android.crypto;

/**
 * Stand-in for the Smartech SDK's Encryptor type (no registry serves it); CipherHolder only hands
 * it on, so it has no members.
 */
public interface Encryptor {
}
