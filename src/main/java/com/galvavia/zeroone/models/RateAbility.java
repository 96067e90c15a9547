/*
 * Holds the result of a check on whether rating is allowed, read only from JSON through fromJSON.
 * It keeps a can-rate flag, a restriction-by-target flag and a blocked-until time, with plain
 * getters and setters.
 */
package com.galvavia.zeroone.models;

import com.galvavia.zeroone.utils.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RateAbility {

    private boolean canRate;
    private boolean isRestrictedByTarget;
    private long blockedUntil;

    /**
     * The getter keeps the "is" prefix in front of the field name, giving isCanRate.
     */
    public boolean isCanRate() {
        return canRate;
    }

    public void setCanRate(boolean canRate) {
        this.canRate = canRate;
    }

    public boolean isRestrictedByTarget() {
        return isRestrictedByTarget;
    }

    public void setRestrictedByTarget(boolean restrictedByTarget) {
        isRestrictedByTarget = restrictedByTarget;
    }

    public long getBlockedUntil() {
        return blockedUntil;
    }

    public void setBlockedUntil(long blockedUntil) {
        this.blockedUntil = blockedUntil;
    }

    /**
     * Reads three keys; "isRestrictedByTarget" is stored through setRestrictedByTarget, whose name
     * drops the "is".
     */
    public static RateAbility fromJSON(JSONObject obj) throws JSONException {
        RateAbility rateAbility = new RateAbility();
        rateAbility.setCanRate(JsonHelper.getBoolean(obj, "canRate"));
        rateAbility.setRestrictedByTarget(JsonHelper.getBoolean(obj, "isRestrictedByTarget"));
        rateAbility.setBlockedUntil(JsonHelper.getLong(obj, "blockedUntil"));
        return rateAbility;
    }
}
