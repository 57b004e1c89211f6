/*
 * A Builder collects the message, the button texts and the listeners; create inflates the confirm
 * layout into a title-less dialog and binds both buttons the same way. The dialog comes back
 * unshown, so callers must call show. Listeners receive the dialog after it has already been
 * dismissed, so they must not expect it to be on screen.
 */
package com.syvaria.v3.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.syvaria.v3.R;

/**
 * A dialog with a message and OK and Cancel buttons. A button dismisses the dialog, then calls
 * its listener.
 */
public class SyvariaConfirmDialog extends Dialog
{
    public interface IDialogClickListener
    {
        void onClick(Dialog dialog);
    }

    /**
     * Private, so every dialog comes from Builder.create, which sets up the layout.
     */
    private SyvariaConfirmDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private Context mContext;
        private String mContent;
        private String mOkText;
        private String mCancelText;
        private IDialogClickListener mOkListener;
        private IDialogClickListener mCancelListener;

        public Builder(Context context)
        {
            mContext = context;
        }

        public Builder setContent(String content)
        {
            mContent = content;
            return this;
        }

        public Builder setButtonOK(String text, IDialogClickListener listener)
        {
            mOkText = text;
            mOkListener = listener;
            return this;
        }

        public Builder setButtonCancel(String text, IDialogClickListener listener)
        {
            mCancelText = text;
            mCancelListener = listener;
            return this;
        }

        public SyvariaConfirmDialog create()
        {
            SyvariaConfirmDialog dialog = new SyvariaConfirmDialog(mContext);
            // requestWindowFeature must come before setContentView, or the platform throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.v3_layout_confirm_dialog);
            ((TextView) dialog.findViewById(R.id.v3_id_text_alert_info)).setText(mContent);
            // A message or button text that was never set stays null, and a TextView shows null as
            // empty text.
            bindButton(dialog, R.id.v3_id_btn_ok, mOkText, mOkListener);
            bindButton(dialog, R.id.v3_id_btn_cancel, mCancelText, mCancelListener);
            return dialog;
        }

        /**
         * Both buttons always dismiss the dialog; the listener is optional.
         */
        private void bindButton(final Dialog dialog, int id, String text, final IDialogClickListener listener)
        {
            Button button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismissing first means a null listener still closes the dialog, and a
                    // listener can open another dialog without this one remaining on top.
                    dialog.dismiss();
                    if (listener != null)
                        listener.onClick(dialog);
                }
            });
        }
    }
}
