/*
 * Serializable outcome of one permission run: the names plus two parallel flag lists saying, per
 * handled entry, whether it was asked and whether it was granted. It also defines the bundle keys
 * and status codes used to report the run.
 */
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

public class PermissionsResult implements Serializable {

    public static final String ActivityPermissionsResultStatus = "ActivityPermissionsResultStatus";
    public static final String PermissionsResultStatus = "PermissionsResultStatus";

    public ArrayList<String> mManifestPermission;
    public ArrayList<Boolean> mHasRequest;
    public ArrayList<Boolean> mIsGranted;
    /**
     * As built by PermissionNewMain, this equals the flag lists' size, which is smaller than the
     * name list when a necessary permission's denial ended the run.
     */
    public int mRequestNumber;

    public static final class onActivityPermissionsResultStatus {
        public static final int DONE = 0x00;
        public static final int BELOW_MARSHMALLOW = 0x01;
    }

    public PermissionsResult(final ArrayList<String> aManifestPermission, final ArrayList<Boolean> aHasRequest, final ArrayList<Boolean> aIsGranted, final int aRequestNumber) {
        mManifestPermission = aManifestPermission;
        mHasRequest = aHasRequest;
        mIsGranted = aIsGranted;
        mRequestNumber = aRequestNumber;
    }

}
