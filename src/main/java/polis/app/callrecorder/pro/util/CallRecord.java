/*
 * Holds one call recording as a plain mutable bean that RecordsDatabase fills from the tbl_records
 * table and writes back to it, with fields mirroring the table's columns. The id is the row id
 * SQLite assigns on insert.
 */
package polis.app.callrecorder.pro.util;

public class CallRecord {
    /**
     * Boxed, so it can be null when a record is built with the no-argument constructor and never
     * given a time; RecordsDatabase stores it in the numeric call_time column and sorts by it.
     */
    private Long callTime;
    private long id;
    private String contactName;
    private String phoneNumber;
    private String callState;
    private String fileName;
    private Integer locked;
    /**
     * Length in milliseconds: RecordsDatabase.insertRecord overwrites whatever was passed with the
     * MediaPlayer duration of fileName, or 0 if the file cannot be read.
     */
    private int duration;
    private int cloud;

    public int status = -1;

    public CallRecord() {
    }

    /**
     * Leaves id and cloud at 0 until the record is inserted or loaded from the database.
     */
    public CallRecord(String contactName, String phoneNumber, String callState, Long callTime, int duration, String fileName, Integer locked) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.callTime = callTime;
        this.duration = duration;
        this.fileName = fileName;
        this.locked = locked;
    }

    public long getId() {
        return this.id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(long value) {
        this.id = value;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public void setCallTime(Long callTime) {
        this.callTime = callTime;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setCloud(int cloud) {
        this.cloud = cloud;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setCallState(String callState) {
        this.callState = callState;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getCallTime() {
        return callTime;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getCallState() {
        return callState;
    }

    public String getFileName() {
        return fileName;
    }

    public int getCloud() {
        return cloud;
    }
}
