/*
 * Shows the account tab, which holds either a login/register panel or a profile panel, chosen from
 * the "tt_account" shared preferences, plus menu entries that open other screens. onCreateView
 * inflates and wires the view once, caches it, and calls updatePanelDisplay to read the stored
 * login flag, names, gender, email and image key. Tapping the photo runs updatePhoto, which
 * creates a target file and starts an image pick with crop extras. onActivityResult then calls
 * uploadPhoto, and onTaskCompleted saves the returned image key and refreshes the panel. The
 * update entry posts a version request, and its reply is compared with the app's own version
 * string.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.message.MessageMainActivity;
import com.norlavex.android.order.OrderMainActivity;
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.library.view.CircleImageView;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;
import com.norlavex.android.tourist.TouristActivity;

import java.io.File;
import java.io.IOException;

import org.json.simple.JSONObject;

public class AccountFragment extends Fragment implements
        Network.AsyncNetworkTaskInterface {

    // Initiate Fields
    private View view;
    /**
     * Becomes true only after onCreateView has looked up every view. checkViewReady exposes it so
     * callers can tell whether updatePanelDisplay can run yet.
     */
    private boolean viewReady = false;

    /**
     * Request codes for startActivityForResult. onActivityResult reacts only to the login,
     * register, settings and photo codes; the message, favorite and tourist codes just tag their
     * launches.
     */
    public static final int ACCOUNT_LOGIN_INTENT = 1001;
    public static final int ACCOUNT_REGISTER_INTENT = 1002;
    public static final int ACCOUNT_SETTINGS_INTENT = 1003;
    public static final int ACCOUNT_MESSAGE_INTENT = 1004;
    public static final int ACCOUNT_FAVORITE_INTENT = 1006;
    public static final int ACCOUNT_PHOTO_INTENT = 1007;
    public static final int ACCOUNT_TOURIST_INTENT = 1008;

    private LinearLayout panelLogin;
    private RelativeLayout panelInfo;
    private View panelMenusCover;
    private TextView tvPanelInfoName;
    private ImageView ivPanelInfoGender;
    private TextView tvEmailLabel;
    private CircleImageView ivPanelInfoPhoto;
    /**
     * Target of the picked or cropped image. updatePhoto sets it, and onActivityResult and
     * uploadPhoto read it, so a photo result in this fragment instance relies on updatePhoto
     * having run first.
     */
    private File photoFile;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The inflated view outlives view destruction, so a second call returns it without
        // inflating again or registering listeners again. onDestroyView detaches it from its old
        // parent so it can be attached again here.
        if (view != null) {
            return view;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_main_tab_account, container,
                false);

        panelLogin = (LinearLayout) view
                .findViewById(R.id.account_profile_login_panel);
        panelInfo = (RelativeLayout) view
                .findViewById(R.id.account_profile_info_panel);
        panelMenusCover = view.findViewById(R.id.account_profile_menus_cover);

        tvPanelInfoName = (TextView) view
                .findViewById(R.id.account_profile_username);
        ivPanelInfoGender = (ImageView) view
                .findViewById(R.id.account_profile_gender);
        tvEmailLabel = (TextView) view
                .findViewById(R.id.account_profile_email);

        ivPanelInfoPhoto = (CircleImageView) view
                .findViewById(R.id.account_profile_pic);
        // Tapping the profile picture starts the pick/crop/upload chain that begins in
        // updatePhoto.
        ivPanelInfoPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updatePhoto();
            }
        });

        Button btnLogin = (Button) view
                .findViewById(R.id.account_profile_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Login and register start for a result, so onActivityResult can show the profile
                // panel when either returns RESULT_OK.
                Intent intent = new Intent(getActivity(),
                        LoginActivity.class);
                startActivityForResult(intent, ACCOUNT_LOGIN_INTENT);
            }
        });

        Button btnRegister = (Button) view
                .findViewById(R.id.account_profile_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        SMSVerifyActivity.class);
                startActivityForResult(intent, ACCOUNT_REGISTER_INTENT);
            }
        });

        LinearLayout operOrders = (LinearLayout) view
                .findViewById(R.id.account_profile_orders);
        operOrders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        OrderMainActivity.class);
                // Orders, requests and credits start with plain startActivity, so their return
                // never refreshes this tab.
                startActivity(intent);
            }
        });

        LinearLayout operMessage = (LinearLayout) view
                .findViewById(R.id.account_profile_message);
        operMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        MessageMainActivity.class);
                startActivityForResult(intent, ACCOUNT_MESSAGE_INTENT);
            }
        });

        LinearLayout operFavorite = (LinearLayout) view
                .findViewById(R.id.account_profile_favorite);
        operFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        FavoriteActivity.class);
                startActivityForResult(intent, ACCOUNT_FAVORITE_INTENT);
            }
        });

        FrameLayout operRequests = (FrameLayout) view
                .findViewById(R.id.account_profile_request);
        operRequests.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RequestActivity.class);
                startActivity(intent);
            }
        });

        FrameLayout operCredits = (FrameLayout) view
                .findViewById(R.id.account_profile_credit);
        operCredits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreditActivity.class);
                startActivity(intent);
            }
        });

        FrameLayout operTourist = (FrameLayout) view
                .findViewById(R.id.account_profile_tourist);
        operTourist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        TouristActivity.class);
                intent.putExtra("account", -1);
                startActivityForResult(intent, ACCOUNT_TOURIST_INTENT);
            }
        });

        FrameLayout operSettings = (FrameLayout) view
                .findViewById(R.id.account_profile_settings);
        operSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        SettingsActivity.class);
                startActivityForResult(intent, ACCOUNT_SETTINGS_INTENT);
            }
        });

        FrameLayout operUpdate = (FrameLayout) view
                .findViewById(R.id.account_profile_update);
        operUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the version request; the dialog comes later from onTaskCompleted under the
                // "updateVersion" tag.
                updateVersion();
            }
        });

        // Set only after every findViewById above, so updatePanelDisplay and outside callers never
        // find the panel fields still null.
        viewReady = true;
        // Shows the right panel for the stored login state as soon as the view is built.
        updatePanelDisplay();

        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // The same view instance is handed back by the next onCreateView, and Android refuses
            // to add a view that still has a parent, so it is detached here.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    /**
     * Lets the hosting screen check whether the views exist before calling updatePanelDisplay from
     * outside.
     */
    public boolean checkViewReady() {
        return viewReady;
    }

    /**
     * Logged out shows the login panel and the cover over the menus, while logged in hides both
     * and shows the info panel. The method uses getActivity() and the view fields, so it must only
     * run while attached and after onCreateView.
     */
    public void updatePanelDisplay() {

        SharedPreferences sp = getActivity().getSharedPreferences(
                "tt_account", Context.MODE_PRIVATE);
        boolean login = sp.getBoolean("tt_account_login",
                false);
        panelLogin.setVisibility(login ? View.GONE : View.VISIBLE);
        panelInfo.setVisibility(login ? View.VISIBLE : View.GONE);
        panelMenusCover.setVisibility(login ? View.GONE : View.VISIBLE);

        if (login) {
            String name = sp.getString("tt_account_nickname", "");
            // An empty nickname falls back to the username. For example, nickname "" with username
            // "user1" shows "user1", while nickname "Kay" shows "Kay".
            tvPanelInfoName.setText((name != null && name.length() == 0) ? sp
                    .getString("tt_account_username", "") : sp
                    .getString("tt_account_nickname", ""));

            String gender = sp.getString("tt_account_gender", "");
            ivPanelInfoGender.setVisibility(View.GONE);
            // Only a non-empty gender selects an icon: "M" picks the male icon, and any other
            // value picks the female one.
            if (gender != null && gender.length() > 0) {
                ivPanelInfoGender
                        .setBackgroundResource(gender.equals("M") ? R.mipmap.icon_gender_m
                                : R.mipmap.icon_gender_f);
            }

            String email = sp.getString("tt_account_email", "");
            // Whether an email is stored only chooses which label string appears; the address
            // itself is not displayed.
            tvEmailLabel.setText(email != null && email.length() > 0 ? getString(R.string.account_profile_email)
                    : getString(R.string.account_profile_email_no));

            String pic = sp.getString("tt_account_image", "");
            if (pic != null && pic.length() > 0) {
                // The URL is the API root, then the load path, then the stored key, then the
                // thumbnail suffix. The key is the "cat/image_key" string saved by
                // onTaskCompleted.
                String url = getString(R.string.sys_api_root)
                        + getString(R.string.api_system_image_load)
                        + pic
                        + getString(R.string.api_system_image_thumb);
                ImageLoader.getInstance().displayImage(url, ivPanelInfoPhoto);
            } else {
                // With no stored key the default picture replaces whatever image was shown before.
                ivPanelInfoPhoto.setImageResource(R.mipmap.default_user);
            }
        }
    }

    private void updatePhoto() {
        // The file name is the Unix time in seconds, so two calls within the same second reuse one
        // name. An IOException from createNewFile is only printed, and the pick still launches.
        long timestamp = System.currentTimeMillis() / 1000;
        photoFile = new File(Environment.getExternalStorageDirectory(), timestamp+ ".png");
        try {
            photoFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The crop, aspect and output extras ask the picker for a 1:1, 512x512 PNG written
        // straight into photoFile. Whether that happens depends on the picker, which is why
        // onActivityResult checks the file length.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("output", Uri.fromFile(photoFile));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 512);
        intent.putExtra("outputY", 512);
        intent.putExtra("output", Uri.fromFile(photoFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(intent, ACCOUNT_PHOTO_INTENT);
    }

    /**
     * Sends photoFile as the "imagefile" part with category "profile". The reply arrives in
     * onTaskCompleted under the "uploadPic" tag.
     */
    public void uploadPhoto() {
        String url = getString(R.string.sys_api_root)
                + getString(R.string.api_account_profile_upload);

        JSONObject postData = new JSONObject();
        postData.put("cat", "profile");

        HttpPostRequest request = new HttpPostRequest(this, "uploadPic", true, getActivity(),
                url, postData, getString(R.string.msg_request));
        request.setFile("imagefile", photoFile);
        request.execute();
    }

    /**
     * Posts an empty JSON body; the reply carries the latest version info under the
     * "updateVersion" tag.
     */
    private void updateVersion() {
        String url = getString(R.string.sys_api_root)
                + getString(R.string.api_update_version);

        HttpPostRequest request = new HttpPostRequest(this, "updateVersion", false,
                getActivity(), url, new JSONObject(), getString(R.string.msg_request));
        request.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK refreshes, so a cancelled login or registration leaves the logged-out
        // panel as it was.
        if (requestCode == ACCOUNT_LOGIN_INTENT
                || requestCode == ACCOUNT_REGISTER_INTENT
                || requestCode == ACCOUNT_SETTINGS_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                updatePanelDisplay();
            }
        }

        if (requestCode== ACCOUNT_PHOTO_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The upload runs only for RESULT_OK with a non-null Intent, so a picker that
                // returns no Intent skips the upload.
                if (data != null) {
                    // A picker that ignores the crop extras leaves the file empty and returns only the
                    // picked image's address, so that image is written into the file.
                    if (photoFile.length() == 0 && data.getData() != null) {
                        // The 512 limit matches the crop size requested in updatePhoto.
                        Tool.savePickedImage(getActivity(), data.getData(), photoFile, 512);
                    }
                    uploadPhoto();
                }
            }
        }

    }

    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        // Any reply holding "error" is treated as a network failure and its "msg" is shown,
        // whatever the tag.
        if (json.containsKey("error")) { // Network Error
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getActivity()
                            .getApplicationContext(), message,
                    Toast.LENGTH_SHORT);

        } else if (identify.equals("uploadPic")) {
            // msgCode "0" means success, while "12" and "6" each show their own message. Any other
            // code, or a missing msgCode, shows nothing.
            if (json.containsKey("msgCode")
                    && json.get("msgCode").toString().equals("0")) {

                JSONObject response = (JSONObject) json.get("msgDesc");
                // The category and key are joined with "/"; for example "profile" and "k1" become
                // "profile/k1". updatePanelDisplay puts this between the load path and the
                // thumbnail suffix.
                String pic = response.get("cat").toString()+"/"+
                        response.get("image_key").toString();

                SharedPreferences sp = getActivity()
                        .getSharedPreferences(
                                "tt_account",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(
                        "tt_account_image", pic);
                // commit writes synchronously, so the updatePanelDisplay call right after already
                // reads the new image key.
                editor.commit();
                updatePanelDisplay();

                String message = getString(R.string.msg_api_account_upload_0);
                MyToast.showToastMessage(getActivity()
                                .getApplicationContext(), message,
                        Toast.LENGTH_SHORT);
            } else if (json.containsKey("msgCode")
                    && json.get("msgCode").toString().equals("12")) {
                String message = getString(R.string.msg_api_12);
                MyToast.showToastMessage(getActivity()
                                .getApplicationContext(), message,
                        Toast.LENGTH_SHORT);
            } else if (json.containsKey("msgCode")
                    && json.get("msgCode").toString().equals("6")) {
                String message = getString(R.string.msg_api_account_upload_6);
                MyToast.showToastMessage(getActivity()
                                .getApplicationContext(), message,
                        Toast.LENGTH_SHORT);
            }
        } else if (identify.equals("updateVersion")) {

            // Only android.current_version is used. If either key is missing, no dialog appears at
            // all.
            if (json.containsKey("android")) {
                JSONObject androidInfo = (JSONObject) json.get("android");

                if (androidInfo.containsKey("current_version")) {
                    String newVersion = androidInfo.get("current_version").toString();
                    String curVersion = getString(R.string.app_version);
                    // This is plain string equality, not an ordering, so any different string,
                    // older or newer, opens the download dialog.
                    if (newVersion.equals(curVersion)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string.update_version_latest_hint))
                                .setPositiveButton(getString(R.string.update_version_confirm),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    } else {
                        // The message puts the installed version on one line and the server's
                        // version on the next.
                        String msg = getString(R.string.update_version_curr)+curVersion+
                                "\n"+getString(R.string.update_version_latest)+newVersion;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.app_name))
                                .setMessage(msg)
                                .setPositiveButton(getString(R.string.update_version_download),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The download button opens the app_url resource in
                                                // the in-app web screen, titled with the app name.
                                                Intent intent = new Intent(getActivity(),
                                                        WebURLActivity.class);
                                                intent.putExtra("web_url", getString(R.string.app_url));
                                                intent.putExtra("web_name",getString(R.string.app_name));
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(getString(R.string.update_version_cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                            }
                                        })
                                .show();

                    }
                }
            }

        }
    }

}
