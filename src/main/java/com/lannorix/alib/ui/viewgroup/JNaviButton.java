/*
 * A compound LinearLayout, built like an image-and-text button but from a separate navigation
 * layout. Both constructors inflate that layout into this view, and initWidget then finds its text
 * and image children and applies the XML attributes it finds. It reads the JImageTextButton
 * styleable, so it accepts the same attribute names as that button. The setters below change the
 * cached children after construction.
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

public class JNaviButton extends LinearLayout {

    private Context ct;
    private TextView mTextView;
    private ImageView mImageView;

    /**
     * @param context
     */
    public JNaviButton(Context context) {
        // The layout is inflated here as well, with no XML attributes applied.
        super(context);
        this.ct = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Children must be attached before initWidget, since its findViewById calls search this
        // view.
        layoutInflater.inflate(R.layout.viewgroup_navi_btn, this);
        this.initWidget(null);
    }

    /**
     * @param context
     * @param attrs
     */
    public JNaviButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ct = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.viewgroup_navi_btn, this);
        // attrs reach initWidget so the XML values can style the children.
        this.initWidget(attrs);
    }

/* テキストとイメージのみの初期化　*/
    private void initWidget(AttributeSet attrs){

        // The styleable is shared with the image-and-text button, so the indexes below refer to
        // that attribute set.
        TypedArray typedArray = ct.obtainStyledAttributes(attrs, R.styleable.JImageTextButton);

        //
        // テキストウィジェットの作成
        //
        mTextView = (TextView)findViewById(R.id.j_navi_btn_tv);
        // A missing text attribute gives null, shown as empty text.
        String textString = typedArray.getString(R.styleable.JImageTextButton_text);
        mTextView.setText(textString);

        // テキストカラーを設定
        if (typedArray.hasValue(R.styleable.JImageTextButton_text_color)) {
            int textColor = typedArray.getColor(R.styleable.JImageTextButton_text_color, 0x00FFFFFF);
            mTextView.setTextColor(textColor);
        }

        // テキストサイズを設定
        if (typedArray.hasValue(R.styleable.JImageTextButton_text_size)) {
            // getDimension resolves sp or dp to pixels, so applying it as px avoids scaling twice;
            // 12dp at density 2.0 becomes 24px.
            float textSize = typedArray.getDimension(R.styleable.JImageTextButton_text_size, -1);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        //
        // イメージウィジェットの作成
        //
        mImageView = (ImageView)findViewById(R.id.j_navi_btn_iv);

        // 画像サイズを変えたい時
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_width) &&
            typedArray.hasValue(R.styleable.JImageTextButton_image_height)) {

            // Applied only when both dimensions are set; fractional pixels are cut off, for
            // example 31.5 becomes 31.
            int width = (int)typedArray.getDimension(R.styleable.JImageTextButton_image_width, 0);
            int height = (int)typedArray.getDimension(R.styleable.JImageTextButton_image_height, 0);
            // These params replace the inflated ones, so margins or weight from the layout file
            // are lost.
            LayoutParams imageParams = new LayoutParams(width, height);
            mImageView.setLayoutParams(imageParams);
        }

        // 画像src
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_src)) {
            int resourceId = typedArray.getResourceId(R.styleable.JImageTextButton_image_src, -1);
            mImageView.setImageResource(resourceId);
        }

        // 画像tint:変化とか状態がわかる、フォア
        if (typedArray.hasValue(R.styleable.JImageTextButton_image_tint)) {
            int imageTint = typedArray.getColor(R.styleable.JImageTextButton_image_tint, 0x00FFFFFF);
            // A plain color filter uses SRC_ATOP, painting the tint over the image's opaque
            // pixels.
            mImageView.setColorFilter(imageTint);
        }

        // Recycling returns the array for reuse, so every read has to happen before it.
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

    public void setTextSize(int textSize) {
        // The int is taken as sp here, while the XML path sets px.
        mTextView.setTextSize(textSize);
    }

    /**
     * イメージを変える場合
     * @param resourceId
     */
    public void setImageResource(int resourceId) {
        mImageView.setImageResource(resourceId);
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
        // Range 0 to 255, where 0 hides the image and 255 is fully opaque.
        mImageView.setAlpha(alpha);
    }

    /**
     * イメージのサイズを変えたい場合
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {

        // Width and height are pixels and replace the image's params, as initWidget does.
        LayoutParams params = new LayoutParams(width, height);
        mImageView.setLayoutParams(params);

    }
}
