/*
 * Models one message parsed from JSON, with its text, send time, rate, image links, author Person
 * and an anonymity flag. fromJSON builds a single note, while fromJsonAsListNotes and
 * fromJSONArray loop over an array and call it for each element, the former also carrying the
 * paging token and end flag into a ListEntities. The mailbox string has a private setter and no
 * getter, and is exposed only through the isSent check.
 */
package com.galvavia.zeroone.models;

import android.text.TextUtils;

import com.galvavia.zeroone.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note
{
    private String mMessageId;
    private String mText;
    private long mTime;
    private int mRate;
    private String mMailbox;
    private Person mPerson;
    private String mImageUrl;
    private String mPreviewImageUrl;
    private boolean isAnon;

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }

    public int getRate() {
        return mRate;
    }

    public void setRate(int rate) {
        this.mRate = rate;
    }

    private void setMailbox(String mailbox) {
        this.mMailbox = mailbox;
    }

    /**
     * True only for the exact value "out"; a null or empty mailbox gives false without reaching
     * equals.
     */
    public boolean isSent() {
        return !TextUtils.isEmpty(mMailbox) && mMailbox.equals("out");
    }

    public Person getPerson() {
        return mPerson;
    }

    public void setPerson(Person person) {
        this.mPerson = person;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String url) {
        this.mImageUrl = url;
    }

    public boolean isAnon() {
        return isAnon;
    }

    public void setIsAnon(boolean anon) {
        isAnon = anon;
    }

    public String getPreviewImageUrl() {
        return mPreviewImageUrl;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.mPreviewImageUrl = previewImageUrl;
    }

    public static ListEntities<Note> fromJsonAsListNotes(JSONObject jsonObject)
            throws JSONException
    {
        // The notes sit under the "messages" array; a single element that fails to parse throws,
        // and no partial list is returned.
        JSONArray ar = JsonHelper.getArray(jsonObject, "messages");

        ListEntities<Note> listNotes = new ListEntities<>();

        for (int i = 0; i < ar.length(); i++) {
            Note note = fromJSON(ar.getJSONObject(i));
            listNotes.add(note);
        }

        listNotes.setNextToken(JsonHelper.getString(jsonObject, "nextToken"));
        listNotes.setIsEndReached(JsonHelper.getBoolean(jsonObject, "endReached"));

        return listNotes;
    }

    public static Note fromJSON(JSONObject jsonObject)
            throws JSONException
    {
        Note note = new Note();
        note.setMessageId(JsonHelper.getString(jsonObject, "messageId"));
        note.setText(JsonHelper.getString(jsonObject, "text"));
        // Rate falls back to -1 and the send time to 0L through the extra JsonHelper arguments.
        note.setRate(JsonHelper.getInt(jsonObject,"rate", -1));
        note.setTime(JsonHelper.getLong(jsonObject,"sent", 0L));
        note.setMailbox(JsonHelper.getString(jsonObject,"mailbox"));
        note.setImageUrl(JsonHelper.getString(jsonObject,"url"));
        note.setPreviewImageUrl(JsonHelper.getString(jsonObject,"previewUrl"));
        // The user object is read with org.json's getJSONObject, which throws JSONException when
        // "user" is absent or not an object, so every note must carry an author.
        note.setPerson(Person.fromJSON(jsonObject.getJSONObject("user")));
        note.setIsAnon(JsonHelper.getBoolean(jsonObject,"isAnon"));

        return note;
    }

    /**
     * Unlike fromJsonAsListNotes, this returns a plain list with no paging token or end flag.
     */
    public static List<Note> fromJSONArray(JSONArray jsonArray)
            throws JSONException
    {
        List<Note> notes = new ArrayList<Note>();
        for (int i = 0; i < jsonArray.length(); i++)
            notes.add(fromJSON(jsonArray.getJSONObject(i)));

        return notes;
    }


}
