/*
 * Describes one role within a domain. Values enter only through the four-argument constructor and
 * are read through getters; there are no setters.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class RoleInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private int domainId;
	private String domain;
	private String roleName;
	private boolean defaultRole;
	
	/**
	 * Leaves domainId at 0, both strings null and defaultRole false. With no setters, such an
	 * instance stays that way in ordinary code.
	 */
	public RoleInfo() {
	}
	
	public RoleInfo(int domainId, String domain, String roleName, boolean defaultRole) {
		this.domainId = domainId;
		this.domain = domain;
		this.roleName = roleName;
		this.defaultRole = defaultRole;
	}
	public int getDomainId() {
		return domainId;
	}
	public String getDomain() {
		return domain;
	}
	public String getRoleName() {
		return roleName;
	}
	public boolean isDefaultRole() {
		return defaultRole;
	}
}
