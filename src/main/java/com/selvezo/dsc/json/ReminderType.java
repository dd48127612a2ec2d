/*
 * Holds one reminder-type record as a serializable bean with an id, type, domain, reader, file
 * name, category, locale, gender and content. The getters are grouped before the setters, and each
 * returns or stores its field unchanged.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class ReminderType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * id and domainId are primitives, so they start at 0 until set.
     */
    private int id;
    private String type;
    private int domainId;
    private String readerNo;
    private String fileName;
    private String category;
    private String locale;
    private String gender;
    private String content;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getReaderNo() {
        return readerNo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCategory() {
        return category;
    }

    public String getLocale() {
        return locale;
    }

    public String getGender() {
        return gender;
    }

    public String getContent() {
        return content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    public void setReaderNo(String readerNo) {
        this.readerNo = readerNo;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns content alone, so string concatenation shows the object as its content text. When
     * content was never set this returns null, and concatenation then prints the word null. Since
     * equals is not overridden, two instances that print the same are still unequal.
     */
    @Override
    public String toString() {
        return content;
    }

}
