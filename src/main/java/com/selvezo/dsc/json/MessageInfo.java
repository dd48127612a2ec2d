/*
 * A mutable record of one message with its sender's id, name and icon, a type, title, body, send
 * time and status; each value is stored and returned as is, with no validation.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.Date;

public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, like the other int fields here, so an id of 0 cannot be told apart from a
     * missing one.
     */
    private int id;
    private int senderId;
    private String senderName;
    private String senderIcon;
    private int type;
    private String title;
    private String message;
    /**
     * Null until set; the same Date instance is stored and returned, so changing the object a
     * getter returns changes this message too.
     */
    private Date sendTime;
    private int syncFlag;
    private int status;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderIcon(String senderIcon) {
        this.senderIcon = senderIcon;
    }

    public String getSenderIcon() {
        return senderIcon;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
