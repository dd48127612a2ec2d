/*
 * A serializable worker record holding an id, a domain id, first and last names and a display
 * format; the fields are only read, through getters, and nothing here sets them.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class WorkerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int domainId;
    private String firstName;
    private String lastName;
    private int displayFormat;

    public int getId() {
        return id;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getDisplayFormat() {
        return displayFormat;
    }
}
