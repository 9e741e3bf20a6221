/*
 * An XML-bindable error carried in a REST result, made of a numeric code and a message. The code
 * is 0 unless set.
 */
package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restError")
public class RestError {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
