package com.galvavia.zeroone.models;

/**
 * A speech recognition language: its code (e.g. "en-US") and the name the spinner shows.
 */
public class Language {
    private String mCode;
    private String mName;

    public Language(String code, String name) {
        mCode = code;
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }
}
