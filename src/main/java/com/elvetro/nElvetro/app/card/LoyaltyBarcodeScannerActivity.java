package com.elvetro.nElvetro.app.card;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;

/**
 * Stand-in for the camera barcode scanner (the camera is a device this host has not): a field
 * takes the code the scanner would read. Done posts it on the "loyalty" bus as BarCodeData, as a
 * scan does, and closes the screen.
 */
public class LoyaltyBarcodeScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_barcode_scanner);

        EditText codeView = (EditText) findViewById(R.id.edit_bar_code);
        Button doneButton = (Button) findViewById(R.id.button_done);
        doneButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString("com.elvetro.BAR_CODE_SCANNED_DATA", codeView.getText().toString().trim());
            Elvetro.getApp().getEventBus().event(new Event<>("loyalty", Type.BarCodeData, Status.Success, data));
            finish();
        });
    }
}
