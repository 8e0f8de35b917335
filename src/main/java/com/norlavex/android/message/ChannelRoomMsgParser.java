/*
 * Turns raw channel-room message data into display forms. A sent timestamp becomes a relative or
 * shortened time label, and an XML stream becomes a list of emoji entries. Tagged image and
 * self-type messages are unwrapped, and emoji tags inside a message become image spans. All
 * methods are static and share no state.
 */
package com.norlavex.android.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Xml;

import com.norlavex.android.R;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class ChannelRoomMsgParser {
	
	/**
	 * Chooses a label by the message's age in seconds. Up to 60 s gives one string resource. Up to
	 * 600 s gives whole minutes followed by another resource, so 250 s gives "4" plus that
	 * resource. Older messages are compared by calendar: a different year gives "yyyy-MM-dd
	 * HH:mm", a different month gives "MM-dd HH:mm", and the same day gives "HH:mm". Any
	 * exception, such as a null or malformed date, is swallowed and the input string is returned
	 * unchanged.
	 */
	public static String parseSentDate(Context ct, String sent_date) {
		try {
			DateFormat sourceformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
			Date sentDate = sourceformat.parse(sent_date);
			Date currentDate = new Date();
			long sentSec = sentDate.getTime() / 1000;
			long nowSec = currentDate.getTime() / 1000;
			DateFormat df1 = new SimpleDateFormat("yyyy", java.util.Locale.CHINA);
			DateFormat df2 = new SimpleDateFormat("yyyy-MM", java.util.Locale.CHINA);
			DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
			DateFormat df4 = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA);
			DateFormat df5 = new SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA);
			DateFormat df6 = new SimpleDateFormat("HH:mm", java.util.Locale.CHINA);
			DateFormat df7 = new SimpleDateFormat("dd", java.util.Locale.CHINA);
			// A future date gives a negative difference, which also lands in this first branch.
			if (nowSec - sentSec <= 60) { sent_date = ct.getString(R.string.message_channel_room_time_1); }
			else if (nowSec - sentSec <= 600) { sent_date = (nowSec - sentSec) / 60 + ct.getString(R.string.message_channel_room_time_2); }
			else if (!df1.format(sentDate).equals(df1.format(currentDate))) { sent_date = df4.format(sentDate); }
			else if (!df2.format(sentDate).equals(df2.format(currentDate))) { sent_date = df5.format(sentDate); }
			else if (df3.format(sentDate).equals(df3.format(currentDate))) { sent_date = df6.format(sentDate); }
			else {
				// The message is from the same month but a different day, so the day-of-month
				// difference picks the label. A difference of 1 or 2 each selects its own
				// resource; for example, sent on the 3rd and read on the 5th gives 2. Any other
				// difference falls back to "MM-dd HH:mm".
				int day_sent = Integer.parseInt(df7.format(sentDate));
				int day_cur = Integer.parseInt(df7.format(currentDate));
				if (day_cur - day_sent == 1) { sent_date = ct.getString(R.string.message_channel_room_time_4) + " " + df6.format(sentDate); }
				else if (day_cur - day_sent == 2) { sent_date = ct.getString(R.string.message_channel_room_time_5) + " " + df6.format(sentDate); }
				else { sent_date = df5.format(sentDate); }
			}
		} catch (Exception ex) {}
		return sent_date;
	}
	
	/**
	 * Creates the list at START_DOCUMENT and opens an entry at each emoji start tag. The code and
	 * name tags fill that entry from their text, and the entry is appended when the emoji tag
	 * closes. Any exception stops parsing, leaving only the entries collected so far; it returns
	 * null if the exception comes before the document starts.
	 */
	public static List<ChannelRoomMsgEmoji> parseEmojiList(InputStream inputStream) {
		XmlPullParser 		parser 			= Xml.newPullParser();
		List<ChannelRoomMsgEmoji>	smiles		= null;
		ChannelRoomMsgEmoji			smile		= null;
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					smiles = new ArrayList<ChannelRoomMsgEmoji>();
					break;
				case XmlPullParser.START_TAG:
					if ("emoji".equals(parser.getName())) {
						smile = new ChannelRoomMsgEmoji();
					} else if ("code".equals(parser.getName())) {
						smile.setCode(parser.nextText());
					} else if ("name".equals(parser.getName())) {
						smile.setName(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("emoji".equals(parser.getName())) {
						smiles.add(smile);
						smile = null;
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return smiles;
	}
	
	public static String parseImageMsg(String msg) {
		String res = "";
		// Needs both the prefix and the ":]" suffix, not overlapping; e.g. "[tt_image:abc:]" gives
		// "abc", and anything else, "[tt_image:]" too, gives "".
		if (msg.startsWith("[tt_image:") && msg.endsWith(":]") && msg.length() >= "[tt_image:".length() + 2) {
			msg = msg.substring("[tt_image:".length());
			res = msg.substring(0, msg.length() - 2);
		}
		return res;
	}
	
	/**
	 * The pattern also accepts an empty digit run, as in "[tt_emoji::]". Decoding starts at index
	 * 0.
	 */
	public static SpannableString parseEmojiinMsg(Context ct, String msg, int height) {
		SpannableString 		ss 			= new SpannableString(msg);
		String					regex		= "\\[tt_emoji:\\d*:]";
		Pattern 				pattern		= Pattern.compile(regex);
		return decodeEmoji(ct, ss, pattern, 0, height);
	}
	
	/**
	 * Turns one match at or after start_index into an ImageSpan, then recurses past it, so each
	 * call level handles one tag. Earlier matches are skipped, and a tag with no "emo_" mipmap
	 * resource stays as text. For example, "[tt_emoji:12:]" looks up "emo_12". The drawable is
	 * sized height by height, or 50 by 50 when height is zero or negative.
	 */
	public static SpannableString decodeEmoji(Context ct, SpannableString ss, Pattern pattern, int start_index, int height) {
		Matcher matcher = pattern.matcher(ss);
		while (matcher.find()) {
			String 	key 		= matcher.group();
			if (matcher.start() < start_index) {
				continue;
			}
			String 	value 		= "emo_" + key.replace("[tt_emoji:", "").replace(":]", "");
			int 	resId 		= ct.getResources().getIdentifier(value, "mipmap", ct.getPackageName());
			if (resId == 0) {
				continue;
			}
			Drawable d	= ct.getResources().getDrawable(resId);
			d.setBounds(0, 0, height > 0 ? height : 50, height > 0 ? height : 50);
			ImageSpan imageSpan = new ImageSpan(d);
			int end = matcher.start() + key.length();
			ss.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < ss.length()) {
				ss = decodeEmoji(ct, ss, pattern, end, height);
			}
			// The recursive call has already handled the rest of the text, so this loop stops
			// here.
			break;
		}
		return ss;
	}
	
	/**
	 * Unwraps the same way as parseImageMsg: "[tt_selftype:x:]" gives "x", and a non-matching
	 * message gives "".
	 */
	public static String parseSelfTypeMsg(String msg) {
		String res = "";
		if (msg.startsWith("[tt_selftype:") && msg.endsWith(":]") && msg.length() >= "[tt_selftype:".length() + 2) {
			msg = msg.substring("[tt_selftype:".length());
			res = msg.substring(0, msg.length() - 2);
		}
		return res;
	}
	

}
