/*
 * Loads the native PPEncryptor library once, when the class is first used, and exposes its three
 * static native functions.
 */
package com.zenvetia.viatalkbt.protection;

/**
 * Encryptor
 */
public class PPEncryptor
{
    static
    {
        System.loadLibrary("PPEncryptor");
    }

    public static native byte[] genEncryptCommand1(byte[] seed);

    public static native byte[] genEncryptCommand2(byte[] hashedCmd1, byte[] seed);

    public static native boolean isDongleUsable(byte[] data, byte[] HashedCmd2);
}
