/*
 * Holds two strings used at logon, a shared secret and an access token.
 */
package com.dallero.data.entity.common;

public class LogonData
{
	public String SharedSecret;
	public String AccessToken;
}
