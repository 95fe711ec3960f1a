package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * The app's signing certificate.
 */
public class SignatureHelper {
    /**
     * @return the lowercase hex SHA-1 of the app's first signing certificate
     */
    public static String getSignatureHash(Context context) throws Exception {
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Only signatures[0] is hashed; an app with several signers gets that one's hash alone.
        return Identifiers.convertToHex(MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray()));
    }
}
