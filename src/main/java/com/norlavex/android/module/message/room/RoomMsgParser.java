/*
 * Static helpers that turn room chat data into display forms. They build a relative send-time
 * label from a "yyyy-MM-dd HH:mm:ss" string and read an emoji list from an XML stream. They pull
 * the payload out of bracketed image and staff-type markers. They also cover emoji markers in a
 * message with image spans. The methods share no state: each one works only on its arguments and
 * on the given Context's resources.
 */
package com.norlavex.android.module.message.room;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Xml;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.EmojiEntity;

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

/**
 * 房间聊天内容解析器
 */
public class RoomMsgParser {

    /**
     * 解析聊天内Table Cell的显示时间
     *
     * @param ct      活动上下文
     * @param datestr 时间字符串
     * @return 解析的异常会 = onbind传入的时间
     */
    public static String parseSentDate(Context ct, String datestr) {
        // Any exception inside the try leaves datestr as it was passed in, so the caller gets its
        // own text back. This includes a string that does not match the pattern.
        try {
            // 生成时间
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // SimpleDateFormat uses the device's default time zone, and "now" comes from the same
            // clock.
            final Date date = df.parse(datestr);

            // 当前时间
            final Date now = new Date();

            // 取得时间的秒数
            long tsDate = date.getTime() / 1000;
            // Both values are whole seconds, so every gap below is in seconds. A send time later
            // than now gives a negative gap, and a negative gap takes the first branch.
            long tsNow = now.getTime() / 1000;

            // 定义时间字符串解析格式
            DateFormat df1 = new SimpleDateFormat("yyyy", Locale.CHINA);       // 年
            DateFormat df2 = new SimpleDateFormat("yyyy-MM", Locale.CHINA);     // 年/月
            DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);  // 年/月/日
            DateFormat df4 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            DateFormat df5 = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            DateFormat df6 = new SimpleDateFormat("HH:mm", Locale.CHINA);       // 时/分

            DateFormat df7 = new SimpleDateFormat("dd", Locale.CHINA);

            // The two elapsed-time checks run before the calendar checks. A message from 23:58
            // read at 00:03 is within ten minutes, so it shows minutes, not a date. With a 150 s
            // gap, 150/60 = 2 by integer division, giving "2" followed by the time_2 text. A gap
            // of exactly 600 s still takes that branch.
            if (tsNow - tsDate <= 60)
                datestr = ct.getString(R.string.message_channel_room_time_1);
            else if (tsNow - tsDate <= 10 * 60)
                datestr = (tsNow - tsDate) / 60 + ct.getString(R.string.message_channel_room_time_2);
            // 不同年  显示完整时间
            else if (!df1.format(date).equals(df1.format(now)))
                datestr = df4.format(date);
                // 同年不同月  显示月-日 时:分
            else if (!df2.format(date).equals(df2.format(now)))
                datestr = df5.format(date);
                // 同一天  显示时:分
            else if (df3.format(date).equals(df3.format(now)))
                datestr = df6.format(date);
                // 同月不同日  显示"昨天/前天 时间"
            else {

                // This is reached only when year and month match but the date differs, so the
                // day-of-month numbers can be compared directly. Sent on the 14th and read on the
                // 16th gives 2, which uses the time_5 text. Sent on the 10th gives 6, which falls
                // back to MM-dd HH:mm.
                int dateInt = Integer.parseInt(df7.format(date));
                int nowInt = Integer.parseInt(df7.format(now));
                // 昨天
                if (nowInt - dateInt == 1) {
                    datestr = ct.getString(R.string.message_channel_room_time_4) + " " + df6.format(date);
                }
                // 前天
                else if (nowInt - dateInt == 2) {
                    datestr = ct.getString(R.string.message_channel_room_time_5) + " " + df6.format(date);
                } else
                    datestr = df5.format(date);
            }
        } catch (Exception e) {
        }
        return datestr;
    }


    /**
     * 解析表情列表的XML文件
     *
     * @param inputStream XML流
     * @return 表情list对象
     */
    public static List<EmojiEntity> parseEmojiList(InputStream inputStream) {

        // 创建一个实体类对象链 和一个 实体对象
        List<EmojiEntity> smiles = null;
        // Holds the entry under construction between an emoji start tag and its end tag, and is
        // null outside one.
        EmojiEntity smile = null;

        // 创建pull解析器对象
        XmlPullParser parser = Xml.newPullParser();

        try {
            // Any exception prints its stack trace and returns the list built so far. If the
            // document start was never reached, that list is null.
            parser.setInput(inputStream, "UTF-8");
            // 解析文件的 开标签 类型
            int evtType = parser.getEventType();
            // 无论如何都要解析完所有的xml文件
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The list exists only from START_DOCUMENT onward. Entries are added to it
                        // at each closing emoji tag.
                        smiles = new ArrayList<EmojiEntity>();
                        break;
                    case XmlPullParser.START_TAG:
                        // The code and name elements are expected only inside an emoji element,
                        // where smile is set. nextText reads the element's text and moves the
                        // parser to its end tag.
                        if ("emoji".equals(parser.getName()))
                            smile = new EmojiEntity();
                        else if ("code".equals(parser.getName()))
                            smile.setCode(parser.nextText());
                        else if ("name".equals(parser.getName()))
                            smile.setName(parser.nextText());
                        break;
                    case XmlPullParser.END_TAG:
                        // An entry joins the list only when its emoji element closes, so a
                        // document that ends mid-element drops that entry.
                        if ("emoji".equals(parser.getName())) {
                            smiles.add(smile);
                            smile = null;
                        }
                        break;
                }
                evtType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smiles;
    }


    /**
     * 解析聊天内容中的图片地址
     *
     * @param msg 聊天内容
     * @return 图片地址, 返回""时表示这个不是图片
     */
    public static String parseImageMsg(String msg) {

        // The message needs both the prefix and the ":]" suffix. For example, "[tt_image:a.png:]"
        // passes.
        if (!(msg.startsWith("[tt_image:") && msg.endsWith(":]"))
                || msg.length() < "[tt_image:".length() + 2)
            return "";

        // This throws on a null message. A message that is only "[tt_image:]" is rejected by the
        // check, because the closing ":]" would overlap the prefix.
        String raw = msg.substring("[tt_image:".length());
        // The prefix is removed first and then the last two characters. "[tt_image:a.png:]"
        // becomes "a.png".
        return raw.substring(0, raw.length() - 2);
    }


    /**
     * 把消息中的表情代号转变为图片代号
     *
     * @param msg 聊天内容
     * @return 由表情图标和内容组成的字符串
     */
    public static SpannableString parseEmojiinMsg(Context ct, String msg, int size) {

        SpannableString spStr = new SpannableString(msg);
        // This matches "[tt_emoji:", then zero or more digits, then ":]", for example
        // "[tt_emoji:12:]".
        String regexp = "\\[tt_emoji:\\d*:]";
        Pattern pattern = Pattern.compile(regexp);
        spStr = decodeEmoji(ct, spStr, pattern, 0, size);
        return spStr;
    }


    /**
     * Sets one ImageSpan on the first usable marker at or after findfrom, then calls itself from
     * the end of that marker. Each recognised marker gets one span, and the depth grows with the
     * number of markers. Spans are set on the SpannableString passed in, so the same object is
     * returned.
     */
    public static SpannableString decodeEmoji(Context ct, SpannableString spStr, Pattern pattern, int findfrom, int size) {

        Matcher matcher = pattern.matcher(spStr);
        while (matcher.find()) {
            String key = matcher.group();
            // Each call rescans from the start of the text. Matches before findfrom were handled
            // by an earlier call and are skipped.
            if (matcher.start() < findfrom)
                continue;

            // "[tt_emoji:12:]" becomes the mipmap name "emo_12", which is looked up in the app's
            // own package.
            String valsName = "emo_" + key.replace("[tt_emoji:", "").replace(":]", "");

            @SuppressWarnings("ResourceType")
            int resId = ct.getResources().getIdentifier(valsName, "mipmap", ct.getPackageName());
            // When no resource has that name, the marker stays as plain text and the search moves
            // to the next match.
            if (resId == 0)
                continue;

            Drawable d = ct.getResources().getDrawable(resId);
            // A size of zero or less falls back to a 50-pixel square.
            d.setBounds(0, 0, size > 0 ? size : 50, size > 0 ? size : 50);
            ImageSpan span = new ImageSpan(d);
            int matchEnd = matcher.start() + key.length();
            spStr.setSpan(span, matcher.start(), matchEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The recursive call handles everything after this marker, so the loop breaks instead
            // of going on. When the marker ends the text, there is nothing left to search.
            if (matchEnd < spStr.length())
                spStr = decodeEmoji(ct, spStr, pattern, matchEnd, size);
            break;
        }
        return spStr;
    }


    /**
     * 解析获取是否属于员工类型的内容
     *
     * @param msg 聊天内容
     * @return 返回拼音名, ""则不是员工类型的消息
     */
    public static String parseSelfTypeMsg(String msg) {

        // Follows the same rule as parseImageMsg with the "[tt_selftype:" prefix.
        // "[tt_selftype:abc:]" gives "abc". A null message throws.
        if (!(msg.startsWith("[tt_selftype:") && msg.endsWith(":]"))
                || msg.length() < "[tt_selftype:".length() + 2)
            return "";

        String raw = msg.substring("[tt_selftype:".length());
        return raw.substring(0, raw.length() - 2);
    }
}
