/*
 * A dialog fragment that inflates the exit layout and wires its two buttons, then in onStart moves
 * its window to the bottom edge and stretches it to full width. Both buttons dismiss the sheet,
 * and confirm also finishes the host activity.
 */
package com.lordavia.commonui.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lordavia.commonui.R;

/**
 * The exit sheet at the bottom of the screen: confirming finishes the activity, and with it the
 * app; cancelling only closes the sheet.
 */
public class BottomExitDialogFragment extends DialogFragment {

    public static BottomExitDialogFragment newInstance() {
        return new BottomExitDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottom_exit, container, false);
        view.findViewById(R.id.btn_exit_confirm).setOnClickListener(v -> {
            dismiss();
            requireActivity().finish();
        });
        view.findViewById(R.id.btn_exit_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Styled in onStart, once the dialog has been created. A fragment shown embedded rather
        // than as a dialog has no dialog and keeps its layout.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            // Full screen width, with the height fitting the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
