/*
 * Wraps a single referral code string and is read from JSON only.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCode {
    private String mReferralCode;

    public ReferralCode() {
    }

    public String getReferralCode() {
        return mReferralCode;
    }

    public void setReferralCode(String referralCode) {
        mReferralCode = referralCode;
    }

    public static ReferralCode fromJSON(JSONObject obj) throws JSONException {
        ReferralCode referralCode = new ReferralCode();
        // The JSON key is "code", not "referralCode", so a change to the server field name must be
        // made here.
        referralCode.setReferralCode(JsonHelper.getString(obj, "code"));
        return referralCode;
    }
}
