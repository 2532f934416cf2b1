/*
 * Wraps a single public text string that the constructor sets.
 */
package com.pelratro.qsb.bean;

public class FaceText {
    public String text;

    public FaceText(String text) {
        super();
        this.text = text;
    }

}
