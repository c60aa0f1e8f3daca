/*
 * Account fields sent to the cloud calls; location is never set in the code shown.
 */
package com.garladex.issmobile.cloud;

public class CloudUser {

	public String username;
	public String email;
	public String password;
	public String mobile;
	public int location;
}
