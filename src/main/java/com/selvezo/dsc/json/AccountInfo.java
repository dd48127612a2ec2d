/*
 * A Serializable holder for an account's id, its seniors, alerts and messages, and one staff
 * worker. Setters assign directly, with no checks.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private int accountId;
  /**
   * The lists start empty rather than null, but the setters can replace them with null or with a
   * shared list.
   */
  private List<SeniorInfo> seniors = new ArrayList<SeniorInfo>();
  private List<AlertInfo> alerts = new ArrayList<AlertInfo>();
  private List<MessageInfo> messages = new ArrayList<MessageInfo>();
  private WorkerInfo staff;

  public AccountInfo() {
  }

  public void setAccountId(int accountId) {
    this.accountId = accountId;
  }

  public int getAccountId() {
    return this.accountId;
  }

  public void setSeniors(List<SeniorInfo> seniors) {
    this.seniors = seniors;
  }

  /**
   * Returns the stored list itself, so changes to it change this account.
   */
  public List<SeniorInfo> getSeniors() {
    return this.seniors;
  }

  /**
   * Goes straight to List.get, so an index out of range throws IndexOutOfBoundsException.
   */
  public SeniorInfo getSenior(int index) {
    return this.seniors.get(index);
  }

  public void setAlerts(List<AlertInfo> alerts) {
    this.alerts = alerts;
  }

  public List<AlertInfo> getAlerts() {
    return this.alerts;
  }

  public void setMessages(List<MessageInfo> messages) {
    this.messages = messages;
  }

  public List<MessageInfo> getMessages() {
    return messages;
  }

  public void setStaff(WorkerInfo staff) {
    this.staff = staff;
  }

  public WorkerInfo getStaff() {
    return staff;
  }
}
