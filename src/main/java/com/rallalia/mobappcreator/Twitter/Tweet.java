package com.rallalia.mobappcreator.Twitter;

/**
 * One tweet as TweetItemAdapter shows it. username is the @handle, screenname the display name.
 */
public class Tweet {
	/**
	 * Any field may be null when the status or its user lacks the key.
	 */
	public String username;
	public String message;
	public String image_url;
	public String screenname;
	public String created_at;
}
