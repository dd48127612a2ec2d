package com.selvezo.dsc.json;

import java.util.Map;

/**
 * A mutable holder for a payment charge. Its snake_case field and accessor names, such as order_no
 * and setOrder_no, are kept as they are. Every setter assigns its argument directly, Map arguments
 * included, so later changes to a passed map show through the getter. The amount fields are boxed
 * Integers that stay null until set, while the long time fields default to 0.
 */
public class ChargeInfo {

  private String id;
  private String object;
  /**
   * A long that reads 0 until set.
   */
  private long created;
  private boolean livemode;
  private boolean paid;
  private boolean refunded;
  /**
   * Typed Object, so it can hold any value; callers must cast it.
   */
  private Object app;
  private String channel;
  private String order_no;
  private String client_ip;
  /**
   * A boxed Integer; unboxing it while null throws NullPointerException.
   */
  private Integer amount;
  private Integer amount_settle;
  private String currency;
  private String subject;
  private String body;
  /**
   * time_paid, time_expire and time_settle all default to 0 when never set.
   */
  private long time_paid;
  private long time_expire;
  private long time_settle;
  private String transaction_no;
  /**
   * refunds, refunded and amount_refunded are set independently; nothing keeps them consistent.
   */
  private Map<String, Object> refunds;
  private Integer amount_refunded;
  private String failure_code;
  private String failure_msg;
  private Map<String, Object> metadata;
  private Map<String, Object> credential;
  private Map<String, Object> extra;
  private String description;

  public void setId(String aId) {
    id = aId;
  }

  public String getId() {
    return id;
  }

  public void setObject(String aObj) {
    object = aObj;
  }

  public String getObject() {
    return object;
  }

  public void setCreated(long aCreated) {
    created = aCreated;
  }

  public long getCreated() {
    return created;
  }

  public void setLivemode(boolean aLivemode) {
    livemode = aLivemode;
  }

  public boolean isLivemode() {
    return livemode;
  }

  public void setPaid(boolean aPaid) {
    paid = aPaid;
  }

  public boolean isPaid() {
    return paid;
  }

  public void setRefunded(boolean aRefunded) {
    refunded = aRefunded;
  }

  public boolean isRefunded() {
    return refunded;
  }

  public void setApp(Object aApp) {
    app = aApp;
  }

  public Object getApp() {
    return app;
  }

  public void setChannel(String aChannel) {
    channel = aChannel;
  }

  public String getChannel() {
    return channel;
  }

  /**
   * The accessor names keep the underscore of their field.
   */
  public void setOrder_no(String aOrder_no) {
    order_no = aOrder_no;
  }

  public String getOrder_no() {
    return order_no;
  }

  public void setClient_ip(String aClient_ip) {
    client_ip = aClient_ip;
  }

  public String getClient_ip() {
    return client_ip;
  }

  public void setAmount(Integer aAmount) {
    amount = aAmount;
  }

  public Integer getAmount() {
    return amount;
  }

  public void setAmount_settle(Integer aAmount_settle) {
    amount_settle = aAmount_settle;
  }

  public Integer getAmount_settle() {
    return amount_settle;
  }

  public void setCurrency(String aCurrency) {
    currency = aCurrency;
  }

  public String getCurrency() {
    return currency;
  }

  public void setSubject(String aSubject) {
    subject = aSubject;
  }

  public String getSubject() {
    return subject;
  }

  public void setBody(String aBody) {
    body = aBody;
  }

  public String getBody() {
    return body;
  }

  public void setTime_paid(long aTime_paid) {
    time_paid = aTime_paid;
  }

  public long getTime_paid() {
    return time_paid;
  }

  public void setTime_expire(long aTime_expire) {
    time_expire = aTime_expire;
  }

  public long getTime_expire() {
    return time_expire;
  }

  public void setTime_settle(long aTime_settle) {
    time_settle = aTime_settle;
  }

  public long getTime_settle() {
    return time_settle;
  }

  public void setTransaction_no(String aTransaction_no) {
    transaction_no = aTransaction_no;
  }

  public String getTransaction_no() {
    return transaction_no;
  }

  public void setRefunds(Map<String, Object> aRefunds) {
    refunds = aRefunds;
  }

  public Map<String, Object> getRefunds() {
    return refunds;
  }

  /**
   * May be set to null, since the type is a boxed Integer.
   */
  public void setAmount_refunded(Integer aAmount_refunded) {
    amount_refunded = aAmount_refunded;
  }

  public Integer getAmount_refunded() {
    return amount_refunded;
  }

  public void setFailure_code(String aFailure_code) {
    failure_code = aFailure_code;
  }

  public String getFailure_code() {
    return failure_code;
  }

  public void setFailure_msg(String aFailure_msg) {
    failure_msg = aFailure_msg;
  }

  public String getFailure_msg() {
    return failure_msg;
  }

  public void setMetadata(Map<String, Object> aMetadata) {
    metadata = aMetadata;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /**
   * The map reference is kept as given, not copied.
   */
  public void setCredential(Map<String, Object> aCredential) {
    credential = aCredential;
  }

  public Map<String, Object> getCredential() {
    return credential;
  }

  public void setExtra(Map<String, Object> aExtra) {
    extra = aExtra;
  }

  public Map<String, Object> getExtra() {
    return extra;
  }

  /**
   * A plain assignment; null is accepted.
   */
  public void setDescription(String aDescription) {
    description = aDescription;
  }

  public String getDescription() {
    return description;
  }
}
