package eu.torrivan.annalisaremote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the shared ErrorLog list and refreshes it when the log posts messages.
 */
public class ErrorLogFragment extends Fragment {
    ErrorLog errorLog;
    ErrorLogAdapter adapter;

    public static ErrorLogFragment newInstance(ErrorLog errorLog) {
        ErrorLogFragment fragment = new ErrorLogFragment();
        fragment.errorLog = errorLog;
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_errorlog, container, false);
    }

    /**
     * Message 7 (entry appended) and 8 (log cleared) both just redraw the list, which reads
     * errorLog.entries directly.
     */
    public Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 7) {
                adapter.notifyDataSetChanged();
            } else if (msg.what == 8) {
                adapter.notifyDataSetChanged();
            }
        }
    };
   
     public void onResume() {
         super.onResume();

         AnnaLisa.currentFragment = this;
         // A screen that the system made anew has no log to show: the log went with its device.
         if (errorLog == null) return;

         // Attach the Adapter and Handler to the UI
         FragmentActivity fa = this.getActivity();
         // The adapter wraps the live entries list, so changes in ErrorLog appear after
         // notifyDataSetChanged.
         adapter = new ErrorLogAdapter(fa.getApplicationContext(), errorLog.entries);
         ListView listView = fa.findViewById(R.id.errorList);
         listView.setAdapter(adapter);

         // Set after the adapter exists, since the handler calls the adapter.
         errorLog.setHandler(errorHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared log outlives this screen; onResume attaches the handler again.
        if (errorLog != null) errorLog.setHandler(null);
    }
}
