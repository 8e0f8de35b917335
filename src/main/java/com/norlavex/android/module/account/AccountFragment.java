/*
 * Shows the profile tab: a login panel or an info panel chosen from the stored account, entries
 * that open other screens, avatar replacement and an app-version check. The view is inflated once
 * and kept across onCreateView calls, and onDestroyView detaches it so it can be handed back
 * again. Screens started for a result report back through onActivityResult, which redraws the
 * panels or, for the photo picker, uploads the chosen image. Network calls pass this fragment as
 * callback with a string identifier, and onJHttpRequestSuccess switches on that identifier to
 * store the new avatar or pick which version dialog to show.
 */
package com.norlavex.android.module.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JNaviButton;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.navi.MessageMainActivity;
import com.norlavex.android.module.order.list.OrderListActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.network.JHttpStaticRequest;
import com.norlavex.android.sub.coupon.CouponListActivity;
import com.norlavex.android.sub.favorite.FavoriteActivity;
import com.norlavex.android.sub.request.RequestListActivity;
import com.norlavex.android.sub.tourist.TouristActivity;
import com.norlavex.android.system.library.view.CircleImageView;
import com.norlavex.android.system.tool.Tool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own HTTP callback, so each request made here needs an identifier handled in
 * onJHttpRequestSuccess; an identifier with no case there falls through the switch and nothing
 * happens.
 */
public class AccountFragment extends Fragment implements JHttpRequestInterface
{
    /**
     * Request codes for startActivityForResult; only the login, register, settings and photo codes
     * are acted on in onActivityResult, and results for the other codes are ignored.
     */
    public static final int ACCOUNT_LOGIN_INTENT = 1001;
    public static final int ACCOUNT_REGISTER_INTENT = 1002;
    public static final int ACCOUNT_SETTINGS_INTENT = 1003;
    public static final int ACCOUNT_MESSAGE_INTENT = 1004;
    public static final int ACCOUNT_FAVORITE_INTENT = 1006;
    public static final int ACCOUNT_PHOTO_INTENT = 1007;
    public static final int ACCOUNT_TOURIST_INTENT = 1008;
    /**
     * Root view, cached after the first inflation so later onCreateView calls reuse it together
     * with the bound child views and their listeners.
     */
    private View view;
    /**
     * Shared account store read on every panel refresh; it is assigned in onCreateView, so it is
     * null before the first inflation.
     */
    private TTAccount account;
    /**
     * Set only after every view field is bound, so callers can use checkViewReady to avoid running
     * updatePanelDisplay before the fields it touches exist.
     */
    private boolean viewReady = false;
    private LinearLayout panelLogin;
    private RelativeLayout panelInfo;
    private View panelMenusCover;
    private TextView tvPanelInfoName;
    private TextView tvEmailLabel;
    private ImageView ivPanelInfoGender;
    private CircleImageView ivPanelInfoPhoto;
    /**
     * Target file for the cropped avatar, created fresh by updatePhoto and later read by
     * onActivityResult and uploadPhoto.
     */
    private File photoFile;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returning the cached view skips rebinding listeners and rerunning the startup version
        // check, so both happen only on the first inflation.
        if (view != null) return view;
        account = TTAccount.getInstance(getActivity());
        view = inflater.inflate(R.layout.activity_main_tab_account, container, false);
        panelLogin = (LinearLayout) view.findViewById(R.id.account_profile_login_panel);
        panelInfo = (RelativeLayout) view.findViewById(R.id.account_profile_info_panel);
        panelMenusCover = view.findViewById(R.id.account_profile_menus_cover);
        tvPanelInfoName = (TextView) view.findViewById(R.id.account_profile_username);
        ivPanelInfoGender = (ImageView) view.findViewById(R.id.account_profile_gender);
        tvEmailLabel = (TextView) view.findViewById(R.id.account_profile_email);
        ivPanelInfoPhoto = (CircleImageView) view.findViewById(R.id.account_profile_pic);
        ivPanelInfoPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                updatePhoto();
            }
        });
        Button btnLogin = (Button) view.findViewById(R.id.account_profile_login);
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, ACCOUNT_LOGIN_INTENT);
            }
        });
        Button btnRegister = (Button) view.findViewById(R.id.account_profile_register);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SMSVerifyActivity.class);
                // Selects the REGISTER mode of the verification screen; its result is handled the
                // same way as a login result.
                intent.putExtra("sms_target", SMSVerifyActivity.MODE.REGISTER);
                startActivityForResult(intent, ACCOUNT_REGISTER_INTENT);
            }
        });
        LinearLayout operOrders = (LinearLayout) view.findViewById(R.id.account_profile_orders);
        operOrders.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), OrderListActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout operMessage = (LinearLayout) view.findViewById(R.id.account_profile_message);
        operMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), MessageMainActivity.class);
                startActivityForResult(intent, ACCOUNT_MESSAGE_INTENT);
            }
        });
        LinearLayout operFavorite = (LinearLayout) view.findViewById(R.id.account_profile_favorite);
        operFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivityForResult(intent, ACCOUNT_FAVORITE_INTENT);
            }
        });
        JNaviButton operRequests = (JNaviButton) view.findViewById(R.id.account_profile_request);
        operRequests.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), RequestListActivity.class);
                startActivity(intent);
            }
        });
        JNaviButton operCredits = (JNaviButton) view.findViewById(R.id.account_profile_credit);
        operCredits.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), CreditActivity.class);
                startActivity(intent);
            }
        });
        JNaviButton operCoupons = (JNaviButton) view.findViewById(R.id.account_profile_coupon);
        operCoupons.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), CouponListActivity.class);
                startActivity(intent);
            }
        });
        JNaviButton operTourist = (JNaviButton) view.findViewById(R.id.account_profile_tourist);
        operTourist.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), TouristActivity.class);
                // The account extra is -1 here, and the result of this screen is not handled in
                // onActivityResult.
                intent.putExtra("account", -1);
                startActivityForResult(intent, ACCOUNT_TOURIST_INTENT);
            }
        });
        JNaviButton operSettings = (JNaviButton) view.findViewById(R.id.account_profile_settings);
        operSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, ACCOUNT_SETTINGS_INTENT);
            }
        });
        JNaviButton operUpdate = (JNaviButton) view.findViewById(R.id.account_profile_update);
        operUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateVersion();
            }
        });
        // The flag and first refresh come after every field is bound, because updatePanelDisplay
        // dereferences them; checkMinVersion then shows a dialog only when the local version is
        // below the server minimum.
        viewReady = true;
        updatePanelDisplay();
        checkMinVersion();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (view != null)
        {
            // Detaching is needed because onCreateView hands back this same view, and a view that
            // still has a parent cannot be added to a new container.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) parentViewGroup.removeView(view);
        }
    }

    /**
     * Reports whether onCreateView has bound the views, so code outside the fragment knows
     * updatePanelDisplay can run.
     */
    public boolean checkViewReady()
    {
        return viewReady;
    }

    public void updatePanelDisplay()
    {
        // An ID above zero counts as signed in; zero or a negative ID shows the login panel and
        // the cover over the menu entries.
        int id = account.getID();
        panelInfo.setVisibility(id > 0 ? View.VISIBLE : View.GONE);
        panelLogin.setVisibility(id > 0 ? View.GONE : View.VISIBLE);
        panelMenusCover.setVisibility(id > 0 ? View.GONE : View.VISIBLE);
        if (id > 0)
        {
            // Falls back to the first element of the auth info pair when the nickname is empty.
            tvPanelInfoName.setText(account.getNickname().length() == 0 ? account.getAuthInfo().first : account.getNickname());
            ivPanelInfoGender.setVisibility(View.GONE);
            // Picks between two label strings depending on whether the second element of the
            // contact info is non-empty.
            tvEmailLabel.setText(account.getContactInfo().second.length() > 0 ? getString(R.string.account_profile_email) : getString(R.string.account_profile_email_no));
            if (account.getAvatar().length() > 0)
            {
                // The stored avatar value, set after an upload in the form cat/image_key, is
                // turned into a thumbnail URL before loading; an empty value shows the bundled
                // default picture.
                String url = HttpRequestHelper.genImageThumbURL(getActivity(), account.getAvatar());
                ImageLoader.getInstance().displayImage(url, ivPanelInfoPhoto);
            } else
            {
                ivPanelInfoPhoto.setImageResource(R.mipmap.default_user);
            }
        }
    }

    private void updatePhoto()
    {
        // Seconds since the epoch name the file, so two picks within the same second reuse one
        // name.
        long timestamp = System.currentTimeMillis() / 1000;
        photoFile = new File(Environment.getExternalStorageDirectory(), timestamp + ".png");
        try
        {
            // If the file cannot be created, the picker is never opened and the tap has no visible
            // effect.
            photoFile.createNewFile();
        } catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        // Asks for a 1:1 crop scaled to 512 by 512 and written as PNG into photoFile; pickers that
        // honour these extras fill the file, and the others return only a content address, which
        // onActivityResult handles.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 512);
        i.putExtra("outputY", 512);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        i.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(i, ACCOUNT_PHOTO_INTENT);
    }

    public void uploadPhoto()
    {
        // cat is sent as profile; the reply's own cat and image_key fields later form the saved
        // avatar key.
        Map<String, Object> data = new HashMap<>();
        data.put("cat", "profile");
        String url = HttpRequestHelper.genURL(getActivity(), R.string.api_account_profile_upload);
        Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);
        // The identifier API_upload_avatar routes the reply to the first case of
        // onJHttpRequestSuccess; this call passes an empty last argument, whereas the
        // user-triggered version check passes msg_request.
        JHttpPostRequest request = new JHttpPostRequest(getActivity(), this, "API_upload_avatar", url, params, "");
        // Attaches the file under the form field imagefile, with whatever content photoFile holds
        // at this point.
        request.addFile("imagefile", photoFile);
        request.execute(TTApplication.getInstance());
    }

    //
    // @ Version Check
    //
    private void updateVersion()
    {
        // User-triggered check: it uses the same endpoint as checkMinVersion, but its identifier
        // leads to a dialog in every outcome.
        String url = HttpRequestHelper.getRootFile(getActivity()) + getString(R.string.api_update_version);
        JHttpStaticRequest request = new JHttpStaticRequest(getActivity(), this, "API_version_check", url, new HashMap<String, String>(), getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void checkMinVersion()
    {
        // Startup check: its identifier leads only to the forced-update dialog, and only when the
        // local version is below the minimum.
        String url = HttpRequestHelper.getRootFile(getActivity()) + getString(R.string.api_update_version);
        JHttpStaticRequest request = new JHttpStaticRequest(getActivity(), this, "API_version_force", url, new HashMap<String, String>(), "");
        request.execute(TTApplication.getInstance());
    }

    /**
     * Returns -1, 0 or 1 for two dotted versions, padding the shorter one with zero parts: "2"
     * equals "2.0", and "2" is below "2.0.1" because the third parts compare as 0 and 1.
     * Integer.parseInt accepts a leading minus, so "-1000" parses as -1000.
     */
    private static int compareVersions(String a, String b)
    {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++)
        {
            int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // These three screens can change who is signed in, so a successful result redraws the
        // panels and a cancelled one leaves them as they were.
        if (requestCode == ACCOUNT_LOGIN_INTENT ||
                requestCode == ACCOUNT_REGISTER_INTENT ||
                requestCode == ACCOUNT_SETTINGS_INTENT)
        {
            if (resultCode == Activity.RESULT_OK) updatePanelDisplay();
        }
        if (requestCode == ACCOUNT_PHOTO_INTENT)
        {
            // A cancelled pick, or a result that carries no intent, uploads nothing.
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // A picker that ignores the crop extras leaves the file empty and returns only the
                // picked image's address, so that image is written into the file.
                if (photoFile.length() == 0 && data.getData() != null) {
                    Tool.savePickedImage(getActivity(), data.getData(), photoFile, 512);
                }
                // Reached for every successful result that carries an intent, whether the crop or
                // the copy filled the file.
                uploadPhoto();
            }
        }
    }

    private void forceToUpdateVersion()
    {
        // The dialog cannot be dismissed without a button, and both buttons finish the host
        // activity, so from this dialog the app cannot go on below the minimum version.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.system_version_force));
        adb.setPositiveButton(getString(R.string.system_version_download), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                // Opens the app_url string in a browser, then finishes the activity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
                startActivity(browserIntent);
                getActivity().finish();
            }
        });
        adb.setNegativeButton(getString(R.string.system_version_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                getActivity().finish();
            }
        });
        adb.setCancelable(false);
        adb.show();
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        switch (identifier)
        {
            case "API_upload_avatar":
                // The avatar key is built as cat/image_key from the reply; missing fields leave
                // empty parts, for example just "/" when both are absent.
                JSimpleJSONObject image = new JSimpleJSONObject(result.toString());
                String pic = image.getString("cat", "") + "/" + image.getString("image_key", "");
                account.setAvatar(pic);
                // The redraw loads the new avatar from the key just saved.
                updatePanelDisplay();
                String message = getString(R.string.msg_api_account_upload_0);
                JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                break;
            case "API_version_check":
            case "API_version_force":
                // Only the android object of the reply is read.
                JSimpleJSONObject androidInfo = new JSimpleJSONObject(result.toString()).getJSONObject("android");
                // A missing min_version becomes "-1000": local "3.2" compares 3 against -1000 and
                // is not below it, so no forced update. A missing current_version becomes "1000":
                // 3 is below 1000, so the optional update dialog appears.
                String min = androidInfo.getString("min_version", "-1000");
                String cur = androidInfo.getString("current_version", "1000");
                // Versions compare part by part as integers, so "1.10" orders above "1.9" and a
                // part that is not a number throws here.
                String local = getString(R.string.app_version);
                if (identifier.equals("API_version_force"))
                {
                    // The startup check ignores current_version entirely.
                    if (compareVersions(local, min) < 0) forceToUpdateVersion();
                } else
                {
                    // Three outcomes, checked in order: below the minimum forces the update, below
                    // the current version offers an optional download, and otherwise a dialog says
                    // the app is up to date.
                    if (compareVersions(local, min) < 0)
                    {
                        forceToUpdateVersion();
                    } else if (compareVersions(local, cur) < 0)
                    {
                        // The message puts the local version and the server's current version on
                        // separate lines.
                        String msg = getString(R.string.system_version_curr) + local + "\n" +
                                getString(R.string.system_version_latest) + cur;
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(getString(R.string.app_name)).setMessage(msg);
                        adb.setPositiveButton(getString(R.string.system_version_download), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i)
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
                                startActivity(browserIntent);
                            }
                        });
                        // The cancel button adds nothing beyond the dialog's own dismissal on a
                        // button press.
                        adb.setNegativeButton(getString(R.string.system_version_cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i)
                            {
                            }
                        });
                        adb.show();
                    } else
                    {
                        // The up-to-date notice has no buttons and stays cancelable.
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.system_version_latest_hint));
                        adb.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
        // The error text comes from the shared helper; when it is empty, no toast is shown.
        String msg = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
        if (msg.length() > 0) JToast.customize(getActivity(), msg, R.mipmap.icon_toast, JToast.JTYPE_1000);
    }
}
