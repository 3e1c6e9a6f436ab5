/*
 * Serializable holder for one permission-request setup: permission names, matching rationale and
 * don't-ask-again texts, whether a denial should stop the run, and two ids. All fields are public,
 * and the lists are stored as passed.
 */
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 定義 PermissionsPref 物件，使其可以序列化
 */

public class PermissionsPref implements Serializable {

    public static final String PERMISSION_PREF = "PERMISSION_PREF";
    /**
     * Both ids are stored unchanged; this class does not interpret them.
     */
    public int mPositiveID;
    public int mNegativeID;

    public PermissionsPref(final ArrayList<String> aManifestPermission, final ArrayList<String> aDialogRationaleString, final ArrayList<String> aDontAskAgainString, final boolean aIsNecessary, final int aPositiveId, final int aNegativeId) {
        mManifestPermission = aManifestPermission;
        mDialogRationaleString = aDialogRationaleString;
        mDontAskAgainString = aDontAskAgainString;
        mIsNecessary = aIsNecessary;
        mPositiveID = aPositiveId;
        mNegativeID = aNegativeId;
    }

    public ArrayList<String> mManifestPermission;
    public ArrayList<String> mDialogRationaleString;
    public ArrayList<String> mDontAskAgainString;
    public boolean mIsNecessary;
}
