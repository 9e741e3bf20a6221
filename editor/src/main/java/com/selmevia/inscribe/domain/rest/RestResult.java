/*
 * An XML-bindable outcome of one REST call: a status text, a value text and an optional error. The
 * error stays null unless one is set.
 */
package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restResult")
public class RestResult {

    private String status;
    private String value;
    private RestError error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RestError getError() {
        return error;
    }

    public void setError(RestError error) {
        this.error = error;
    }
}
