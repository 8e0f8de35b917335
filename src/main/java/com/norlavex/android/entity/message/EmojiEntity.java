package com.norlavex.android.entity.message;

/**
 * One emoji of assets/emoji.xml: code is the text sent in a message (e.g. "[tt_emoji:12:]"), name
 * is the R.mipmap field of its picture (e.g. "emo_12").
 */
public class EmojiEntity {
	/**
	 * Both fields stay null until their setters are called.
	 */
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
