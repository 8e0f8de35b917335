/*
 * A compound LinearLayout that inflates a layout holding a text view and an image view into
 * itself, then styles both from the JImageTextButton XML attributes. Each constructor inflates
 * first and then calls initWidget, which looks up the two children and applies only the attributes
 * that are present. The public setters change those children later, through the two fields cached
 * during construction.
 */
package com.lannorix.alib.ui.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.R;

public class JImageTextButton extends LinearLayout {

    private Context ct;
    private TextView mTextView;
    private ImageView mImageView;

    /**
     * @param context
     */
    public JImageTextButton(Context context) {
        // Inflates the same layout as the XML constructor, with default attribute values.
        super(context);
        this.ct = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.viewgroup_image_text_btn, this);
        // With null attributes only theme defaults, if any, are read, so normally the text is
        // empty and the image keeps its layout settings.
        this.initWidget(null);
    }

    /**
     * @param context
     * @param attrs
     */
    public JImageTextButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ct = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as root attaches the children to this view, which the findViewById
        // calls in initWidget need.
        layoutInflater.inflate(R.layout.viewgroup_image_text_btn, this);
        this.initWidget(attrs);
    }

    /**
     * 参考：attrs.xmlから読み出し
     */
    private void initWidget(AttributeSet attrs){

        TypedArray typedArray = ct.obtainStyledAttributes(attrs, R.styleable.JImageTextButton);

        // -----
        // テキストウィジェットの作成
        // -----
        mTextView = (TextView)findViewById(R.id.j_image_text_btn_tv);
        // getString yields null when text is absent, which the TextView shows as empty.
        String textString = typedArray.getString(R.styleable.JImageTextButton_text);
        mTextView.setText(textString);

        // テキストカラーを設定
        if (typedArray.hasValue(R.styleable.JImageTextButton_text_color)) {
            int textColor = typedArray.getColor(R.styleable.JImageTextButton_text_color, 0x00FFFFFF);
            mTextView.setTextColor(textColor);
        }

        // テキストサイズを設定
        if (typedArray.hasValue(R.styleable.JImageTextButton_text_size)) {
            // getDimension already converts to pixels, so the size is applied in px; for example,
            // 16sp at font scale 1.5 becomes 24px and is not scaled again.
            float textSize = typedArray.getDimension(R.styleable.JImageTextButton_text_size, -1);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // -----
        // イメージウィジェットの作成
        // -----
        mImageView = (ImageView)findViewById(R.id.j_image_text_btn_iv);

        // 画像サイズを変えたい時
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_width) &&
            typedArray.hasValue(R.styleable.JImageTextButton_image_height)) {

            // Both width and height must be present; the float pixel sizes are truncated, so
            // 24.7px becomes 24.
            int width = (int)typedArray.getDimension(R.styleable.JImageTextButton_image_width, 0);
            int height = (int)typedArray.getDimension(R.styleable.JImageTextButton_image_height, 0);
            // New LinearLayout.LayoutParams replace the inflated ones, dropping any margins or
            // weight the layout file gave the image.
            LayoutParams params = new LayoutParams(width, height);
            mImageView.setLayoutParams(params);
        }

        // 画像src
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_src)) {
            int rid = typedArray.getResourceId(R.styleable.JImageTextButton_image_src, -1);
            mImageView.setImageResource(rid);
        }

        // 画像tint:変化とか状態がわかる、フォア
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_tint)) {
            int tintColor = typedArray.getColor(R.styleable.JImageTextButton_image_tint, 0x00FFFFFF);
            // setColorFilter with a color uses SRC_ATOP mode, so the tint covers the image's
            // opaque pixels.
            mImageView.setColorFilter(tintColor);
        }

        // The TypedArray is returned for reuse and must not be read after this.
        typedArray.recycle();
    }

    /**
     * テキストを設定する場合
     * @param text
     */
    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * テキストカラーを設定する場合
     * @param textColor
     */
    public void setTextColor(int textColor) {
        mTextView.setTextColor(textColor);
    }

    /**
     * Unlike the XML attribute, this value is read as sp.
     */
    public void setTextSize(int textSize) {
        mTextView.setTextSize(textSize);
    }

    /**
     * イメージを変える場合
     * @param rid
     */
    public void setImageResource(int rid) {
        mImageView.setImageResource(rid);
    }

    /**
     * イメージの background の画像リソースを変更する場合
     * @param rid
     */
    public void setBackgroundResource(int rid) {
        mImageView.setBackgroundResource(rid);
    }

    /**
     * イメージの透明度を変えたい場合
     * @param alpha
     */
    public void setImageAlpha(int alpha) {
        // Sets the image alpha from 0, transparent, to 255, opaque.
        mImageView.setAlpha(alpha);
    }

    /**
     * イメージのサイズを変えたい場合
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {

        // Sizes are in pixels and replace the image's layout params, as in initWidget.
        LayoutParams params = new LayoutParams(width, height);
        mImageView.setLayoutParams(params);

    }
}
