/*
 * A configurable dialog that inflates one confirm-message layout holding a title, a message, an
 * edit field and confirm and cancel buttons. The constructors inflate and bind the views, install
 * a default cancel handler that only dismisses, and then choose whether the message or the edit
 * field is shown. Callers chain the setters, each returning the dialog, to fill texts, hints and
 * button listeners before showing it, and getEditContent reads back the typed input. Clicks
 * wrapped in the inner listener dismiss first and then route by view id to an
 * OnButtonClickListener.
 */
package com.welrevia.light.wight;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsatia.light.R;

public class SocoolDialog extends Dialog {
    public static final int ALERT_SUBJECT = 0;
    public static final int EDITABLE_SUBJECT = 1;
    public static final int PROGRESS_SUBJECT = 2;
    public Button confirmButton;
    public Button concelButton;
    private View dialogView;
    private TextView titleView;
    private EditText editText;
    private TextView msgView;

    public SocoolDialog(Context context) {
        // This dialog shows the message view and closes on an outside touch.
        this(context, R.style.zteDialogTheme, ALERT_SUBJECT);
    }

    /**
     * The subject picks the visible view: ALERT_SUBJECT shows the message, EDITABLE_SUBJECT shows
     * the edit field, and any other value, including PROGRESS_SUBJECT, leaves the layout as
     * inflated. The two-argument constructor runs first, so the views are bound before either
     * initializer touches them.
     */
    public SocoolDialog(Context context, int theme, int subject) {
        this(context, R.style.zteDialogTheme);
        switch (subject) {
            case ALERT_SUBJECT:
                initialAlertSubject();
                break;
            case EDITABLE_SUBJECT:
                initialEditableSubject();
                break;

            default:
                break;
        }
    }

    /**
     * Order matters: the content view must be set and the views looked up before
     * initialCancelListener runs, since it attaches to the cancel button.
     */
    public SocoolDialog(Context context, int theme) {
        super(context, theme);
        dialogView = LayoutInflater.from(context).inflate(R.layout.alertdialog_confirm_msg, null);
        this.setContentView(dialogView);
        initialComponents();
        initialCancelListener();
    }

    /**
     * Gives the cancel button a default handler whose callbacks do nothing, so a click only
     * dismisses the dialog until setCancelButtonListener replaces it.
     */
    private void initialCancelListener() {
        OnButtonClickListener onClickListener = new OnButtonClickListener() {

            @Override
            public void OnConfirmButtonClick() {
                return;
            }

            @Override
            public void OnCancelButtonClick() {
                return;
            }
        };
        View.OnClickListener cancelClickListener = new ZteDialogOnclickListener(onClickListener);
        setCancelButtonListener(cancelClickListener);
    }

    private void initialComponents() {
        titleView = (TextView) dialogView.findViewById(R.id.txt_confirmdialog_title);
        editText = (EditText) dialogView.findViewById(R.id.editgroupname);
        msgView = (TextView) dialogView.findViewById(R.id.txt_confirmmsg);
        confirmButton = (Button) dialogView.findViewById(R.id.alertdialog_btn_confirm);
        concelButton = (Button) dialogView.findViewById(R.id.alertdialog_btn_cancel);
    }

    /**
     * Set The confirm Button's text
     *
     * @param content
     * @return SocoolDialog
     */
    public SocoolDialog setConfirmButtonText(String content) {
        confirmButton.setText(content);

        return this;
    }

    public SocoolDialog setConfirmButtonListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Passing false also hides the cancel button; passing true does not show it again.
     */
    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        if (!flag)
            concelButton.setVisibility(View.GONE);
    }

    /**
     * Set The cancel Button's text; an empty text hides the button
     *
     * @param content
     * @return SocoolDialog
     */
    public SocoolDialog setCancelButtonText(String content) {
        // A non-empty text does not restore visibility, so a button hidden here or by
        // setCancelable(false) stays hidden.
        if (TextUtils.isEmpty(content)) {
            concelButton.setVisibility(View.GONE);
        } else {
            concelButton.setText(content);
        }
        return this;
    }

    public SocoolDialog setCancelButtonListener(View.OnClickListener listener) {
        concelButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Can not edit Prompt The information
     */
    public void initialAlertSubject() {
        msgView.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
        // In this mode a touch outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Editable input hint information
     */
    public void initialEditableSubject() {
        msgView.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
    }

    public SocoolDialog setTitleText(int id) {
        titleView.setText(id);
        return this;
    }

    public SocoolDialog setTitleText(String content) {
        titleView.setText(content);
        return this;
    }

    /**
     * Call When The PROMPT Program
     *
     * @param id
     * @return SocoolDialog
     */
    public SocoolDialog setMsgText(int id) {
        msgView.setText(id);
        return this;
    }

    public SocoolDialog setMsgText(String string) {
        msgView.setText(string);
        return this;
    }

    /**
     * Call When Editable Program
     */
    public String getEditContent() {
        // Surrounding whitespace is removed, so an input of "  name " returns "name" and one of
        // only spaces returns an empty string.
        return editText.getText().toString().trim();
    }

    public String getEditHint() {
        return editText.getHint().toString();
    }

    public SocoolDialog setEditContent(String defaultstring) {
        editText.setText(defaultstring);
        return this;
    }

    public SocoolDialog setEditContent(int id) {
        editText.setText(id);
        return this;
    }

    public SocoolDialog setEditHint(String hint) {
        editText.setHint(hint);
        return this;
    }

    public SocoolDialog setMsgViewVisibility(int flags) {
        msgView.setVisibility(flags);
        return this;
    }

    public SocoolDialog setEditTextVisibility(int flags) {
        editText.setVisibility(flags);
        return this;
    }

    /**
     * Same effect as setConfirmButtonListener, but it does not return the dialog for chaining.
     */
    public void setSureOnClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    /**
     * Wraps an OnButtonClickListener so that any button using it closes the dialog before the
     * callback runs.
     */
    public class ZteDialogOnclickListener implements View.OnClickListener {
        OnButtonClickListener listener;

        public ZteDialogOnclickListener(OnButtonClickListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onClick(View v) {
            // Dismissal happens before the null check, so even a wrapper with no listener closes
            // the dialog.
            dismiss();
            if (listener == null) {
                return;
            }
            // Only the confirm button's id reaches OnConfirmButtonClick; every other view id,
            // including the cancel button's, is treated as a cancel.
            switch (v.getId()) {
                case R.id.alertdialog_btn_confirm:
                    listener.OnConfirmButtonClick();
                    break;
                default:
                    listener.OnCancelButtonClick();
                    break;
            }
        }
    }

    /**
     * Callbacks invoked by ZteDialogOnclickListener after the dialog has already been dismissed.
     */
    public interface OnButtonClickListener {
        void OnConfirmButtonClick();

        void OnCancelButtonClick();
    }

}
