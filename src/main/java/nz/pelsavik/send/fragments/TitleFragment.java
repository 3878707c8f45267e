/*
 * Launch screen fragment with two image buttons. Send starts whichever activity class
 * Send.PairPickerClass holds, and receive starts ReceiveActivity. Both intents are built once each
 * time the view is created.
 */
package nz.pelsavik.send.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import nz.pelsavik.send.R;
import nz.pelsavik.send.Send;
import nz.pelsavik.send.activities.ReceiveActivity;

public class TitleFragment extends SherlockFragment {

    private Intent send_intent, receive_intent;

    public static TitleFragment newInstance() {
        TitleFragment title = new TitleFragment();
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void onMenuClick() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the returned view becomes the fragment's root.
        View view = inflater.inflate(R.layout.launch_pad, null);

        ImageButton s_button = (ImageButton) view.findViewById(R.id.button_send);
        // The send target class is read from a static field on Send at view creation, so changing
        // that field only takes effect on the next onCreateView.
        send_intent = new Intent(getSherlockActivity().getApplicationContext(), Send.PairPickerClass);
        s_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                startActivity(send_intent);
            }
        });

        ImageButton r_button = (ImageButton) view.findViewById(R.id.button_receive);
        receive_intent = new Intent(getSherlockActivity(), ReceiveActivity.class);
        r_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                startActivity(receive_intent);
            }
        });

        // Lets this fragment take part in the host activity's options menu.
        setHasOptionsMenu(true);

        return view;
    }
}
