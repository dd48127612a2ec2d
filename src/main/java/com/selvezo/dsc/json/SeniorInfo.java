/*
 * Describes one senior: name parts and display format, contact details, a nested address, time
 * zone, where they live down to the bed, and a few counters and modes. Every field is a plain get
 * and set with no checks; the only derived value, the display name, is computed by DisplayUtils
 * from the whole object.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

/**
 * Java serialization of this class also writes the nested AddressInfo, which works because that
 * class is Serializable too; a new field of a non-serializable type would make writing fail with
 * NotSerializableException.
 */
public class SeniorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * TaskInfo.getSeniorId returns this id when the task's own seniorId is 0.
     */
    private int seniorId;
    private int providerId;
    private String firstName;
    private String lastName;
    /**
     * Not read in this class; getDisplayName passes the whole object on, so how this value shapes
     * the name is decided in DisplayUtils.
     */
    private int displayFormat;
    private String gender;
    /**
     * Kept as text; nothing here parses it into a date.
     */
    private String birthDate;
    private String phone;
    private String mobile;
    private String email;
    private String icon;
    /**
     * Null until set. getAddress returns this object, not text; the joined address string is
     * getAddress().getAddress().
     */
    private AddressInfo address;
    private String timezone;
    private int appointmentCount;
    /**
     * Building, floor, room and bed are plain strings, separate from the BuildingInfo, FloorInfo,
     * RoomInfo and BedInfo classes, which hold no fields.
     */
    private String building;
    private String floor;
    private String room;
    private String bed;
    private int payment;
    private int recharge;
    private int residentMode;

    public void setSeniorId(int seniorId) {
        this.seniorId = seniorId;
    }

    public int getSeniorId() {
        return seniorId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setDisplayFormat(int displayFormat) {
        this.displayFormat = displayFormat;
    }

    public int getDisplayFormat() {
        return displayFormat;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        return gender;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setAddress(AddressInfo address) {
        this.address = address;
    }

    public AddressInfo getAddress() {
        return address;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setAppointmentCount(int appointmentCount) {
        this.appointmentCount = appointmentCount;
    }

    public int getAppointmentCount() {
        return appointmentCount;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getBuilding() {
        return building;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getFloor() {
        return floor;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getRoom() {
        return room;
    }

    public void setBed(String bed) {
        this.bed = bed;
    }

    public String getBed() {
        return bed;
    }

    public void setPayment(int payment) {
        this.payment = payment;
    }

    public int getPayment() {
        return payment;
    }

    public void setRecharge(int recharge) {
        this.recharge = recharge;
    }

    public int getRecharge() {
        return recharge;
    }

    public void setResidentMode(int residentMode) {
        this.residentMode = residentMode;
    }

    public int getResidentMode() {
        return residentMode;
    }

    /**
     * Nothing is cached here; each call asks DisplayUtils again, so the result follows later
     * changes to the fields.
     */
    public String getDisplayName() {
        return DisplayUtils.getDisplayName(this);
    }
}
