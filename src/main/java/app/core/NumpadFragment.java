/*
 * Shows a numeric keypad and forwards each key tap to an ItemCallback. Digit keys call
 * onItemPicked with the digit as a one-character string, the clear key calls onReset and the
 * backspace key calls onRefresh. The callback comes from the Context given to the constructor, or
 * from the attaching context in onAttach when it is still unset. It must be set before the first
 * tap, because every listener calls it without a null check. The fragment keeps no typed value
 * itself; the receiver builds the entered text from these calls.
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

// 數字輸入盤
public class NumpadFragment extends Fragment {

    /**
     * The one receiver for all twelve keys. Each listener reads it at tap time, so it only has to
     * be set before a key is pressed, not before onCreateView.
     */
    private ItemCallback keyListener;

    private AlleTextView withNum0,withNum1,withNum2,withNum3,withNum4,withNum5,withNum6,withNum7,withNum8,withNum9;
    private AlleTextView withNumReset;
    private ImageView withNumRefresh;


    public NumpadFragment(Context context) {

        // The cast throws ClassCastException right away when the context does not implement
        // ItemCallback. When the framework recreates the fragment it uses the no-argument
        // constructor, so this assignment is not repeated and onAttach has to supply the callback.
        keyListener = (ItemCallback) context;
    }


    /**
     * Leaves keyListener null until onAttach takes it from a context that implements
     * ItemCallback; otherwise any key tap on a fragment built this way throws
     * NullPointerException.
     */
    public NumpadFragment() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps a callback already set by the constructor instead of replacing it
        // with the attaching context. A context that is not an ItemCallback is ignored silently
        // here, unlike in the constructor.
        if (keyListener == null && context instanceof ItemCallback) {
            keyListener = (ItemCallback) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The layout must contain num0 to num9, clear and backspace, or a
        // setOnClickListener call below throws NullPointerException.
        View parentView = inflater.inflate(R.layout.pub_numkeyboard_ver2, container, false);

        withNum0 = parentView.findViewById(R.id.num0);
        withNum1 = parentView.findViewById(R.id.num1);
        withNum2 = parentView.findViewById(R.id.num2);
        withNum3 = parentView.findViewById(R.id.num3);
        withNum4 = parentView.findViewById(R.id.num4);
        withNum5 = parentView.findViewById(R.id.num5);
        withNum6 = parentView.findViewById(R.id.num6);
        withNum7 = parentView.findViewById(R.id.num7);
        withNum8 = parentView.findViewById(R.id.num8);
        withNum9 = parentView.findViewById(R.id.num9);

        withNumReset = parentView.findViewById(R.id.clear);
        withNumRefresh = parentView.findViewById(R.id.backspace);


        withNum0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Digits are passed as strings rather than ints, so the receiver can append them
                // as text, for example "1" then "2" gives "12".
                keyListener.onItemPicked("0");
            }
        });

        withNum1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("1");
            }
        });

        withNum2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("2");
            }
        });

        withNum3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("3");
            }
        });

        withNum4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("4");
            }
        });

        withNum5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("5");
            }
        });

        withNum6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("6");
            }
        });

        withNum7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("7");
            }
        });

        withNum8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("8");
            }
        });

        withNum9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onItemPicked("9");
            }
        });

        withNumReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyListener.onReset();
            }
        });

        withNumRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backspace view is stored as withNumRefresh and reports through onRefresh;
                // there is no separate delete callback.
                keyListener.onRefresh();
            }
        });


        return parentView;
    }
}
