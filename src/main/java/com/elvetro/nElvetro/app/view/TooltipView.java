/*
 * Builds a tooltip popup. The constructor creates a PopupWindow, inflates its content layout and
 * keeps the arrow and text views, and a Handler dismisses the window when it receives message 100.
 */
package com.elvetro.nElvetro.app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvetro.nElvetro.R;

/**
 * This class is used to show a tooltip in a popup window.
 */
public class TooltipView {

    // dismisses the tooltip when message 100 arrives
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // process incoming messages here

            switch (msg.what) {
                case 100:
                    // The guard lets a late or repeated message 100 arrive after the window is
                    // gone or already hidden without calling dismiss on it.
                    if (tipWindow != null && tipWindow.isShowing())
                        tipWindow.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    private PopupWindow tipWindow;
    private View contentView;
    private TextView toolTipText;
    private ImageView arrow;
    private Context context;
    /**
     * The field's no-argument Handler is bound to the looper of the thread that constructs this
     * object, so handleMessage runs on that thread.
     */
    public TooltipView(Context c) {
        // Inflate the content of the popup
        this.context = c;

        tipWindow = new PopupWindow(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent, so it is not attached to any view here.
        contentView = inflater.inflate(R.layout.tooltip_layout, null);
        arrow = (ImageView) contentView.findViewById(R.id.tooltip_nav_up);
        toolTipText = (TextView) contentView.findViewById(R.id.tooltip_text);
    }


}
