/*
 * Holds a note name for a contact as a BmobObject. The constructor fills in the contact id and the
 * note name, and from_id stays null until setFrom_id is called.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class ContactsNote extends BmobObject {
    private static final long serialVersionUID = 1L;
    private String from_id; //我的id
    private String contact_id; //待备注人的id
    private String contact_notename;//备注

    /**
     * This is the only constructor declared, so Java supplies no no-argument one, and from_id must
     * be set separately before all three fields are filled.
     */
    public ContactsNote(String contact_id, String contact_notename) {
        super();
        this.contact_id = contact_id;
        this.contact_notename = contact_notename;
    }

    public String getFrom_id() {
        return from_id;
    }

    public void setFrom_id(String from_id) {
        this.from_id = from_id;
    }

    public String getContact_id() {
        return contact_id;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public String getContact_notename() {
        return contact_notename;
    }

    public void setContact_notename(String contact_notename) {
        this.contact_notename = contact_notename;
    }

}
