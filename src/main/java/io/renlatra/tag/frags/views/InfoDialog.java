/*
 * Builds a near-full-width, dimmed dialog from string arguments and reports the user's choice
 * through static fields in AppUtils. Each factory fills a Bundle, and onCreateDialog chooses the
 * layout from which keys are present. An input hint shows the text field, the list flag swaps the
 * message for a scrollable list, and a second positive label shows a third button. Each click
 * handler dismisses the dialog, runs its matching callback (onPositive, onPositive2, onNegative or
 * onItemPicked) and then sets all four callbacks to null, so one set of callbacks serves one
 * dialog.
 */
package io.renlatra.tag.frags.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.R;

import org.json.JSONArray;

/**
 * Dialog with four layouts: plain message, a message with a second confirm button, a text input,
 * and a pick list. Results go out through static AppUtils fields. Callers put the callbacks in
 * AppUtils.onPositive, onNegative, onItemPicked and onPositive2 before showing it.
 */
public class InfoDialog extends DialogFragment {
    /**
     * Parsed list entries; each row's position in this array is what ends up in
     * AppUtils.pickedIndex.
     */
    JSONArray items;

    /**
     * Message dialog; a null button label hides that button.
     */
    public static final InfoDialog newInstance(String title, String msg, String btnYes, String btnNo) {

        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("negativeBtn", btnNo);
        // onCreateDialog reads these same key names to label the buttons.
        args.putString("positiveBtn", btnYes);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Adds a second confirm button, which runs onPositive2 instead of onPositive.
     */
    public static final InfoDialog newInstance(String title, String msg, String btnYes, String btnYes2, String btnNo) {

        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("negativeBtn", btnNo);
        args.putString("positiveBtn", btnYes);
        // The presence of positive2Btn alone makes onCreateDialog show the third button.
        args.putString("positive2Btn", btnYes2);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Text input dialog; type "email", "phone" or "number" selects the keyboard, and any other
     * value leaves the input type unchanged.
     */
    public static final InfoDialog newInputInstance(String title, String msg, String btnYes, String btnNo, String inputHint, String inputVal, String type) {

        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("msg", msg);
        args.putString("negativeBtn", btnNo);
        args.putString("positiveBtn", btnYes);
        args.putString("inputHint", inputHint);
        args.putString("inputVal", inputVal);
        args.putString("type", type);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * List dialog; items is a JSON array string of labels, and their order is the index reported
     * to onItemPicked. Only the presence of the isList key is checked, not its value.
     */
    public static final InfoDialog newListInstance(String title, String btnYes, String btnNo, String items, boolean showList) {

        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle(2);
        args.putString("title", title);
        args.putString("arr", items);
        args.putString("negativeBtn", btnNo);
        args.putString("positiveBtn", btnYes);
        args.putString("isList", "Yes");
        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, title-less theme leaves only the inflated layout over the dialog_bg
        // drawable.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);
        TextView tvTitle = (TextView) root.findViewById(R.id.info_title);
        tvTitle.setText(getArguments().getString("title"));
        TextView tvMsg = (TextView) root.findViewById(R.id.info_msg);
        tvMsg.setText(getArguments().getString("msg"));
        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_bg));
        dialog.getWindow().setContentView(root);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Width is the screen width minus 60 pixels (a 1080-pixel screen gives 1020), and the
        // height follows the content.
        layoutParams.width = size.x - 60;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Dims the activity behind to 35 percent; this needs the FLAG_DIM_BEHIND flag added below.
        layoutParams.dimAmount = 0.35F;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setAttributes(layoutParams);

        // The hint alone turns on input mode; the current value is filled in only when it is not
        // empty.
        if (getArguments().getString("inputHint") != null) {
            EditText et = (EditText) root.findViewById(R.id.info_input);
            et.setVisibility(View.VISIBLE);
            et.setHint(getArguments().getString("inputHint"));
            String curVal = getArguments().getString("inputVal");
            if (curVal != null && curVal.length() > 0)
                et.setText(curVal);
            String inputType = getArguments().getString("type");
            if (inputType.equals("email"))
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            else if (inputType.equals("phone"))
                et.setInputType(InputType.TYPE_CLASS_PHONE);
            else if (inputType.equals("number"))
                et.setInputType(InputType.TYPE_CLASS_NUMBER);

            // The IME "Go" action works like the confirm button. It stores the text, closes the
            // dialog and runs onPositive. It returns false, so the editor's own handling still
            // runs.
            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        EditText et = (EditText) root.findViewById(R.id.info_input);
                        AppUtils.inputText = et.getVisibility() == View.VISIBLE ? et.getText().toString() : "";
                        dialog.dismiss();
                        if (AppUtils.onPositive != null)
                            try {
                                AppUtils.onPositive.call();
                            } catch (Exception e) {

                            }
                        AppUtils.onItemPicked = null;
                        AppUtils.onPositive = null;
                        AppUtils.onNegative = null;
                        AppUtils.onPositive2 = null;
                    }
                    return false;
                }

            });
        }
        // List mode hides the message, so a msg argument has no effect here.
        if (getArguments().getString("isList") != null) {
            tvMsg.setVisibility(View.GONE);
            ScrollView listContainer = (ScrollView) root.findViewById(R.id.scrollCon);
            listContainer.setVisibility(View.VISIBLE);
            LinearLayout list = (LinearLayout) root.findViewById(R.id.listCon);
            try {
                // If the string does not parse as a JSON array, the catch below leaves the list
                // empty.
                items = new JSONArray(getArguments().getString("arr"));
                for (int i = 0; i < items.length(); i++) {
                    TextView tv = new YTextView(getActivity(), "gill", 4);
                    tv.setTextColor(Color.BLACK);
                    tv.setText(items.getString(i));
                    // Each row is 50 dp tall with 40 dp side margins; padding values not passed
                    // through dpToPx are raw pixels.
                    LinearLayout.LayoutParams linp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(50, getActivity()));
                    tv.setPadding(15, 0, AppUtils.dpToPx(5, getActivity()), 10);
                    linp.gravity = Gravity.CENTER;
                    tv.setGravity(Gravity.CENTER);
                    // The tag holds the row position, and the click handler parses it back into
                    // pickedIndex.
                    tv.setTag(i);
                    linp.setMargins(AppUtils.dpToPx(40, getActivity()), 0, AppUtils.dpToPx(40, getActivity()), 0);
                    tv.setLayoutParams(linp);
                    list.addView(tv);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView selItem = (TextView) v;
                            // pickedText also carries the label, for callers that need the text
                            // rather than the position.
                            AppUtils.pickedText = selItem.getText().toString();
                            // The chosen index is passed through AppUtils.pickedIndex.
                            // onItemPicked reads it when it runs.
                            AppUtils.pickedIndex = Integer.parseInt(selItem.getTag().toString());
                            dialog.dismiss();
                            try {
                                AppUtils.onItemPicked.call();
                            } catch (Exception e) {

                            }
                            // The callbacks are cleared as soon as call() returns, so work that
                            // must outlive this handler has to be posted, as AlertsFragment does.
                            AppUtils.onItemPicked = null;
                            AppUtils.onPositive = null;
                            AppUtils.onNegative = null;
                            AppUtils.onPositive2 = null;
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
        final Button posBtn = (Button) root.findViewById(R.id.positiveBtn);
        Button negBtn = (Button) root.findViewById(R.id.negativeBtn);
        String posStr = getArguments().getString("positiveBtn");
        String posStr2 = getArguments().getString("positive2Btn");
        String negStr = getArguments().getString("negativeBtn");
        // A null positive label hides the button; there is no fallback text.
        if (posStr != null) {
            posBtn.setText(posStr);
            posBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    EditText et = (EditText) root.findViewById(R.id.info_input);
                    // The field is read even outside input mode; a hidden field gives an empty
                    // inputText.
                    AppUtils.inputText = et.getVisibility() == View.VISIBLE ? et.getText().toString() : "";
                    dialog.dismiss();
                    if (AppUtils.onPositive != null)
                        try {
                            AppUtils.onPositive.call();
                        } catch (Exception e) {

                        }
                    AppUtils.onItemPicked = null;
                    AppUtils.onPositive = null;
                    AppUtils.onNegative = null;
                    AppUtils.onPositive2 = null;
                }
            });
        } else
            posBtn.setVisibility(View.GONE);
        // The second confirm button stays hidden unless its label was given, and unlike the first
        // it does not set inputText.
        if (posStr2 != null) {
            Button posBtn2 = (Button) root.findViewById(R.id.positive2Btn);
            posBtn2.setVisibility(View.VISIBLE);
            posBtn2.setText(posStr2);
            posBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    if (AppUtils.onPositive2 != null)
                        try {
                            AppUtils.onPositive2.call();
                        } catch (Exception e) {

                        }
                    AppUtils.onItemPicked = null;
                    AppUtils.onPositive = null;
                    AppUtils.onNegative = null;
                    AppUtils.onPositive2 = null;
                }
            });
        }
        // With no negative label the button is hidden, so nothing in this dialog can run
        // onNegative.
        if (negStr != null) {
            negBtn.setText(negStr);
            negBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                    if (AppUtils.onNegative != null)
                        try {
                            AppUtils.onNegative.call();
                        } catch (Exception e) {

                        }
                    AppUtils.onItemPicked = null;
                    AppUtils.onPositive = null;
                    AppUtils.onNegative = null;
                    AppUtils.onPositive2 = null;
                }
            });
        } else
            negBtn.setVisibility(View.GONE);
        // Outside taps cannot close the dialog. Back still does: DialogFragment applies its own
        // cancelable flag to the dialog, and the key listener below clears the callbacks first.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppUtils.onItemPicked = null;
                AppUtils.onPositive = null;
                AppUtils.onNegative = null;
                AppUtils.onPositive2 = null;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AppUtils.onItemPicked = null;
                AppUtils.onPositive = null;
                AppUtils.onNegative = null;
                AppUtils.onPositive2 = null;
            }
        });
        // Back clears the callbacks but returns false, so the dialog's normal back handling still
        // decides whether it closes.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    AppUtils.onItemPicked = null;
                    AppUtils.onPositive = null;
                    AppUtils.onNegative = null;
                    AppUtils.onPositive2 = null;
                }
                return false;
            }
        });
        return dialog;
    }

}
