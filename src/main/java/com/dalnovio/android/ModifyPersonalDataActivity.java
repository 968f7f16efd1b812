/*
 * Edits the signed-in user's nickname, gender and avatar, starting from values kept in shared
 * preferences under "nickName", "gender" and "avatar". Nickname and gender are sent together by
 * editUserInfo. The avatar goes its own way: a bottom dialog opens the album or camera picker, and
 * the cropped image is handed to uploadAvatar and sent as a multipart file. Both requests handle
 * the reply the same way. On code 0 the three values returned by the server are written back to
 * preferences and the screen closes; any other code shows a failure toast and keeps the screen
 * open.
 */
package com.dalnovio.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.dalnovio.android.dialog.DialogTools;
import com.dalnovio.android.net.MyCallBack;
import com.dalnovio.android.net.NetHelper;
import com.dalnovio.android.net.model.UserInfoModel;
import com.dalnovio.android.net.module.PersonalDataModule;
import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.GlideEngine;
import com.dalnovio.android.utils.UIUtil;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ModifyPersonalDataActivity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {


    private ImageView imgAvatar;
    private EditText tvNickname;
    private RadioGroup radioGroup;
    private RadioButton radioWoman, radioman;
    private RelativeLayout relativeAvatar;

    /**
     * Holds the text last read from the field; it is refreshed from the EditText only when
     * editUserInfo runs.
     */
    private String nickname;
    /**
     * Kept in step with the radio group by onCheckedChanged and sent as it is together with the
     * nickname.
     */
    private int gender;//1: man, 2: woman
       
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_personal_data);
        setTitle(getString(R.string.personalData));
        // The avatar is drawn in a 48dp square, converted to pixels once and used for both width
        // and height.
        int wh = UIUtil.dip2px(48);
        imgAvatar=findViewById(R.id.imgAvatar);
        tvNickname=findViewById(R.id.tvNickname);
        radioGroup=findViewById(R.id.radioGroup);
        // The listener is set before the buttons are checked below, so checking one here also runs
        // onCheckedChanged and sets gender to match the checked button.
        radioGroup.setOnCheckedChangeListener(this);
        radioWoman=findViewById(R.id.radioWoman);
        radioman=findViewById(R.id.radioMan);
        relativeAvatar=findViewById(R.id.relativeAvatar);
        relativeAvatar.setOnClickListener(this);

        nickname= AndroidUtil.getSPString("nickName");
        tvNickname.setText(nickname);
        gender=AndroidUtil.getSPInt("gender");
        // Any stored value other than 1 checks the woman button, so gender becomes 2 through the
        // listener; e.g. a stored 0 is later sent as 2 unless the user picks otherwise.
        if(gender==1){
           radioman.setChecked(true);
        }else if(gender ==2){
            radioWoman.setChecked(true);
        }else{
            radioWoman.setChecked(true);
        }
        // An absent avatar yields an empty string, which is passed on to the circular image helper
        // as it is.
        String avatar=AndroidUtil.getSharedPreferences().getString("avatar","");
        AndroidUtil.setAvatarImageViewCircle(getActivity(),imgAvatar,avatar, wh, wh);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // IDs other than the two buttons leave gender unchanged.
        switch (checkedId){
            case R.id.radioMan:
                gender=1;
                break;
            case R.id.radioWoman:
                gender=2;
                break;
        }
    }

    public void editUserInfo(View view) {
        // An empty field stops here with a toast; whitespace-only text is not empty and is sent.
        nickname=tvNickname.getText().toString();
        if(nickname.isEmpty()){
            UIUtil.showToast(getString(R.string.input_nickname));
            return;
        }
        // The progress dialog is dismissed in both callbacks, so it does not stay up after a
        // network failure.
        showProgressDialog();
        NetHelper.getInstance().getNetModule(PersonalDataModule.class).editUserInfo(nickname,gender).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                UserInfoModel model = response.getInstance(UserInfoModel.class);
                // Code 0 is success; the stored values come from the server reply, not from the
                // fields, so preferences hold what the server accepted.
                if(model.getCode()==0){
                    AndroidUtil.putString("nickName",model.getDatas().getNickName());
                    AndroidUtil.putInt("gender",model.getDatas().getGender());
                    AndroidUtil.putString("avatar",model.getDatas().getAvatarUrl());
                    UIUtil.showToast(getString(R.string.modification_success));
                    finish();
                }else{
                    UIUtil.showToast(getString(R.string.modification_failed));
                }
            }

            @Override
            public void onMyFailure(Throwable t) {
                // A transport failure only hides the dialog; no toast is shown and the screen
                // stays open.
                dismissProgressDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the avatar row is handled; other clicked views fall through.
        switch (view.getId()){
            case R.id.relativeAvatar:
                initTakePhotoDialog();
                break;
        }

    }

    private void initTakePhotoDialog() {
        DialogTools dialog = new DialogTools();
        // The dialog is shown first so its view exists before the three options are looked up in
        // it.
        dialog.ShowDialog(this, R.layout.dialog_take_photo, Gravity.BOTTOM);
        View view = dialog.getDialogView();
        TextView tvAlbum = view.findViewById(R.id.tvAlbum);
        TextView tvPhotograph = view.findViewById(R.id.tvPhotograph);

        tvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is started before the dialog is dismissed; each of the three options
                // closes the dialog.
                openAlbum();
                dialog.getDialog().dismiss();
            }
        });

        tvPhotograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                photograph();
                dialog.getDialog().dismiss();
            }
        });

        dialog.getDialogView().findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.getDialog().dismiss();
            }
        });

    }

    private void openAlbum() {
        // Picks a single image from the gallery and crops it to a 1:1 square with a circular guide
        // and free-style crop, saved at quality 50; the cropped file, not the original, is
        // uploaded. Cancelling does nothing.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isEnableCrop(true)
                .cutOutQuality(50)
                .withAspectRatio(1, 1)
                .hideBottomControls(true)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(true)
                .loadImageEngine(GlideEngine.createGlideEngine())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        File f = new File(result.get(0).getCutPath());
                        uploadAvatar(f);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

    }

    private void photograph() {
        // Same crop settings as openAlbum, but the image comes from the camera.
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isEnableCrop(true)
                .withAspectRatio(1, 1)
                .hideBottomControls(true)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(true)
                .cutOutQuality(50)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // getCutPath gives the cropped image's path, since crop is enabled.
                        File f = new File(result.get(0).getCutPath());
                        uploadAvatar(f);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void uploadAvatar(File f) {
        showProgressDialog();
        // Sent as a raw byte stream in the multipart form field "file", with the file's own name.
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("application/octet-stream"), f);
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", f.getName(), requestFile);
        NetHelper.getInstance().getNetModule(PersonalDataModule.class).uploadAvatar(body).enqueue(new MyCallBack<String>(TAG) {
            @Override
            public void onMyResponse(MyResponse<String> response) {
                dismissProgressDialog();
                UserInfoModel model = response.getInstance(UserInfoModel.class);
                // Besides the avatar URL, the nickname and gender from the reply overwrite the
                // stored ones, and the screen closes even though only the picture changed.
                if(model.getCode() ==0){
                    AndroidUtil.putString("nickName",model.getDatas().getNickName());
                    AndroidUtil.putInt("gender",model.getDatas().getGender());
                    AndroidUtil.putString("avatar",model.getDatas().getAvatarUrl());
                    UIUtil.showToast(getString(R.string.portrait_uploaded_successfully));
                    finish();
                }else{
                    UIUtil.showToast(getString(R.string.failed_to_upload_Avatar));
                }

            }

            @Override
            public void onMyFailure(Throwable t) {
                dismissProgressDialog();
            }
        });
    }
}
