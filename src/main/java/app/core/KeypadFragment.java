/*
 * Numeric keypad that forwards each key tap on its own to a ListCallback listener: a digit key
 * sends its digit as a string through onSelect, the clear key calls onClear and the backspace
 * image calls onClose. The listener comes from the Context passed to the second constructor or, if
 * still unset, from the host in onAttach when that host implements ListCallback. onCreateView
 * inflates pub_numkeyboard and wires all twelve keys. The fragment keeps no entered text itself.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class KeypadFragment extends Fragment {

    /**
     * View references are filled in onCreateView and stay null until the view is created.
     */
    private AlleTextView digit0Button;
    private AlleTextView digit1Button;
    private AlleTextView digit2Button;
    private AlleTextView digit3Button;
    private AlleTextView digit4Button;
    private AlleTextView digit5Button;
    private AlleTextView digit6Button;
    private AlleTextView digit7Button;
    private AlleTextView digit8Button;
    private AlleTextView digit9Button;
    private AlleTextView clearButton;
    private ImageView backspaceButton;
    /**
     * Must be non-null before any key is tapped, since the click handlers call it without a check;
     * it stays null if neither the constructor nor the host supplies a ListCallback.
     */
    private ListCallback listener;

    /**
     * Leaves the listener null until onAttach takes it from a host that implements ListCallback.
     */
    public KeypadFragment() {
    }

    /**
     * The cast runs at once, so a context that does not implement ListCallback throws
     * ClassCastException here.
     */
    public KeypadFragment(Context context) {
        listener = (ListCallback) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given to the constructor is kept rather than replaced by the host. When the
        // framework recreates the fragment through the no-arg constructor, the host is the only
        // source.
        if (listener == null && context instanceof ListCallback) {
            listener = (ListCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.pub_numkeyboard, container, false);
        // Each id must exist in pub_numkeyboard; a missing one makes findViewById return null, and
        // the matching setOnClickListener call below then throws.
        digit0Button = view.findViewById(R.id.num0);
        digit1Button = view.findViewById(R.id.num1);
        digit2Button = view.findViewById(R.id.num2);
        digit3Button = view.findViewById(R.id.num3);
        digit4Button = view.findViewById(R.id.num4);
        digit5Button = view.findViewById(R.id.num5);
        digit6Button = view.findViewById(R.id.num6);
        digit7Button = view.findViewById(R.id.num7);
        digit8Button = view.findViewById(R.id.num8);
        digit9Button = view.findViewById(R.id.num9);
        clearButton = view.findViewById(R.id.clear);
        backspaceButton = view.findViewById(R.id.backspace);

        // Digit keys only emit single characters. For example, tapping num7 then num3 gives
        // onSelect("7") then onSelect("3"), and joining them is left to the listener.
        digit0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("0");
            }
        });

        digit1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("1");
            }
        });

        digit2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("2");
            }
        });

        digit3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("3");
            }
        });

        digit4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("4");
            }
        });

        digit5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("5");
            }
        });

        digit6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("6");
            }
        });

        digit7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("7");
            }
        });

        digit8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("8");
            }
        });

        digit9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect("9");
            }
        });

        // Clear is reported through onClear.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClear();
            }
        });

        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });

        return view;
    }
}
