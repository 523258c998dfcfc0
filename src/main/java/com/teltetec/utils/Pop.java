/*
 * Static UI helpers for short messages. A single Toast is reused and its text is swapped on each
 * call. A plain system alert has one button that only closes it. Confirm boxes are built from the
 * message_box layout inside a themed Dialog; they call the caller's listener and then dismiss on
 * OK, and only dismiss on cancel.
 */
package com.teltetec.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetec.aswear.R;
import com.teltetec.view.RoundTextView;

public class Pop {

	/**
	 * Shared across calls, so a new message replaces the text of the toast instead of queueing
	 * another; it keeps the Context it was first created with.
	 */
	static Toast toast = null;
	
	public static void popToast(Context context, String pop) {
		if (toast == null)
			toast = Toast.makeText(context, pop, Toast.LENGTH_LONG);
		else
			toast.setText(pop);
		toast.show();
	}
	
	public static void showAlert(Context context, String string) {
		new AlertDialog.Builder(context)
		.setTitle("提示")
		.setMessage(string)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				
			}
		}).show();
	}
	
	public static void showAlert(Context context, String message, View.OnClickListener onOkListener) {
		// Inflated without a parent and attached by showDialog; the ok and cancel views get their
		// listeners after the dialog is already showing.
		final View layout = LayoutInflater.from(context).inflate(R.layout.message_box, null);
		TextView message_text = (TextView)layout.findViewById(R.id.messageText);
		message_text.setText(message);
		final Dialog alertDialog = showDialog(context, layout, true);
		layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkListener.onClick(v);
				alertDialog.dismiss();
			}
		});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
	}
	
	public static void showAlert(Context context, String message, String okText, String cancelText, View.OnClickListener onOkListener) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.message_box, null);
		TextView message_text = (TextView)layout.findViewById(R.id.messageText);
		message_text.setText(message);
		RoundTextView ok = (RoundTextView)layout.findViewById(R.id.ok);
		RoundTextView cancel = (RoundTextView)layout.findViewById(R.id.cancel);
		ok.setText(okText);
		cancel.setText(cancelText);
		final Dialog alertDialog = showDialog(context, layout, true);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkListener.onClick(v);
				alertDialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		
	}
	
	public static Dialog showDialog(Context context, View ContentView, boolean cancelable) {
		Dialog dialog = new Dialog(context, R.style.Theme_Dialog);  
		dialog.setCancelable(cancelable);
		// Shown before the content view is set; callers receive the visible dialog and keep it to
		// dismiss it.
		dialog.show();
		dialog.setContentView(ContentView); 
        return dialog;
	}
	
}
