/*
 * Links a base package to a service by their ids and also holds the ServiceType object itself.
 * Unlike the Serializable holders beside it, this class doesn't implement Serializable.
 */
package com.selvezo.dsc.json;

public class BasePackageServiceInfo {

  private int id;
  private int basePackageId;
  /**
   * serviceId and service are set separately; nothing keeps the id equal to the embedded object's.
   */
  private int serviceId;
  /**
   * Stored as a raw String, with no parsing or check.
   */
  private String frequency;
  private int domainId;
  private long csn;
  private ServiceType service;

  public BasePackageServiceInfo() {
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return this.id;
  }

  public void setBasePackageId(int basePackageId) {
    this.basePackageId = basePackageId;
  }

  public int getBasePackageId() {
    return this.basePackageId;
  }

  public void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  public int getServiceId() {
    return this.serviceId;
  }

  public void setFrequency(String frequency) {
    this.frequency = frequency;
  }

  public String getFrequency() {
    return this.frequency;
  }

  public void setDomainId(int domainId) {
    this.domainId = domainId;
  }

  public int getDomainId() {
    return this.domainId;
  }

  public void setCsn(long csn) {
    this.csn = csn;
  }

  public long getCsn() {
    return this.csn;
  }

  public void setService(ServiceType service) {
    this.service = service;
  }

  public ServiceType getService() {
    return this.service;
  }
}
