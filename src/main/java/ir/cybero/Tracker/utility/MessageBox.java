package ir.cybero.Tracker.utility;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.cybero.Tracker.Configs;
import ir.cybero.Tracker.R;

public class MessageBox {
    public static Dialog messagebox(int typ, String txt, boolean dialog, boolean cancel) {
        View dialogView = Configs.inflater.inflate(R.layout.dialog_activity, null);
        final Dialog confirm_dialog = new Dialog(Configs.current_activity);
        Button btnok = dialogView.findViewById(R.id.btnokdialog);
        Button btncancel = dialogView.findViewById(R.id.btncanceldialog);
        TextView msg = dialogView.findViewById(R.id.messagedialog);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar2);

        msg.setText(txt);
        confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirm_dialog.setContentView(dialogView);
        if (dialog) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        switch (typ) {
            case 0:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.GONE);


                break;
            case 1:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.GONE);

                break;
            case 2:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            case 3:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();

            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();

            }
        });
        confirm_dialog.setCancelable(cancel);
        return confirm_dialog;
    }




    public static Dialog messagebox(int typ, String txt, boolean dialog, boolean cancel, View.OnClickListener okAction, View.OnClickListener dismisAction) {
        View dialogView = Configs.inflater.inflate(R.layout.dialog_activity, null);
        final Dialog confirm_dialog = new Dialog(Configs.current_activity);
        Button btnok = dialogView.findViewById(R.id.btnokdialog);
        Button btncancel = dialogView.findViewById(R.id.btncanceldialog);
        TextView msg = dialogView.findViewById(R.id.messagedialog);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar2);

        msg.setText(txt);
        confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirm_dialog.setContentView(dialogView);
        if (dialog) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        switch (typ) {
            case 0:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.GONE);


                break;
            case 1:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.GONE);

                break;
            case 2:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            case 3:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }

        if(dismisAction!=null){
            btncancel.setOnClickListener(dismisAction);
        }else {
            btncancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm_dialog.dismiss();

                }
            });
        }

        if(okAction!=null){
            btnok.setOnClickListener(okAction);
        }else {
            btnok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm_dialog.dismiss();

                }
            });
        }


        confirm_dialog.setCancelable(cancel);
        return confirm_dialog;
    }

public static Dialog messagebox(int typ, String txt, boolean dialog, boolean cancel,Click_Listner func) {
        View dialogView = Configs.inflater.inflate(R.layout.dialog_activity, null);
        final Dialog confirm_dialog = new Dialog(Configs.current_activity);
        Button btnok = dialogView.findViewById(R.id.btnokdialog);
        Button btncancel = dialogView.findViewById(R.id.btncanceldialog);
        TextView msg = dialogView.findViewById(R.id.messagedialog);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar2);

        msg.setText(txt);
        confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirm_dialog.setContentView(dialogView);
        if (dialog) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        switch (typ) {
            case 0:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.GONE);


                break;
            case 1:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.GONE);

                break;
            case 2:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            case 3:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();
                func.ok();

            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();
                func.cancel();

            }
        });
        confirm_dialog.setCancelable(cancel);
        return confirm_dialog;
    }

    public static Dialog messagebox(int typ, String txt, boolean dialog, boolean cancel, String okText, String cancelText, Click_Listner func) {
        View dialogView = Configs.inflater.inflate(R.layout.dialog_activity, null);
        final Dialog confirm_dialog = new Dialog(Configs.current_activity);
        Button btnok = dialogView.findViewById(R.id.btnokdialog);
        Button btncancel = dialogView.findViewById(R.id.btncanceldialog);
        TextView msg = dialogView.findViewById(R.id.messagedialog);

        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar2);

        msg.setText(txt);
        confirm_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirm_dialog.setContentView(dialogView);
        btnok.setText(okText);
        btncancel.setText(cancelText);
        if (dialog) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        switch (typ) {
            case 0:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.GONE);


                break;
            case 1:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.GONE);

                break;
            case 2:
                btnok.setVisibility(View.GONE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            case 3:
                btnok.setVisibility(View.VISIBLE);
                btncancel.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();
                func.cancel();

            }
        });
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm_dialog.dismiss();
                func.ok();
            }
        });
        confirm_dialog.setCancelable(cancel);
        return confirm_dialog;
    }
}
