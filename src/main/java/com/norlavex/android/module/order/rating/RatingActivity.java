/*
 * Collects a tour order's five category ratings, optional comments and uploaded photos, then
 * submits them to the server. onCreate needs an "order_code" extra and closes at once without one.
 * Each rating bar's listener writes its score field. The upload button starts the picker flow:
 * pickSinglePhoto prepares a file, onActivityResult fills it if needed and uploads it, and the
 * photo success branch records the returned key and a thumbnail. The keys, thumbnails and picked
 * file are shared by the picker, upload, delete and submit paths. Every request reports back
 * through onJHttpRequestSuccess or onJHttpRequestFailed, told apart by the tag string given when
 * the request was built.
 */
package com.norlavex.android.module.order.rating;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hedgehog.ratingbar.RatingBar;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.library.interfaces.AdapterCallbackInterface;
import com.norlavex.android.system.tool.Tool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RatingActivity extends Activity implements JHttpRequestInterface, AdapterCallbackInterface {

    /**
     * Request code passed to startActivityForResult in pickSinglePhoto; onActivityResult acts only
     * on results carrying this code.
     */
    public static final int ORDER_RATING_PIC_INTENT = 1001;

    private ImageButton btnReturn;

    private RatingBar rbScoreOverall;
    private TextView tvScoreOverall;
    private EditText etCommentOverall;

    private RatingBar rbScoreItinerary;
    private TextView tvScoreItinerary;
    private EditText etCommentItinerary;

    private RatingBar rbScoreGuider;
    private TextView tvScoreGuider;
    private EditText etCommentGuider;

    private RatingBar rbScoreTransport;
    private TextView tvScoreTransport;
    private EditText etCommentTransport;

    private RatingBar rbScoreDinner;
    private TextView tvScoreDinner;
    private EditText etCommentDinner;

    private GridView gvImages;
    private RatingImageGridAdapter gvAdapterImages;
    private ImageButton btnImageUpload;

    private Button btnSubmit;

    private String orderCode = "";
    /**
     * Each score stays -1 until its bar reports a rating, and submitRating refuses to send while
     * any score is zero or below.
     */
    private int scoreOverall = -1;
    private int scoreItinerary = -1;
    private int scoreGuider = -1;
    private int scoreTransport = -1;
    private int scoreDinner = -1;
    /**
     * These two lists grow together in the photo success branch and shrink together in
     * onInnerClick, so index i in both refers to the same photo; the adapter holds a reference to
     * uploadedImages itself.
     */
    private List<String> uploadedImageKeys = new ArrayList<>();
    private List<Bitmap> uploadedImages = new ArrayList<>();

    /**
     * Target file of the most recent pick; the upload and the thumbnail decode both read whatever
     * file this points to when they run, so a new pick replaces it for both.
     */
    private File pickedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the order code there is nothing to rate, so the screen closes before any layout
        // or listener is set up.
        if (!getIntent().hasExtra("order_code")) {
            finish();
        }
        else {
            orderCode = getIntent().getStringExtra("order_code");
            setContentView(R.layout.activity_order_rating);
            initiateViewComponents();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.order_rating_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 旅行总体体验
        rbScoreOverall = (RatingBar) findViewById(R.id.order_rating_overall_score_bar);
        tvScoreOverall = (TextView) findViewById(R.id.order_rating_overall_score_tv);
        etCommentOverall = (EditText) findViewById(R.id.order_rating_overall_comment);
        // Stores the bar's count and shows it as a label, so a count of 3 reads "3 / 5"; the other
        // four bars below follow the same pattern.
        rbScoreOverall.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int RatingCount) {
                scoreOverall = RatingCount;
                tvScoreOverall.setText(RatingCount + " / 5");
            }
        });

        // 行程安排
        rbScoreItinerary = (RatingBar) findViewById(R.id.order_rating_itinerary_score_bar);
        tvScoreItinerary = (TextView) findViewById(R.id.order_rating_itinerary_score_tv);
        etCommentItinerary = (EditText) findViewById(R.id.order_rating_itinerary_comment);
        rbScoreItinerary.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int RatingCount) {
                scoreItinerary = RatingCount;
                tvScoreItinerary.setText(RatingCount + " / 5");
            }
        });

        // 导游服务
        rbScoreGuider = (RatingBar) findViewById(R.id.order_rating_guider_score_bar);
        tvScoreGuider = (TextView) findViewById(R.id.order_rating_guider_score_tv);
        etCommentGuider = (EditText) findViewById(R.id.order_rating_guider_comment);
        rbScoreGuider.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int RatingCount) {
                scoreGuider = RatingCount;
                tvScoreGuider.setText(RatingCount + " / 5");
            }
        });

        // 交通安排
        rbScoreTransport = (RatingBar) findViewById(R.id.order_rating_transport_score_bar);
        tvScoreTransport = (TextView) findViewById(R.id.order_rating_transport_score_tv);
        etCommentTransport = (EditText) findViewById(R.id.order_rating_transport_comment);
        rbScoreTransport.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int RatingCount) {
                scoreTransport = RatingCount;
                tvScoreTransport.setText(RatingCount + " / 5");
            }
        });

        // 餐饮安排
        rbScoreDinner = (RatingBar) findViewById(R.id.order_rating_dinner_score_bar);
        tvScoreDinner = (TextView) findViewById(R.id.order_rating_dinner_score_tv);
        etCommentDinner = (EditText) findViewById(R.id.order_rating_dinner_comment);
        rbScoreDinner.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int RatingCount) {
                scoreDinner = RatingCount;
                tvScoreDinner.setText(RatingCount + " / 5");
            }
        });

        // 评价照片
        gvImages = (GridView) findViewById(R.id.order_rating_image_gv);
        // The activity is both the delete callback and the context, matching the adapter
        // constructor's order of listener then context.
        gvAdapterImages = new RatingImageGridAdapter(this, this);
        gvImages.setAdapter(gvAdapterImages);
        btnImageUpload = (ImageButton) findViewById(R.id.order_rating_image_btn);
        btnImageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickSinglePhoto();
            }
        });

        // 提交
        btnSubmit = (Button) findViewById(R.id.order_rating_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });
    }

    private void pickSinglePhoto(){
        // Seconds since the epoch name the file, so 5432 ms gives "5.png"; createNewFile returns
        // false rather than throwing when that name already exists, so two picks in the same
        // second share one file.
        long timeStamp = System.currentTimeMillis() / 1000;
        pickedImage = new File(Environment.getExternalStorageDirectory(), timeStamp + ".png");
        // If the file cannot be created the picker is never opened, so no result and no upload
        // follow.
        try {
            pickedImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // The crop extras request a 1:1 crop scaled to 512x512 and saved as PNG into pickedImage;
        // the upload later sends that file, which onActivityResult fills from the returned address
        // only when the picker left it empty.
        intent.putExtra("output", Uri.fromFile(pickedImage));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("output", Uri.fromFile(pickedImage));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(intent, ORDER_RATING_PIC_INTENT);
    }

    /**
     * Sends pickedImage as the "imagefile" part with category "evaluation"; the reply arrives
     * under the tag "API_rating_photo".
     */
    public void uploadSinglePhoto() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("cat", "evaluation");
        String URL = HttpRequestHelper.genURL(this, R.string.api_system_image_upload);
        Map<String, String> POSTParams = HttpRequestHelper.genParams(this, params, true);
        JHttpPostRequest postRequest = new JHttpPostRequest(this, this, "API_rating_photo", URL, POSTParams, this.getString(R.string.msg_request));
        postRequest.addFile("imagefile", pickedImage);
        postRequest.execute(TTApplication.getInstance());
    }

    /**
     * Checks that every category is rated, then posts the order code, scores, comments and photo
     * keys under the tag "API_rating_tour".
     */
    public void submitRating() {
        // Scores and comments are both listed in the order overall, guider, itinerary, dinner,
        // transport, so position i in each list refers to the same category.
        List<Integer> scoreList = new ArrayList<>();
        scoreList.add(scoreOverall);
        scoreList.add(scoreGuider);
        scoreList.add(scoreItinerary);
        scoreList.add(scoreDinner);
        scoreList.add(scoreTransport);
        // Stops at the first unrated score; with overall 4 and guider -1, index 1 fails, a toast
        // is shown and nothing is sent.
        for (int i = 0; i < scoreList.size(); i++) {
            if (scoreList.get(i) <= 0) {
                JToast.customize(this, this.getString(R.string.order_rating_score_empty), R.mipmap.icon_toast, JToast.DFT_SHORT);
                return;
            }
        }
        // Comments may be empty strings; they are sent as typed, with no check.
        List<String> commentList = new ArrayList<>();
        commentList.add(etCommentOverall.getText().toString());
        commentList.add(etCommentGuider.getText().toString());
        commentList.add(etCommentItinerary.getText().toString());
        commentList.add(etCommentDinner.getText().toString());
        commentList.add(etCommentTransport.getText().toString());

        HashMap<String, Object> params = new HashMap<>();
        params.put("code", orderCode);
        params.put("rating", scoreList);
        params.put("comments", commentList);
        // Only keys of photos the server accepted are listed here, minus any the user deleted from
        // the grid.
        params.put("img_keys", uploadedImageKeys);
        String URL = HttpRequestHelper.genURL(this, R.string.api_order_rating_submit);
        Map<String, String> POSTParams = HttpRequestHelper.genParams(this, params, true);
        JHttpPostRequest postRequest = new JHttpPostRequest(this, this, "API_rating_tour", URL, POSTParams, this.getString(R.string.msg_request));
        postRequest.execute(TTApplication.getInstance());
    }

    /**
     * Called by the adapter's delete icon with the grid position, which matches an index in both
     * photo lists.
     */
    @Override
    public void onInnerClick(int position, String btnType) {
        if (btnType.equals(RatingImageGridAdapter.INNER_CLICK_DEL)) {
            // Removing by the same index from both lists keeps each thumbnail paired with its
            // server key, and the adapter then redraws from the shortened list.
            uploadedImages.remove(position);
            uploadedImageKeys.remove(position);
            gvAdapterImages.update(uploadedImages);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result Intent is treated as a cancelled pick, and nothing is uploaded.
        if(requestCode == ORDER_RATING_PIC_INTENT && resultCode == RESULT_OK){
            if(data != null){
                // A picker that ignores the crop extras leaves the file empty and returns only
                // the picked image's address, so that image is written into the file.
                if (pickedImage.length() == 0 && data.getData() != null) {
                    Tool.savePickedImage(this, data.getData(), pickedImage, 512);
                }
                uploadSinglePhoto();
            }
        }
    }

    @Override
    public void onJHttpRequestSuccess(String tag, Object data) {
        // Tags not listed here fall through with no action.
        switch (tag) {
            case "API_rating_photo":
                JSimpleJSONObject response = new JSimpleJSONObject(data.toString());
                // A missing or empty "image_key" counts as a failed upload: no key or thumbnail is
                // added.
                String photoKey = response.getString("image_key", "");
                if (photoKey.length() > 0) {
                    uploadedImageKeys.add(photoKey);
                    // The thumbnail is decoded from the file just uploaded, so adding the key and
                    // the bitmap in the same step keeps both lists the same length.
                    Bitmap myBitmap = BitmapFactory.decodeFile(pickedImage.getAbsolutePath());
                    myBitmap = Tool.getResizedBitmap(myBitmap, 100);
                    uploadedImages.add(myBitmap);
                    gvAdapterImages.update(uploadedImages);
                }
                break;
            case "API_rating_tour":
                JToast.customize(this, this.getString(R.string.order_rating_submit_y), R.mipmap.icon_toast, JToast.DFT_SHORT);
                Intent intent = getIntent();
                // RESULT_OK is sent back with the original Intent so the caller can tell that the
                // rating was submitted.
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String tag, int statusCode) {
        // An empty translated message means no toast is shown, and the screen stays open either
        // way.
        String errorMsg = HttpRequestHelper.translateErrorCode(this, tag, statusCode);
        if (errorMsg.length() > 0) {
            JToast.customize(this, errorMsg, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
