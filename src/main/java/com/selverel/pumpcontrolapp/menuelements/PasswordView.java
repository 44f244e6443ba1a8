/*
 * A menu entry that lets the user type a numeric password and queues it as a write to the device,
 * while showing a password-level text as its subtext. The setters supply the target parameter
 * address, the id to watch, the text table reference and the dialog texts. A click builds the
 * dialog, and both its OK button and its reset link end in dialogConfirmed, which hands the number
 * to MenuActivity.addWriteInterrupt. Incoming device values go through onValueChanged, which
 * enables or disables the entry from the communication state and refreshes the subtext. The entry
 * starts disabled, and only onValueChanged can enable it.
 */
package com.selverel.pumpcontrolapp.menuelements;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selverel.pumpcontrolapp.CustomDialog;
import com.selverel.pumpcontrolapp.MenuActivity;
import com.selverel.pumpcontrolapp.R;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;

import java.util.Locale;

public class PasswordView extends LinkView {
    /**
     * Parameter address that dialogConfirmed writes the password to; both parts stay 0 until
     * setPasswordId is called.
     */
    private short passwordId = 0;
    private byte passwordIdSub = 0;
    /**
     * Only values with this id change the subtext, and textRefValue picks the text table that such
     * a value is looked up in.
     */
    private short passwordLevelId = 0;
    private int textRefValue = 0;
    /**
     * Texts shown in the dialog; they stay null until their setters run.
     */
    private String warningText1 = null;
    private String warningText2 = null;
    private String resetPasswordText = null;
    private String enterPasswordText = null;


    public PasswordView(Context context) {
        super(context);
    }
    public PasswordView(Context context, AttributeSet attrs) { super(context,attrs); }
    public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    // ******************************************************************
    // public accessors for parameters
    // ******************************************************************
    public void setPasswordId(short passwordId, byte passwordIdSub) {
        this.passwordId = passwordId;
        this.passwordIdSub = passwordIdSub;
    }
    public void setPasswordLevelId(short passwordLevelId) { this.passwordLevelId = passwordLevelId; }
    public void setTextRefValue(int textRefValue) { this.textRefValue = textRefValue; }
    public void setWarningText1(String warningText1) { this.warningText1 = warningText1; }
    public void setWarningText2(String warningText2) { this.warningText2 = warningText2; }
    public void setResetPasswordText(String resetPasswordText) { this.resetPasswordText = resetPasswordText; }
    public void setEnterPasswordText(String enterPasswordText) { this.enterPasswordText = enterPasswordText; }



    // ******************************************************************
    // initializes the view
    // ******************************************************************
    @Override
    protected void init(Context context) {
        // Nothing shown here enables the entry again except onValueChanged, so an entry that never
        // receives a value stays unclickable.
        super.init(context);

        // disable the view until BTParams are read
        setEnabled(false);
    }


    // ******************************************************************
    // shows password dialog if button is pressed
    // ******************************************************************
    @Override
    public void onClick(final View view) {

        // create the view to display in the dialog
        View dialogView = View.inflate(getContext(), R.layout.dialog_password, null);
        // These lookups expect dialog_password to contain every id; if one is missing, the setText
        // calls below throw a NullPointerException.
        TextView warningView1 = (TextView)dialogView.findViewById(R.id.txtPasswordWarning1);
        TextView warningView2 = (TextView)dialogView.findViewById(R.id.txtPasswordWarning2);
        final TextView txtResetPassword = (TextView)dialogView.findViewById(R.id.txtResetPassword);
        TextView enterPasswordView = (TextView)dialogView.findViewById(R.id.txtEnterPassword);
        final EditText etPassword = (EditText)dialogView.findViewById(R.id.etPassword);


        // set layout details
        warningView1.setText(warningText1);
        warningView2.setText(warningText2);
        txtResetPassword.setText(resetPasswordText);
        // The reset link gets the rounded button background from the base class createBackground.
        txtResetPassword.setBackgroundDrawable(createBackground(R.drawable.bg_rounded_button));
        // The reset link writes the value 0 through the same path as OK, then disables itself so
        // it cannot be sent again from this dialog.
        txtResetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogConfirmed(0);
                txtResetPassword.setEnabled(false);
            }
        });
        enterPasswordView.setText(enterPasswordText);
        // The prompt text and the field's underline are tinted with the app's primary color so
        // they match the theme.
        enterPasswordView.setTextColor(AppStart.getStaticInstance().getPrimaryColor());
        etPassword.getBackground().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);


        // create custom dialog
        CustomDialog.Builder builder = new CustomDialog.Builder(view.getContext()).setColor(getColor()).setView(dialogView);
        // The OK callback writes only if the text parses as an int: "1234" writes 1234, while "",
        // "12a" or "99999999999" throw NumberFormatException, which is caught, so false is
        // returned and nothing is written.
        builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok").toUpperCase(Locale.getDefault()), new CustomDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(com.selverel.pumpcontrolapp.CustomDialog customDialog) {
                try {
                    int passwd = Integer.parseInt(etPassword.getText().toString());
                    dialogConfirmed(passwd);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // A null callback means Cancel writes nothing.
        builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
        builder.show();
    }



    // ******************************************************************
    // called when user confirms dialog - add the WriteInterrupt
    // ******************************************************************
    private void dialogConfirmed(int passwd) {
        // If the context is not a MenuActivity, the cast throws ClassCastException, which is
        // caught and printed, and nothing is queued.
        try {
            ((MenuActivity) getContext()).addWriteInterrupt(passwordId, passwordIdSub, passwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ******************************************************************
    // this method is called, when a bluetooth value with the specified
    // id was read from the device
    // ******************************************************************
    @Override
    public void onValueChanged(short id, byte idSub, float value) {
        // enable the view only if bit 1 of the comm state is set
        BluetoothParameter btState = AppStart.getStaticInstance().getCommStateBluetoothParameter();
        // This check runs for every incoming value, whatever its id, so the entry follows bit 1 of
        // the comm state; a null state parameter disables it.
        if(btState != null && btState.isBitSet(1)) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }

        // idSub is ignored here, and the float is truncated to an int code: 2.9 looks up code 2 in
        // the textRefValue table.
        if(id == passwordLevelId) {
            setSubtext(AppStart.getStaticInstance().getTextByRefAndCode(textRefValue, (int) value));
        }
    }

    /**
     * Raw data updates are not used by this entry.
     */
    @Override
    public void onDataChanged(short id, byte idSub, byte dataLength, byte[] data, float factor, long rawValue) {
        // do nothing
    }
}
