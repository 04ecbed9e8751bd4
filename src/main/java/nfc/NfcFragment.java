package nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.AppLog;

/**
 * Reads NFC cards for the screen it is placed in (R.id.NFCfragment) and hands each card number
 * to that screen, which implements {@link NfcListener}.
 * <p>
 * While the fragment is resumed the NFC adapter runs in reader mode for the host Activity, so a
 * card held to the device reaches this fragment and not the system's tag dispatch. The fragment
 * shows a one-line hint (the text given to the constructor, or a default one).
 */
public class NfcFragment extends Fragment implements NfcAdapter.ReaderCallback {
    private static final String TAG = "NfcFragment";
    private static final String ARG_HINT = "hint";
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    private NfcAdapter nfcAdapter;

    /** Used by the framework when it restores the fragment; the host is the attached Activity. */
    public NfcFragment() {
    }

    public NfcFragment(Activity host) {
        this(host, null);
    }

    /** hint is shown in the fragment's bar (null for the default hint). */
    public NfcFragment(Activity host, String hint) {
        Bundle args = new Bundle();
        args.putString(ARG_HINT, hint);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView hintView = new TextView(inflater.getContext());
        String hint = getArguments() != null ? getArguments().getString(ARG_HINT) : null;
        hintView.setText(hint != null ? hint : "請將卡片靠近感應區");
        hintView.setGravity(Gravity.CENTER);
        int padding = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
        hintView.setPadding(padding, padding, padding, padding);
        return hintView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.enableReaderMode(activity, this, READER_FLAGS, null);
        }
    }

    @Override
    public void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(getActivity());
        }
        super.onPause();
    }

    /** Called by the NFC service on its own thread for each card held to the device. */
    @Override
    public void onTagDiscovered(Tag tag) {
        final Activity activity = getActivity();
        if (activity == null || tag == null || tag.getId() == null) {
            return;
        }
        final String number = cardNumber(tag.getId());
        AppLog.log(TAG, "card = " + number);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    ((NfcListener) activity).onBarcodeScanned(number);
                }
            }
        });
    }

    /**
     * The card number of a tag id as the card readers at the school gates type it: the id bytes
     * read least significant first, as an unsigned decimal of at least ten digits (the id 04 A2 1B
     * 3C gives "1008443908").
     */
    static String cardNumber(byte[] id) {
        java.math.BigInteger value = java.math.BigInteger.ZERO;
        for (int i = id.length - 1; i >= 0; i--) {
            value = value.shiftLeft(8).add(java.math.BigInteger.valueOf(id[i] & 0xff));
        }
        String digits = value.toString();
        StringBuilder padded = new StringBuilder();
        for (int i = digits.length(); i < 10; i++) {
            padded.append('0');
        }
        return padded.append(digits).toString();
    }
}
