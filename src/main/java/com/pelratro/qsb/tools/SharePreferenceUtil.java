/*
 * Stores app settings and per-item flags in one named private preferences file, through a single
 * editor that the constructor creates and every setter reuses and commits at once. Notification,
 * sound and vibrate switches read as true when never set, while the message marks read as false.
 * Each of the order, user-list, completion and voucher mark setters first calls setSignalMark with
 * the same value, so the general message mark follows whichever specific mark was written last.
 * Per-object entries use keys built by joining an id with a fixed suffix.
 */
package com.pelratro.qsb.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.ShoutDianZan;

/**
 * Lint would flag edit() in the constructor without a commit there; each setter commits the shared
 * editor later.
 */
@SuppressLint("CommitPrefEdits")
public class SharePreferenceUtil {

    private SharedPreferences mSharedPreferences;
    /**
     * Shared by all setters; commit() writes every pending put on it, so puts left uncommitted
     * elsewhere go out with the next setter's commit.
     */
    private SharedPreferences.Editor editor;

    private final String SHARED_KEY_NOTIFY = "shared_key_notify";
    private final String SHARED_KEY_VOICE = "shared_key_sound";
    private final String SHARED_KEY_VIBRATE = "shared_key_vibrate";
    private final String SHARED_KEY_MSG = "shared_key_msg";
    private final String SHARED_KEY_MAP = "shared_key_map";

    private final static String DAIJIN_JUAN = "DAIJIN_JUAN";
    private final static String RECEIVE_ORDER_SUCCESS = "RECEIVE_ORDER_SUCCESS";
    private final static String RECEIVE_USER_LIST = "RECEIVE_USER_LIST";
    private final static String MY_ORDER_MSG = "MY_ORDER_MSG";
    private final static String SYSTEM_MSG_STATE = "MSG_IS_SHOW";
    private final String SHARED_KEY_COMPLETE_MSG = "complete_order_msg";

    /**
     * The name picks which preferences file is used; MODE_PRIVATE keeps it readable only by this
     * app.
     */
    public SharePreferenceUtil(Context context, String name) {
        mSharedPreferences = context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
    }

    /**
     * Reads true until the user turns push notifications off.
     */
    public boolean isAllowPushNotify() {
        return mSharedPreferences.getBoolean(SHARED_KEY_NOTIFY, true);
    }

    public void setPushNotifyEnable(boolean isChecked) {
        editor.putBoolean(SHARED_KEY_NOTIFY, isChecked);
        editor.commit();
    }

    /**
     * General message mark, also written by each specific mark setter below.
     */
    public boolean getSignalMark() {
        return mSharedPreferences.getBoolean(SHARED_KEY_MSG, false);
    }

    public void setSignalMark(boolean isChecked) {
        editor.putBoolean(SHARED_KEY_MSG, isChecked);
        editor.commit();
    }

    public boolean getCompleteMark() {
        return mSharedPreferences.getBoolean(SHARED_KEY_COMPLETE_MSG, false);
    }

    /**
     * Commits twice: once inside setSignalMark, then for its own key. Passing false clears the
     * general mark even if other specific marks are still true.
     */
    public void setCompleteMark(boolean isChecked) {
        setSignalMark(isChecked);
        editor.putBoolean(SHARED_KEY_COMPLETE_MSG, isChecked);
        editor.commit();
    }

    public boolean getSystemMagMark() {
        return mSharedPreferences.getBoolean(SYSTEM_MSG_STATE, false);
    }

    public void setSystemMagMark(boolean isChecked) {
        editor.putBoolean(SYSTEM_MSG_STATE, isChecked);
        editor.commit();
    }

    public boolean isAllowVoice() {
        return mSharedPreferences.getBoolean(SHARED_KEY_VOICE, true);
    }

    public void setAllowVoiceEnable(boolean isChecked) {
        editor.putBoolean(SHARED_KEY_VOICE, isChecked);
        editor.commit();
    }

    /**
     * For objectId "a1" this reads "a1zan_time" and "a1zan_enable"; with neither stored, the bean
     * gets "" and false.
     */
    public ShoutDianZan getShoutDianZanBean(String objectId) {
        return new ShoutDianZan(objectId, mSharedPreferences.getString(objectId + "zan_time",
                ""), mSharedPreferences.getBoolean(objectId + "zan_enable", false));
    }

    /**
     * Both values share the objectId prefix and go out in one commit, so getShoutDianZanBean reads
     * them back as a pair.
     */
    public void setDianZanEnable(String objectId, boolean isChecked, String time) {
        editor.putBoolean(objectId + "zan_enable", isChecked);
        editor.putString(objectId + "zan_time", time);
        editor.commit();
    }

    public ContactsNote getContactsNoteBean(String contactId, String objectId) {
        ContactsNote contactsNote;
        // For contact "c1" and object "o9" the name key is "c1contact_name&o9", so a contact can
        // hold a separate note per object.
        contactsNote = new ContactsNote(contactId, mSharedPreferences.getString(contactId + "contact_name&" + objectId
                , ""));
        // A note saved before ids were kept per contact has its id only under the old shared key.
        contactsNote.setObjectId(mSharedPreferences.getString(contactId + "contact_note_id&" + objectId,
                mSharedPreferences.getString("contact_note_id", "")));
        return contactsNote;
    }

    /**
     * Writes name and note id under the same per-contact, per-object keys that getContactsNoteBean
     * reads.
     */
    public void setConstactNote(String contactId, String objectId, String contact_name, String contact_note_id) {
        editor.putString(contactId + "contact_name&" + objectId, contact_name);
        editor.putString(contactId + "contact_note_id&" + objectId, contact_note_id);
        editor.commit();
    }

    public boolean isAllowVibrate() {
        return mSharedPreferences.getBoolean(SHARED_KEY_VIBRATE, true);
    }

    public void setAllowVibrateEnable(boolean isChecked) {
        editor.putBoolean(SHARED_KEY_VIBRATE, isChecked);
        editor.commit();
    }

    /**
     * Only the username is saved; the psd argument is never stored, and any stored "psd" entry is
     * removed.
     */
    public void setUsername(String username, String psd) {
        editor.putString("username", username);
        editor.remove("psd");
        editor.commit();
    }

    public String getUsername() {
        return mSharedPreferences.getString("username", "");
    }


    /**
     * Returns "" when no "psd" entry exists, which is the case after any setUsername call.
     */
    public String getPsd() {
        return mSharedPreferences.getString("psd", "");
    }

    public boolean getReceiveOrderMark() {
        return mSharedPreferences.getBoolean(RECEIVE_ORDER_SUCCESS, false);
    }

    /**
     * Same pattern as setCompleteMark: updates the general mark, then its own key.
     */
    public void setReceiveOrderMark(boolean isChecked) {
        setSignalMark(isChecked);
        editor.putBoolean(RECEIVE_ORDER_SUCCESS, isChecked);
        editor.commit();
    }

    public boolean getReceiveUserListMark() {
        return mSharedPreferences.getBoolean(RECEIVE_USER_LIST, false);
    }

    public void setReceiveUserListMark(boolean isChecked) {
        setSignalMark(isChecked);
        editor.putBoolean(RECEIVE_USER_LIST, isChecked);
        editor.commit();
    }

    public void setMyOrderMark(boolean isChecked) {
        setSignalMark(isChecked);
        editor.putBoolean(MY_ORDER_MSG, isChecked);
        editor.commit();
    }

    public boolean getMyOrderMark() {
        return mSharedPreferences.getBoolean(MY_ORDER_MSG, false);
    }

    public boolean getDaiJinJuanMark() {
        return mSharedPreferences.getBoolean(DAIJIN_JUAN, false);
    }

    public void setDaiJinJuanMark(boolean isChecked) {
        setSignalMark(isChecked);
        editor.putBoolean(DAIJIN_JUAN, isChecked);
        editor.commit();
    }
}
