/*
 * Packs an error text, an int code and a position string into a BmobObject through the
 * constructor; it has no getters or setters.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class ErrorMessage extends BmobObject {
    private static final long serialVersionUID = 1L;
    private String error;
    private String position;
    private int code;

    public ErrorMessage(String error, int code, String position) {
        super();
        this.error = error;
        this.code = code;
        this.position = position;
    }


}
