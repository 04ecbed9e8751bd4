/*
 * Shows a numeric keypad layout and turns each key press into a call on a KeypadListener. That
 * listener comes either from the constructor argument or from the host context when the fragment
 * attaches. The listener must be set before any key is pressed, because every click handler calls
 * it directly. Digit keys pass their digit as a one-character string to onDigitEntered. The other
 * keys call their own no-argument callbacks, so what they mean is decided entirely by the
 * listener.
 */
package app.gradebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class NumKeypadFragment extends Fragment {

    private Context appContext;
    /**
     * Receives every key press; it must be non-null by the time a key is clicked, since the click
     * handlers call it without a check.
     */
    private KeypadListener keypadListener;

    /**
     * With this constructor both fields are taken from the host context in onAttach, which
     * must implement KeypadListener.
     */
    public NumKeypadFragment() {}

    /**
     * Casts the given context to KeypadListener, so a context that does not implement it fails
     * here with a ClassCastException rather than on a later click.
     */
    public NumKeypadFragment(Context ct) {
        this.appContext = ct;
        this.keypadListener = (KeypadListener) ct;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills the fields only when the constructor left the listener unset, so a listener passed
        // to the constructor takes precedence over the host. A host that is not a KeypadListener
        // leaves both fields unchanged.
        if (keypadListener == null && context instanceof KeypadListener) {
            appContext = context;
            keypadListener = (KeypadListener) context;
        }
    }


    /**
     * Key views found in onCreateView; each one forwards to exactly one KeypadListener callback.
     */
    private AlleTextView key0,key1,key2,key3,key4,key5,key6,key7,key8,key9,key100,enterKey,missTestKey,
            digital2Key, digital3Key, outKey;
    /**
     * The backspace key is an image rather than text, but it is wired the same way as the others.
     */
    private ImageView backspaceKey;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing false for attachToRoot leaves adding the returned view to the container to the
        // fragment framework.
        View rootView=inflater.inflate(R.layout.pub_numkeyboard_test2, container, false);

        key0=rootView.findViewById(R.id.num0);
        key1=rootView.findViewById(R.id.num1);
        key2=rootView.findViewById(R.id.num2);
        key3=rootView.findViewById(R.id.num3);
        key4=rootView.findViewById(R.id.num4);
        key5=rootView.findViewById(R.id.num5);
        key6=rootView.findViewById(R.id.num6);
        key7=rootView.findViewById(R.id.num7);
        key8=rootView.findViewById(R.id.num8);
        key9=rootView.findViewById(R.id.num9);
        enterKey=rootView.findViewById(R.id.enter);
        backspaceKey = rootView.findViewById(R.id.backspace);
        key100 = rootView.findViewById(R.id.num100);
        missTestKey = rootView.findViewById(R.id.missTest);
        digital2Key = rootView.findViewById(R.id.digital2);
        digital3Key = rootView.findViewById(R.id.digital3);
        outKey = rootView.findViewById(R.id.outbtn);


        // If a lookup above found no view, setting its listener throws. The exception is printed,
        // the keys after it stay unwired, and the inflated view is still returned.
        try {
            key0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each digit key sends its own digit as a string, for example the key with id
                    // num7 sends "7". Building a multi-digit number is left to the listener.
                    keypadListener.onDigitEntered("0");
                }
            });
            key1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("1");
                }
            });
            key2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("2");
                }
            });
            key3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("3");
                }
            });
            key4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("4");
                }
            });
            key5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("5");
                }
            });
            key6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("6");
                }
            });
            key7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("7");
                }
            });
            key8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("8");
                }
            });
            key9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("9");
                }
            });
            key0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigitEntered("0");

                }
            });
            enterKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onEnter();
                }
            });

            backspaceKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onBackspace();
                }
            });

            key100.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The 100 key has its own callback instead of sending "100" through
                    // onDigitEntered, so the listener decides what it enters.
                    keypadListener.onNum100();
                }
            });

            // The remaining keys each forward to a dedicated no-argument callback and pass nothing
            // about the key itself.
            missTestKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onMissTest();
                }
            });

            digital2Key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigital2();
                }
            });

            digital3Key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onDigital3();
                }
            });

            outKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keypadListener.onOutClick();
                }
            });

        }  catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

}
