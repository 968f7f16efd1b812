/*
 * Shows the user's profile summary and routes to editors for the password, phone, email and
 * personal data. The avatar and the bound-state labels are read from stored preferences in
 * onResume rather than onCreate. They therefore refresh whenever the user returns from one of the
 * editing screens. Password, phone and email changes all go to one verification screen, which
 * tells them apart by the changeType extra.
 */
package com.dalnovio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovio.android.utils.AndroidUtil;
import com.dalnovio.android.utils.UIUtil;

public class DataActivity extends BaseAppCompatActivity {
    private ImageView imgAvatar;
    private TextView tvSecureMobilePhone;
    private TextView tvSecureMailbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);
        setTitle(getString(R.string.data));
        imgAvatar = findViewById(R.id.imgAvatar);
        tvSecureMailbox = findViewById(R.id.tvSecureMailbox);
        tvSecureMobilePhone = findViewById(R.id.tvSecureMobilePhone);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar is drawn as a circle, 48dp square, with dip2px converting that size to
        // pixels.
        int avatarSize = UIUtil.dip2px(48);
        AndroidUtil.setAvatarImageViewCircle(getActivity(),
                imgAvatar, AndroidUtil.getSPString("avatar"), avatarSize, avatarSize);
        String phone = AndroidUtil.getSPString("phone");
        String email = AndroidUtil.getSPString("email");
        // An empty stored value means nothing is bound, so the unbound label is shown. Any stored
        // value shows the modify label instead.
        if (phone.isEmpty()) {
            tvSecureMobilePhone.setText(getString(R.string.Unbound));
        } else {
            tvSecureMobilePhone.setText(getString(R.string.modify));
        }
        if (email.isEmpty()) {
            tvSecureMailbox.setText(getString(R.string.Unbound));
        } else {
            tvSecureMailbox.setText(getString(R.string.modify));
        }
    }

    public void skipSecurityVerification(View view) {
        // The changeType values used in this class are "password", "email" and "phone". All three
        // open the same activity.
        startActivity(new Intent(this, ModifySecurityPhoneActivity.class).putExtra("changeType", "password"));

    }

    public void skipBindMailboxActivity(View view) {
        // With no stored email, the user binds a first address. Once an address exists, changing
        // it goes through verification with changeType "email".
        if (AndroidUtil.getSPString("email").isEmpty()) {
            startActivity(new Intent(this, BindMailboxActivity.class));
        } else {
            startActivity(new Intent(this, ModifySecurityPhoneActivity.class).putExtra("changeType", "email"));
        }

    }

    public void skipModifySecurityPhoneActivity(View view) {
        startActivity(new Intent(this, ModifySecurityPhoneActivity.class).putExtra("changeType", "phone"));

    }
    public void skipModifyPersonalData(View view) {
        startActivity(new Intent(this, ModifyPersonalDataActivity.class));
    }


}
