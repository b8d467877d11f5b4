/*
 * A plain holder for an Instagram account's token, id, names and picture.
 */
package com.garriria.instagram.imaphotos;

public class InstagramUser {
	public String accessToken;
	public String id;
	public String username;
	public String fullName;
	public String profilPicture;
}
